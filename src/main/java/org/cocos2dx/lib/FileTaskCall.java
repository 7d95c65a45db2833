package org.cocos2dx.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.ResponseBody;

/**
 * Writes a task's response to path plus the downloader's temp suffix, then moves it to path; the game
 * receives no data.
 */
class FileTaskCall extends DataTaskCall {
    private final String path;

    FileTaskCall(Cocos2dxOkHttpDownloader downloader, int id, String path) {
        super(downloader, id);
        this.path = path;
    }

    @Override
    byte[] save(ResponseBody body) throws IOException {
        File temp = new File(path + downloader.getTempFileNameSufix());
        try (OutputStream out = new FileOutputStream(temp)) {
            copy(body, out);
        }
        Files.move(temp.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return null;
    }
}

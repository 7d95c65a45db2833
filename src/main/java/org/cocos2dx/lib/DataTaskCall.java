package org.cocos2dx.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads a task's response into memory, reporting progress to the game on the GL thread, and finishes
 * the task with the bytes. An HTTP error finishes with the status code, an I/O error with code 0; both
 * with a message and no data.
 */
class DataTaskCall implements Callback {
    final Cocos2dxOkHttpDownloader downloader;
    final int id;

    DataTaskCall(Cocos2dxOkHttpDownloader downloader, int id) {
        this.downloader = downloader;
        this.id = id;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        finish(0, e.toString(), null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                finish(response.code(), "HTTP " + response.code() + " " + response.message(), null);
                return;
            }
            finish(0, null, save(body));
        } catch (IOException e) {
            finish(0, e.toString(), null);
        }
    }

    /** Returns the data that the game receives. */
    byte[] save(ResponseBody body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(body, out);
        return out.toByteArray();
    }

    void copy(ResponseBody body, OutputStream out) throws IOException {
        final long total = body.contentLength();
        long now = 0;
        byte[] buffer = new byte[8192];
        InputStream in = body.byteStream();
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            now += n;
            final long dl = n, dlNow = now;
            Cocos2dxHelper.runOnGLThread(() -> downloader.nativeOnProgress(downloader.getId(), id, dl, total, dlNow));
        }
    }

    /** On the UI thread, where the task's runnable put it in the downloader's map after enqueueing it. */
    private void finish(int errCode, String errStr, byte[] data) {
        Cocos2dxHelper.getActivity().runOnUiThread(() -> {
            downloader.onFinish(id, errCode, errStr, data);
            downloader.runNextTaskIfExists();
        });
    }
}

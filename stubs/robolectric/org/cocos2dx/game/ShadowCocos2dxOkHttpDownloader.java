// Part of the C++ game's stand-in: receives Cocos2dxOkHttpDownloader's native calls.
package org.cocos2dx.game;

import org.cocos2dx.lib.Cocos2dxOkHttpDownloader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Cocos2dxOkHttpDownloader.class)
public class ShadowCocos2dxOkHttpDownloader {
    @Implementation
    protected void nativeOnFinish(int id, int taskId, int errCode, String errStr, byte[] data) {
        // Records the bytes as text in the default charset, keeping null as null, instead of
        // passing them to native code.
        Game.record("nativeOnFinish", id, taskId, errCode, errStr, data == null ? null : new String(data));
    }

    @Implementation
    protected void nativeOnProgress(int id, int taskId, long dl, long dlTotal, long dlNow) {
        Game.record("nativeOnProgress", id, taskId, dl, dlTotal, dlNow);
    }
}

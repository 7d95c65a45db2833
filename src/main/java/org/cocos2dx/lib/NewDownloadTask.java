package org.cocos2dx.lib;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * A created download: its OkHttp call, which cancelAllRequests cancels, and the callback that reads it.
 */
class NewDownloadTask {
    Call handle;
    Callback handler;
}

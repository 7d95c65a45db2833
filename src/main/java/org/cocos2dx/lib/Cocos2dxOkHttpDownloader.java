/*
 * Runs HTTP downloads for native code through OkHttp and limits how many tasks hold a slot at
 * once. createTask wraps each request in a Runnable. enqueueTask either posts that Runnable to the
 * UI thread or queues it. The Runnable builds the call, records it in _taskMap by task id and
 * hands it to a DataTaskCall or FileTaskCall. onFinish removes the entry and posts nativeOnFinish
 * to the GL thread. runNextTaskIfExists hands a freed slot to the next queued Runnable.
 */
package org.cocos2dx.lib;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Cocos2dxOkHttpDownloader {
    native void nativeOnFinish(int id, int taskId, int errCode, String errStr, byte[] data);

    native void nativeOnProgress(
        int id,
        int taskId,
        long dl,
        long dlTotal,
        long dlNow
    );

    /**
     * Identifies this downloader to native code; it is passed back as the first argument of each
     * nativeOnFinish call.
     */
    private int _id;

    /**
     * Holds calls that were created, keyed by task id; an entry lives from successful creation
     * until onFinish, so cancelAllRequests reaches only tasks in that window.
     */
    private HashMap<Integer, NewDownloadTask> _taskMap = new HashMap<>();
    private OkHttpClient _httpClient;
    private String _tempFileNameSufix;
    private Queue<Runnable> _taskQueue = new LinkedList<Runnable>();
    /**
     * Counts slots in use, up to _countOfMaxProcessingTasks; it is read and changed only while
     * holding the _taskQueue lock.
     */
    private int _runningTaskCount = 0;
    private int _countOfMaxProcessingTasks;

    public Cocos2dxOkHttpDownloader() {

    }

    public static Cocos2dxOkHttpDownloader createDownloader(int id, int timeoutInSeconds, String tempFileNameSufix, int countOfMaxProcessingTasks) {
        Cocos2dxOkHttpDownloader downloader = new Cocos2dxOkHttpDownloader();
        downloader._id = id;

        // A positive timeout applies to connect, read and write, and also switches name lookup to
        // DnsSelector; zero or negative keeps OkHttp's defaults and the system's address order.
        if (timeoutInSeconds > 0) {
            downloader._httpClient = new OkHttpClient.Builder()
                .dns(new DnsSelector())
                .writeTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                .build();
        } else {
            downloader._httpClient = new OkHttpClient.Builder().build();
        }
        downloader._tempFileNameSufix = tempFileNameSufix;

        downloader._countOfMaxProcessingTasks = countOfMaxProcessingTasks;
        return downloader;
    }

    public void onFinish(final int taskId, final int errCode, final String errStr, final byte[] data)
    {
        final NewDownloadTask task = _taskMap.get(taskId);
        // An unknown id, including one already finished, is ignored, so a repeated finish for the
        // same task is not forwarded again.
        if (task == null)
        {
            return;
        }

        _taskMap.remove(taskId);
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnFinish(_id, taskId, errCode, errStr, data);
            }
        });
    }

    int getId() {
        return _id;
    }

    String getTempFileNameSufix() {
        return _tempFileNameSufix;
    }

    public static void createTask(final Cocos2dxOkHttpDownloader downloader, final int id, final String url, final String path) {
        downloader.enqueueTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Request request = new Request.Builder().url(url).build();
                    NewDownloadTask task = new NewDownloadTask();

                    // An empty path selects a DataTaskCall and any other path a FileTaskCall;
                    // exactly one of the two branches below runs.
                    if(path.length() == 0) {
                        task.handler = new DataTaskCall(downloader, id);
                        task.handle = downloader._httpClient.newCall(request);
                        FirebasePerfOkHttpClient.enqueue(task.handle, task.handler);
                    }

                    if(path.length() != 0) {
                        // The file written is the path plus the temp suffix, e.g. "a/b.zip" with
                        // ".tmp" gives "a/b.zip.tmp", while FileTaskCall still receives the bare
                        // path.
                        File file = new File(path + downloader._tempFileNameSufix);

                        // If that name is an existing directory, or its parent cannot be created,
                        // handle stays null and the task fails below; a path with no parent throws
                        // and is caught.
                        if (!file.isDirectory()) {
                            File dir = file.getParentFile();

                            if (dir.isDirectory() || dir.mkdirs()) {
                                task.handler = new FileTaskCall(downloader, id, path);
                                task.handle = downloader._httpClient.newCall(request);
                                FirebasePerfOkHttpClient.enqueue(task.handle, task.handler);
                            }
                        }

                    }

                    // Creation failure is reported with errCode 0 and a message naming the url, and
                    // frees the task's slot.
                    if (task.handle == null) {
                        onCreateTaskFailed(downloader, id, url);
                    } else {
                        downloader._taskMap.put(id, task);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onCreateTaskFailed(downloader, id, url);
                }
            }
        });
    }

    private static void onCreateTaskFailed(final Cocos2dxOkHttpDownloader downloader, final int id, final String url) {
        final String errStr = "Can't create DownloadTask for " + url;
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                downloader.nativeOnFinish(downloader._id, id, 0, errStr, null);
            }
        });
        downloader.runNextTaskIfExists();
    }

    public static void cancelAllRequests(final Cocos2dxOkHttpDownloader downloader) {
        // Runs on the UI thread, as the task creation that fills _taskMap does; cancelled calls
        // stay in the map until their finish arrives through onFinish.
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, NewDownloadTask> e : downloader._taskMap.entrySet()) {
                    NewDownloadTask task = e.getValue();
                    if (task.handle != null) {
                        task.handle.cancel();
                    }
                }
            }
        });
    }

    public void enqueueTask(Runnable runnable) {
        synchronized (_taskQueue) {
            // With a maximum of 2, the first two Runnables are posted at once and raise the count
            // to 2; a third waits in the queue until runNextTaskIfExists polls it.
            int remainer = _countOfMaxProcessingTasks - _runningTaskCount;
            if (remainer > 0) {
                Cocos2dxHelper.getActivity().runOnUiThread(runnable);
                ++_runningTaskCount;
            } else {
                _taskQueue.add(runnable);
            }
        }
    }

    public void runNextTaskIfExists() {
        synchronized (_taskQueue) {
            Runnable task = _taskQueue.poll();
            // A queued Runnable takes over the slot directly, so the count stays the same; the
            // count drops only when the queue is empty.
            if (task != null) {
                Cocos2dxHelper.getActivity().runOnUiThread(task);
            } else {
                --_runningTaskCount;
            }
        }
    }

}

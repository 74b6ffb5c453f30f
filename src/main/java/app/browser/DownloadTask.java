/*
 * Worker-side body of one download. It runs Downloader.download with the captured request data and
 * turns any thrown error into a Result.Failure. It then removes the job from Downloader.jobs by
 * row id and posts two tasks to the main handler: a BridgeStopTask(1) first, then a type-2
 * BridgeTask that shows the success or failure toast.
 */
package app.browser;

import android.content.Context;
import android.os.Handler;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class DownloadTask implements Runnable {

    public final DownloadEntry entry;

    public final Context context;

    public final String url;

    public final String userAgent;

    public final String mimeType;

    public final String cookies;

    public final ResultHandler callback;

    public DownloadTask(DownloadEntry entry, Context context, String url, String userAgent, String mimeType, String cookies, ResultHandler callback) {
        this.entry = entry;
        this.context = context;
        this.url = url;
        this.userAgent = userAgent;
        this.mimeType = mimeType;
        this.cookies = cookies;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Serializable download;
        DownloadEntry entry = this.entry;
        Context context = this.context;
        String url = this.url;
        String userAgent = this.userAgent;
        String mimeType = this.mimeType;
        String cookies = this.cookies;
        try {
            // A null context throws here and is reported as a failed download like any other
            // error.
            Intrinsics.checkNotNull(context);
            download = Downloader.download(context, entry, url, userAgent, mimeType, cookies);
        } catch (Throwable th) {
            download = new Result.Failure(th);
        }
        // Every Throwable is caught above, so the job is removed after success and failure alike.
        Downloader.jobs.remove(Long.valueOf(entry.rowId));
        Handler handler = Downloader.mainHandler;
        handler.post(new BridgeStopTask(1));
        handler.post(new BridgeTask(this.callback, download));
    }
}

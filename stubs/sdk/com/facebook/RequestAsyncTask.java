/*
 * Unlike the SDK's RequestAsyncTask, which is an Android AsyncTask that sends its requests off the
 * main thread, this class is no AsyncTask.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the Facebook SDK's task that sends Graph requests: they are answered on the main thread. */
public class RequestAsyncTask {
    private final List<Request> requests;
    private final Runnable whenDone;

    public RequestAsyncTask(Request... requests) {
        this(Arrays.asList(requests), null);
    }

    RequestAsyncTask(List<Request> requests, Runnable whenDone) {
        this.requests = requests;
        this.whenDone = whenDone;
    }

    public RequestAsyncTask execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (Request request : requests) {
                    request.run();
                }
                if (whenDone != null) {
                    whenDone.run();
                }
            }
        });
        return this;
    }
}

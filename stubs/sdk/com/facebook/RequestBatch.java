package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the Facebook SDK's batch of Graph requests, sent together. */
public class RequestBatch {
    public interface Callback {
        void onBatchCompleted(RequestBatch batch);
    }

    private final List<Request> requests;
    private final List<Callback> callbacks = new ArrayList<Callback>();

    public RequestBatch(Collection<Request> requests) {
        this.requests = new ArrayList<Request>(requests);
    }

    public int size() {
        return requests.size();
    }

    public void setTimeout(int timeoutInMilliseconds) {
        // the in-memory graph answers at once: there is nothing to time out
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public RequestAsyncTask executeAsync() {
        return new RequestAsyncTask(requests, new Runnable() {
            public void run() {
                for (Callback callback : callbacks) {
                    callback.onBatchCompleted(RequestBatch.this);
                }
            }
        }).execute();
    }
}

// Stand-in for Google Play services' PendingResult, as Places answers it (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Completed once by set(); until then await waits, and callbacks wait to be posted to the main thread. */
final class PlacesResult<R extends Result> extends PendingResult<R> {
    private final CountDownLatch done = new CountDownLatch(1);
    private final R timedOut;
    private final List<ResultCallback<? super R>> callbacks = new ArrayList<>();
    private R result;

    /** timedOut is what await answers when the result is not there in time. */
    PlacesResult(R timedOut) {
        this.timedOut = timedOut;
    }

    void set(R value) {
        List<ResultCallback<? super R>> waiting;
        synchronized (this) {
            result = value;
            waiting = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        done.countDown();
        for (ResultCallback<? super R> callback : waiting) {
            deliver(callback, value);
        }
    }

    @Override
    public R await(long time, TimeUnit units) {
        try {
            if (done.await(time, units)) {
                synchronized (this) {
                    return result;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return timedOut;
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback) {
        R value;
        synchronized (this) {
            value = result;
            if (value == null) {
                callbacks.add(callback);
                return;
            }
        }
        deliver(callback, value);
    }

    private void deliver(final ResultCallback<? super R> callback, final R value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(value);
            }
        });
    }
}

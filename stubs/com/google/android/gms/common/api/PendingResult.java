// Stand-in for Google Play services' PendingResult (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
    /** Blocks until the result is there; one that is not there in time has a failed status. */
    public abstract R await(long time, TimeUnit units);

    /** The callback gets the result on the main thread. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}

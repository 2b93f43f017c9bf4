// Stand-in for Google Play services' ConnectionResult (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;
    private final String errorMessage;

    /** The stand-in client never fails to connect, so none is made. */
    private ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

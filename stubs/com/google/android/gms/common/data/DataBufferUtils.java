// Stand-in for Google Play services' DataBufferUtils (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.common.data;

import java.util.ArrayList;

public final class DataBufferUtils {
    private DataBufferUtils() {
    }

    /** Copies the items out, which stay usable, and releases the buffer. */
    public static <T> ArrayList<T> freezeAndClose(DataBuffer<T> buffer) {
        ArrayList<T> frozen = new ArrayList<>(buffer.items);
        buffer.release();
        return frozen;
    }
}

// Stand-in for Google Play services' DataBuffer (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataBuffer<T> {
    final List<T> items;

    protected DataBuffer(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public T get(int position) {
        return items.get(position);
    }

    /** The buffer is empty afterwards. */
    public void release() {
        items.clear();
    }
}

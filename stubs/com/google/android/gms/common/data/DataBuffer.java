/*
 * Stand-in for Google Play services: a buffer of loaded entries.
 */
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public class DataBuffer<T> {

    private final List<T> entries;
    private boolean closed;

    public DataBuffer(List<T> entries) {
        this.entries = new ArrayList<T>(entries);
    }

    public int getCount() {
        return entries.size();
    }

    public T get(int index) {
        if (closed) {
            throw new IllegalStateException("buffer closed");
        }
        return entries.get(index);
    }

    public void close() {
        closed = true;
    }
}

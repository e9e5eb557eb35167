/*
 * Immutable pair of two values, set once when it is built.
 */
package com.nordanix.plugins.aads.util;

public class Tuple2<T, U> {

    public final T _1;
    public final U _2;

    public Tuple2(T _1, U _2) {
        this._1 = _1;
        this._2 = _2;
    }
}

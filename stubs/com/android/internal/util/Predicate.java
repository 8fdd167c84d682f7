// Stand-in for the platform's hidden com.android.internal.util.Predicate, which Fresco 0.9 calls and
// SDK 35 no longer has: a one-line interface written from that caller.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}

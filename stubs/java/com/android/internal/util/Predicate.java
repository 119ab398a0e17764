/*
 * Stand-in for a framework interface of the host (Android) that ACRA 4.9.2 uses and that Android
 * removed at API 30, so ACRA.init can run on a newer host. Not the app's code.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}

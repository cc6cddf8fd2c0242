// Stand-in for Play services' Task (outside code that can't be had here): holds a finished
// result or failure and calls each listener added to it on the main looper, like the real
// asynchronous client.
package com.google.android.gms.i;

import android.os.Handler;
import android.os.Looper;

public class h<T> {
    private final T result;
    private final Exception failure;

    /** A task that succeeded with result when failure is null, else failed with failure. */
    public h(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** Adds a success listener. */
    public h<T> a(final g<? super T> listener) {
        if (failure == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.a(result);
                }
            });
        }
        return this;
    }

    /** Adds a failure listener. */
    public h<T> a(final f listener) {
        if (failure != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.a(failure);
                }
            });
        }
        return this;
    }
}

// Stand-in for Firebase Storage's FileDownloadTask (outside code that can't be had here); its
// listeners are called on the main looper.
package com.google.firebase.i;

import com.google.android.gms.i.f;
import com.google.android.gms.i.g;
import com.google.android.gms.i.h;

public class c extends h<c.a> {

    c(a snapshot, Exception failure) {
        super(snapshot, failure);
    }

    /** Adds a success listener. */
    public c b(g<? super a> listener) {
        a(listener);
        return this;
    }

    /** Adds a failure listener. */
    public c b(f listener) {
        a(listener);
        return this;
    }

    /** The snapshot of a finished download. */
    public static class a {
    }
}

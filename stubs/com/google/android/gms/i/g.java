// Stand-in for Play services' task success listener (outside code that can't be had here).
package com.google.android.gms.i;

public interface g<T> {
    void a(T result);
}

// Stand-in for Play services' task failure listener (outside code that can't be had here).
package com.google.android.gms.i;

public interface f {
    void a(Exception e);
}

// Stand-in for the ad library's load call (outside code that can't be had here): loads nothing.
package com;

public final class PinkiePie {

    public static void DianePie() {
    }
}

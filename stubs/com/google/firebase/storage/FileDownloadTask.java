// Stand-in for Firebase Storage's FileDownloadTask (outside code that can't be had here): callers
// name only its snapshot type; StorageReference.getFile returns a Play services Task of it.
package com.google.firebase.storage;

/**
 * Not a Task here, unlike Firebase's.
 */
public class FileDownloadTask {

    /** The snapshot of a finished download. */
    public static class TaskSnapshot {
    }
}

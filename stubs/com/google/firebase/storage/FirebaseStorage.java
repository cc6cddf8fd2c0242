// Stand-in for Firebase Storage (outside code that can't be had here). The bucket's files are
// read from a local folder: system property "navbar.storage.dir", else environment variable
// NAVBAR_STORAGE_DIR. A reference's path below the bucket (e.g. "overlays.json") is the file's
// path inside that folder.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    /** The storage instance. */
    public static FirebaseStorage getInstance() {
        return instance;
    }

    /** A reference from a "gs://bucket/path" url; the path may be empty (the bucket's root). */
    public StorageReference getReferenceFromUrl(String url) {
        String path = url;
        // Any other string becomes a path here, while Firebase throws IllegalArgumentException.
        if (path.startsWith("gs://")) {
            path = path.substring("gs://".length());
            int slash = path.indexOf('/');
            path = slash < 0 ? "" : path.substring(slash + 1);
        }
        return new StorageReference(path);
    }

    /** The local folder holding the bucket's files, or null when none is set. */
    static File folder() {
        String dir = System.getProperty("navbar.storage.dir");
        if (dir == null || dir.isEmpty()) {
            dir = System.getenv("NAVBAR_STORAGE_DIR");
        }
        if (dir == null || dir.isEmpty()) {
            return null;
        }
        return new File(dir);
    }
}

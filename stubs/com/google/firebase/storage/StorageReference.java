// Stand-in for Firebase Storage's StorageReference (outside code that can't be had here): a path
// in the bucket, whose file is read from the local folder named in FirebaseStorage.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = trim(path);
    }

    private static String trim(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /** The child reference at the given relative path. */
    public StorageReference child(String child) {
        child = trim(child);
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /** Downloads the file to destination. */
    public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
        // Unlike Firebase, whose getFile returns a FileDownloadTask that downloads from the bucket
        // in the background, this stub copies a local file before returning, so the Task it gives
        // is already complete with either the snapshot or the error.
        try {
            File source = source();
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(destination);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Reads the file's bytes; a file larger than maxBytes fails. */
    public Task<byte[]> getBytes(long maxBytes) {
        // Reads the local file at once and returns a finished Task, where Firebase fetches the
        // bytes from the bucket in the background.
        try {
            File source = source();
            if (source.length() > maxBytes) {
                throw new IOException("Object at " + path + " is larger than " + maxBytes + " bytes");
            }
            byte[] bytes = new byte[(int) source.length()];
            InputStream in = new FileInputStream(source);
            try {
                int offset = 0;
                int read;
                while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1) {
                    offset += read;
                }
            } finally {
                in.close();
            }
            return Tasks.forResult(bytes);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private File source() throws FileNotFoundException {
        File folder = FirebaseStorage.folder();
        if (folder == null) {
            throw new FileNotFoundException("No storage folder set (navbar.storage.dir / NAVBAR_STORAGE_DIR)");
        }
        File file = new File(folder, path);
        if (!file.isFile()) {
            throw new FileNotFoundException("Object does not exist at location: " + path);
        }
        return file;
    }
}

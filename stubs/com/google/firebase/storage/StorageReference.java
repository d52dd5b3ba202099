// Stand-in for the Firebase Storage SDK (a Google service that cannot be had here): stores files locally, for this app under Robolectric.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) { this.storage = storage; this.path = path; }

    public StorageReference child(String path) {
        return new StorageReference(storage, this.path.isEmpty() ? path : this.path + "/" + path);
    }

    /** Writes the bytes to files/firebase-storage/<path>; the task fails with the IOException if that fails. */
    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        File file = file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            task.source.setException(e);
            return task;
        }
        task.source.setResult(new UploadTask.TaskSnapshot(this));
        return task;
    }

    /** A file: Uri of the stored bytes. */
    public Task<Uri> getDownloadUrl() { return Tasks.forResult(Uri.fromFile(file())); }

    private File file() { return new File(storage.dir, path); }
}

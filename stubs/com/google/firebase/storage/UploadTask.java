// Stand-in for the Firebase Storage SDK (a Google service that cannot be had here): stores files locally, for this app under Robolectric.
package com.google.firebase.storage;

import android.app.Activity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.concurrent.Executor;

/** A Task of the upload; each method is handed to the Task of a TaskCompletionSource. */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    public static class TaskSnapshot {
        private final StorageReference reference;

        TaskSnapshot(StorageReference reference) { this.reference = reference; }

        public StorageMetadata getMetadata() { return new StorageMetadata(reference); }

        public StorageReference getStorage() { return reference; }
    }

    /**
     * Firebase's UploadTask uploads in the background and can be paused, resumed or cancelled,
     * with progress listeners. This one has none of that, and StorageReference.putBytes completes
     * this source before handing the task back, so the task is already finished when returned.
     */
    final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();

    UploadTask() {}

    private Task<TaskSnapshot> task() { return source.getTask(); }

    @Override public Task<TaskSnapshot> addOnFailureListener(OnFailureListener l) { task().addOnFailureListener(l); return this; }
    @Override public Task<TaskSnapshot> addOnFailureListener(Activity a, OnFailureListener l) { task().addOnFailureListener(a, l); return this; }
    @Override public Task<TaskSnapshot> addOnFailureListener(Executor e, OnFailureListener l) { task().addOnFailureListener(e, l); return this; }
    @Override public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) { task().addOnSuccessListener(l); return this; }
    @Override public Task<TaskSnapshot> addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) { task().addOnSuccessListener(a, l); return this; }
    @Override public Task<TaskSnapshot> addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) { task().addOnSuccessListener(e, l); return this; }
    @Override public Exception getException() { return task().getException(); }
    @Override public TaskSnapshot getResult() { return task().getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X { return task().getResult(type); }
    @Override public boolean isCanceled() { return task().isCanceled(); }
    @Override public boolean isComplete() { return task().isComplete(); }
    @Override public boolean isSuccessful() { return task().isSuccessful(); }
}

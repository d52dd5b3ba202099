// Stand-in for the Firebase Storage SDK (a Google service that cannot be had here): stores files locally, for this app under Robolectric.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

public class FirebaseStorage {
    private static final Map<Application, FirebaseStorage> INSTANCES = new WeakHashMap<>();
    final File dir;

    private FirebaseStorage(File dir) { this.dir = dir; }

    public static synchronized FirebaseStorage getInstance() {
        Application app = ActivityThread.currentApplication();
        FirebaseStorage storage = INSTANCES.get(app);
        if (storage == null) INSTANCES.put(app, storage = new FirebaseStorage(new File(app.getFilesDir(), "firebase-storage")));
        return storage;
    }

    public StorageReference getReference() { return new StorageReference(this, ""); }
}

// Stand-in for the Firebase Instance ID SDK (a Google service that cannot be had here): a local token, for this app under Robolectric.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class FirebaseInstanceId {
    private static final Map<Application, FirebaseInstanceId> INSTANCES = new WeakHashMap<>();
    private final SharedPreferences prefs;

    private FirebaseInstanceId(SharedPreferences prefs) { this.prefs = prefs; }

    public static synchronized FirebaseInstanceId getInstance() {
        Application app = ActivityThread.currentApplication();
        FirebaseInstanceId iid = INSTANCES.get(app);
        if (iid == null) INSTANCES.put(app, iid = new FirebaseInstanceId(app.getSharedPreferences("firebase-iid", 0)));
        return iid;
    }

    /** The token is made once and kept in SharedPreferences "firebase-iid" until the app's data is cleared. */
    public Task<InstanceIdResult> getInstanceId() {
        String token = prefs.getString("token", null);
        if (token == null) prefs.edit().putString("token", token = UUID.randomUUID().toString()).apply();
        return Tasks.forResult(new InstanceIdResult(token));
    }
}

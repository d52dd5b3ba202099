// Stand-in for the Firebase Auth SDK (a Google service that cannot be had here): in-memory, for this app under Robolectric.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final Map<Application, FirebaseAuth> INSTANCES = new WeakHashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser user;

    private FirebaseAuth() {}

    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        FirebaseAuth auth = INSTANCES.get(app);
        if (auth == null) INSTANCES.put(app, auth = new FirebaseAuth());
        return auth;
    }

    public FirebaseUser getCurrentUser() { return user; }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) { listeners.remove(listener); }

    /**
     * Any non-empty password is accepted and the uid is the email before '@', whereas Firebase
     * checks the account and issues its own uid.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        int at = email.indexOf('@');
        user = new FirebaseUser(at < 0 ? email : email.substring(0, at), email);
        for (AuthStateListener l : new ArrayList<>(listeners)) l.onAuthStateChanged(this);
        return Tasks.forResult(new AuthResult(user));
    }
}

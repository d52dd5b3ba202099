// Stand-in for the Firebase Realtime Database SDK (a Google service that cannot be had here): in-memory, for this app under Robolectric.
package com.google.firebase.database;

import java.util.List;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final int limit;

    Query(FirebaseDatabase db, List<String> path, int limit) { this.db = db; this.path = path; this.limit = limit; }

    public Query limitToLast(int limit) { return new Query(db, path, limit); }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addValueListener(path, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addChildListener(path, listener, limit);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) { db.removeListener(path, listener); }

    public void removeEventListener(ChildEventListener listener) { db.removeListener(path, listener); }
}

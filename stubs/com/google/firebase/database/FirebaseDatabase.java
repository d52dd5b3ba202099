// Stand-in for the Firebase Realtime Database SDK (a Google service that cannot be had here): in-memory, for this app under Robolectric.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class FirebaseDatabase {
    private static final Map<Application, FirebaseDatabase> INSTANCES = new WeakHashMap<>();

    /** A listener added on a path; limit is 0 or the limitToLast of its query. */
    static final class Registration {
        final List<String> path; final Object listener; final int limit;
        Registration(List<String> path, Object listener, int limit) { this.path = path; this.listener = listener; this.limit = limit; }
    }

    // The tree: null, a leaf (String, Boolean, Long, Double) or a non-empty TreeMap; never mutated once stored.
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private boolean delivering;

    private FirebaseDatabase() {}

    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        FirebaseDatabase db = INSTANCES.get(app);
        if (db == null) INSTANCES.put(app, db = new FirebaseDatabase());
        return db;
    }

    public DatabaseReference getReference() { return new DatabaseReference(this, Collections.<String>emptyList()); }

    void addValueListener(List<String> path, final ValueEventListener l) {
        Registration r = new Registration(path, l, 0);
        registrations.add(r);
        final DataSnapshot snap = snapshot(path, get(root, path));
        post(r, () -> l.onDataChange(snap));
        deliver();
    }

    void addChildListener(List<String> path, final ChildEventListener l, int limit) {
        Registration r = new Registration(path, l, limit);
        registrations.add(r);
        // Children sort as plain strings, whereas Firebase puts keys that parse as integers first,
        // in numeric order.
        TreeMap<String, Object> kids = children(get(root, path));
        List<String> keys = new ArrayList<>(kids.keySet());
        for (final String k : keys.subList(limit > 0 ? Math.max(0, keys.size() - limit) : 0, keys.size())) {
            final DataSnapshot snap = new DataSnapshot(k, kids.get(k));
            final String prev = kids.lowerKey(k);
            post(r, () -> l.onChildAdded(snap, prev));
        }
        deliver();
    }

    void removeListener(List<String> path, Object l) {
        for (Registration r : new ArrayList<>(registrations))
            if (r.listener == l && r.path.equals(path)) registrations.remove(r);
    }

    /** Replaces the value at each path (null removes), then notifies the listeners whose data changed. */
    Task<Void> write(Map<List<String>, Object> updates) {
        Object old = root;
        for (Map.Entry<List<String>, Object> e : updates.entrySet()) root = put(root, e.getKey(), 0, normalize(e.getValue()));
        for (Registration r : new ArrayList<>(registrations)) {
            Object before = get(old, r.path), after = get(root, r.path);
            if (before == null ? after == null : before.equals(after)) continue;
            if (r.listener instanceof ValueEventListener) {
                final ValueEventListener l = (ValueEventListener) r.listener;
                final DataSnapshot snap = snapshot(r.path, after);
                post(r, () -> l.onDataChange(snap));
                continue;
            }
            // Unlike a Firebase query, the limit is not applied here: every changed child is
            // reported, and none drop out of a limitToLast window.
            final ChildEventListener l = (ChildEventListener) r.listener;
            final TreeMap<String, Object> was = children(before), now = children(after);
            for (final String k : was.keySet())
                if (!now.containsKey(k)) post(r, () -> l.onChildRemoved(new DataSnapshot(k, was.get(k))));
            for (final String k : now.keySet()) {
                final DataSnapshot snap = new DataSnapshot(k, now.get(k));
                final String prev = now.lowerKey(k);
                if (!was.containsKey(k)) post(r, () -> l.onChildAdded(snap, prev));
                else if (!was.get(k).equals(now.get(k))) post(r, () -> l.onChildChanged(snap, prev));
            }
        }
        deliver();
        // The task is already complete, whereas Firebase completes it only when the server
        // confirms the write.
        return Tasks.forResult(null);
    }

    // Events are queued and delivered in order; a write made by a callback queues its events behind the current ones.
    private void post(final Registration r, final Runnable call) {
        events.add(() -> { if (registrations.contains(r)) call.run(); });
    }

    /**
     * Callbacks run on the calling thread before the add or write returns, whereas Firebase
     * delivers them later on the main thread.
     */
    private void deliver() {
        if (delivering) return;
        delivering = true;
        try {
            Runnable e;
            while ((e = events.poll()) != null) e.run();
        } finally {
            delivering = false;
            events.clear();
        }
    }

    private static DataSnapshot snapshot(List<String> path, Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> children(Object node) {
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>();
    }

    private static Object get(Object node, List<String> path) {
        for (String k : path) node = children(node).get(k);
        return node;
    }

    /** Returns a copy of node with value at path[i..]; only the maps along the path are copied. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(children(node));
        Object child = put(m.get(path.get(i)), path, i + 1, value);
        if (child == null) m.remove(path.get(i)); else m.put(path.get(i), child);
        return m.isEmpty() ? null : m;
    }

    /** A deep copy as stored: maps become TreeMaps (empty ones vanish), whole numbers Long, Float Double. */
    static Object normalize(Object v) {
        if (v instanceof Map) {
            TreeMap<String, Object> m = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = normalize(e.getValue());
                if (c != null) m.put(String.valueOf(e.getKey()), c);
            }
            return m.isEmpty() ? null : m;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        return v;
    }
}

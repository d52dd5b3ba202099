// Stand-in for the Firebase Realtime Database SDK (a Google service that cannot be had here): in-memory, for this app under Robolectric.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime, pushCounter;

    DatabaseReference(FirebaseDatabase db, List<String> path) { super(db, path, 0); }

    public DatabaseReference child(String path) { return new DatabaseReference(db, append(path)); }

    /** A child with a new key: 8 chars of the time in millis (the first is "-" until far in the future) and 12 of a counter, so keys sort in push order. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (DatabaseReference.class) {
            lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
            encode(key, lastPushTime, 8);
            encode(key, pushCounter++, 12);
        }
        return child(key.toString());
    }

    public String getKey() { return path.isEmpty() ? null : path.get(path.size() - 1); }

    public Task<Void> setValue(Object value) { return db.write(Collections.singletonMap(path, value)); }

    public Task<Void> removeValue() { return setValue(null); }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> updates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) updates.put(append(e.getKey()), e.getValue());
        return db.write(updates);
    }

    private List<String> append(String relative) {
        List<String> p = new ArrayList<>(path);
        for (String s : relative.split("/")) if (!s.isEmpty()) p.add(s);
        return Collections.unmodifiableList(p);
    }

    private static void encode(StringBuilder out, long n, int width) {
        char[] c = new char[width];
        for (int i = width - 1; i >= 0; i--, n >>>= 6) c[i] = PUSH_CHARS.charAt((int) (n & 63));
        out.append(c);
    }
}

// Stand-in for the Firebase Realtime Database SDK (a Google service that cannot be had here): in-memory, for this app under Robolectric.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) { this.key = key; this.value = value; }

    public String getKey() { return key; }

    /** String, Boolean, Long, Double, a Map<String, Object> (a copy) for a node, or null. */
    public Object getValue() { return FirebaseDatabase.normalize(value); }

    /** Builds a T and sets each of its fields named like a key of this node; null when there is no value. */
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        if (type.isInstance(value)) return type.cast(getValue());
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            T t = c.newInstance();
            if (!(value instanceof Map)) return t;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Field f = field(type, (String) e.getKey());
                Object v = f == null ? null : convert(e.getValue(), f.getType());
                if (v != null) { f.setAccessible(true); f.set(t, v); }
            }
            return t;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) return f;
        return null;
    }

    private static Object convert(Object v, Class<?> t) {
        if (v instanceof Number) {
            Number n = (Number) v;
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
        }
        if (t == boolean.class) t = Boolean.class;
        return t.isInstance(v) ? FirebaseDatabase.normalize(v) : null;
    }
}

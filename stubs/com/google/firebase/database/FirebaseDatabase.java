// Stand-in for the Firebase Realtime Database client (not served here): one in-memory tree for the process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    // The tree is never changed in place: a write copies the maps on its path, so a snapshot keeps
    // the state it was taken from. Inner nodes are TreeMaps (children in key order), leaves are
    // String, Boolean, Long or Double, and an empty node does not exist (null).
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private long lastKeyTime;
    private int keySequence;
    private boolean online = true;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    // Writes are kept in the local tree either way; the flag only records the state asked for.
    public synchronized void goOnline() {
        online = true;
    }

    public synchronized void goOffline() {
        online = false;
    }

    // A push key is 9 base-36 digits of the time in ms, 4 of a sequence within that ms and 6
    // random ones, so string order is creation order and keys from two devices do not clash.
    synchronized String newPushKey() {
        long now = System.currentTimeMillis();
        if (now > lastKeyTime) {
            lastKeyTime = now;
            keySequence = 0;
        } else {
            keySequence++;
        }
        StringBuilder key = new StringBuilder();
        appendDigits(key, lastKeyTime, 9);
        appendDigits(key, keySequence, 4);
        for (int i = 0; i < 6; i++) {
            key.append(DIGITS.charAt(random.nextInt(DIGITS.length())));
        }
        return key.toString();
    }

    private static void appendDigits(StringBuilder key, long value, int width) {
        char[] digits = new char[width];
        for (int i = width - 1; i >= 0; i--) {
            digits[i] = DIGITS.charAt((int) (value % DIGITS.length()));
            value /= DIGITS.length();
        }
        key.append(digits);
    }

    // One atomic write: each key of values is a path below base, and its value replaces what is
    // there (null deletes). Child listeners then get the differences under their location.
    synchronized void update(String[] base, Map<String, Object> values) {
        Object before = root;
        Object after = root;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            after = put(after, DatabaseReference.join(base, entry.getKey()), 0, normalize(entry.getValue()));
        }
        root = after;
        for (Registration registration : registrations) {
            dispatch(registration, children(get(before, registration.path)), children(get(after, registration.path)));
        }
    }

    synchronized void addListener(String[] path, ChildEventListener listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        dispatch(registration, children(null), children(get(root, path)));
    }

    synchronized void removeListener(String[] path, ChildEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && Arrays.equals(registration.path, path)) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    private static void dispatch(final Registration registration, SortedMap<String, Object> before,
                                 SortedMap<String, Object> after) {
        final ChildEventListener listener = registration.listener;
        final List<Runnable> events = new ArrayList<>();
        for (Map.Entry<String, Object> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(entry.getValue());
                events.add(() -> listener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            final String previousKey = previous;
            final DataSnapshot snapshot = new DataSnapshot(entry.getValue());
            Object old = before.get(entry.getKey());
            if (old == null) {
                events.add(() -> listener.onChildAdded(snapshot, previousKey));
            } else if (!old.equals(entry.getValue())) {
                events.add(() -> listener.onChildChanged(snapshot, previousKey));
            }
            previous = entry.getKey();
        }
        if (events.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable event : events) {
                if (registration.active) {
                    event.run();
                }
            }
        });
    }

    static Object get(Object node, String[] path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static SortedMap<String, Object> children(Object node) {
        return node instanceof SortedMap ? (SortedMap<String, Object>) node : Collections.<String, Object>emptySortedMap();
    }

    private static Object put(Object node, String[] path, int index, Object value) {
        if (index == path.length) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(children(node));
        Object child = put(copy.get(path[index]), path, index + 1, value);
        if (child == null) {
            copy.remove(path[index]);
        } else {
            copy.put(path[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object normalize(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }

    private static final class Registration {
        final String[] path;
        final ChildEventListener listener;
        volatile boolean active = true;

        Registration(String[] path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}

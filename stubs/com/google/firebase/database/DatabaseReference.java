// Stand-in for the Firebase Realtime Database client (not served here): a location in the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Firebase throws DatabaseException on a path with '.', '#', '$', '[' or ']'; this stub
     * accepts any path.
     */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, join(path, pathString));
    }

    public DatabaseReference push() {
        return child(database.newPushKey());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public DatabaseReference getRoot() {
        return database.getReference();
    }

    /**
     * Firebase returns a Task for the server commit; this stub returns nothing.
     */
    public void updateChildren(Map<String, Object> update) {
        database.update(path, update);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }

    static String[] join(String[] base, String pathString) {
        List<String> keys = new ArrayList<>(Arrays.asList(base));
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }
}

// Stand-in for the Firebase Realtime Database client (not served here): an unchanging copy of one node of the tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object node;

    DataSnapshot(Object node) {
        this.node = node;
    }

    // A leaf answers its String, Boolean, Long or Double; an inner node a new Map of its children.
    public Object getValue() {
        return plain(node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : FirebaseDatabase.children(node).entrySet()) {
            children.add(new DataSnapshot(entry.getValue()));
        }
        return children;
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> value = new HashMap<>();
        for (Map.Entry<String, Object> entry : FirebaseDatabase.children(node).entrySet()) {
            value.put(entry.getKey(), plain(entry.getValue()));
        }
        return value;
    }
}

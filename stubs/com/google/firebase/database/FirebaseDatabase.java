// Stand-in for the Firebase Realtime Database (not served): an in-memory tree of maps in this JVM,
// with only the members that the app and the style server's stand-in call.
// Children are kept in key order, and listeners are called on the main thread, as Firebase does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Map<String, Object> root = new TreeMap<>();
    private final Map<String, List<ChildEventListener>> childListeners = new HashMap<>();
    private int pushes;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized String pushKey() {
        // Counter keys that sort in push order, unlike Firebase's time-and-random push IDs.
        return String.format("-%019d", ++pushes);
    }

    synchronized DataSnapshot read(String path) {
        return new DataSnapshot(null, root).child(path);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        int slash = path.lastIndexOf('/');
        String parentPath = slash < 0 ? "" : path.substring(0, slash);
        String key = path.substring(slash + 1);
        Map<String, Object> parent = root;
        for (String name : parentPath.split("/")) {
            if (!name.isEmpty()) {
                Object child = parent.get(name);
                if (!(child instanceof Map)) {
                    parent.put(name, child = new TreeMap<String, Object>());
                }
                parent = (Map<String, Object>) child;
            }
        }
        Object old = value == null ? parent.remove(key) : parent.put(key, value);
        // Only listeners on the direct parent hear of a write, and only additions and removals;
        // Firebase also reports changes and writes at other depths.
        for (final ChildEventListener listener : childListeners.getOrDefault(parentPath, new ArrayList<>())) {
            final DataSnapshot snapshot = new DataSnapshot(key, value == null ? old : value);
            if (old == null && value != null) {
                post(() -> listener.onChildAdded(snapshot, null));
            } else if (old != null && value == null) {
                post(() -> listener.onChildRemoved(snapshot));
            }
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void listen(String path, final ChildEventListener listener) {
        childListeners.computeIfAbsent(path, p -> new ArrayList<>()).add(listener);
        Object node = read(path).getValue();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                post(() -> listener.onChildAdded(snapshot, null));
            }
        }
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

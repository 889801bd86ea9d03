// Stand-in for Firebase's ChildEventListener, with the two events that the in-memory tree sends.
package com.google.firebase.database;

/**
 * Lacks Firebase's onChildChanged, onChildMoved and onCancelled.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);
}

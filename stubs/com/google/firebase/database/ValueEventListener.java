/*
 * Stand-in for the Firebase Realtime Database client, which is not served here: the callback
 * interface for value reads.
 */
package com.google.firebase.database;

/** Receives the value at a location, or the reason it could not be read. */
public interface ValueEventListener {

    /** Called with the data; an empty location gives a snapshot whose exists() is false. */
    void onDataChange(DataSnapshot snapshot);

    /** Called when the data could not be read. */
    void onCancelled(DatabaseError error);
}

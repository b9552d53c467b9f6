/*
 * Stand-in for the Firebase Realtime Database client, which is not served here: the error given
 * to ValueEventListener.onCancelled when the local database file cannot be read or parsed.
 */
package com.google.firebase.database;

/** Why a read failed. */
public class DatabaseError {

    /**
     * Only a message, unlike Firebase's DatabaseError, which also carries a code.
     */
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    /** A human-readable description of the failure. */
    public String getMessage() {
        return message;
    }
}

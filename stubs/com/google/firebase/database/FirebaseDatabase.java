/*
 * Stand-in for the Firebase Realtime Database client, which is not served here: the server is
 * unreachable, so each database is read as one JSON tree from a local file. The system property
 * "jemmel.firebase.dir" names a folder; the database at URL https://HOST/ is read from
 * <folder>/HOST.json (host exactly as written in the URL). Only the members the app calls exist.
 */
package com.google.firebase.database;

import java.io.File;

/** Entry point: the database at one URL. */
public class FirebaseDatabase {

    /** System property naming the folder that holds the database files. */
    static final String DIR_PROPERTY = "jemmel.firebase.dir";

    private final String host;

    private FirebaseDatabase(String host) {
        this.host = host;
    }

    /** Returns the database for the given URL, https://HOST/. */
    public static FirebaseDatabase getInstance(String url) {
        String host = url.substring(url.indexOf("://") + 3);
        // A new instance is made on every call, whereas Firebase returns one cached instance per
        // URL.
        return new FirebaseDatabase(host.substring(0, host.indexOf('/') < 0 ? host.length() : host.indexOf('/')));
    }

    /** Returns a reference to the root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this);
    }

    /** The file holding this database's tree, or null when the setting is missing. */
    File dataFile() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            return null;
        }
        return new File(dir, host + ".json");
    }
}

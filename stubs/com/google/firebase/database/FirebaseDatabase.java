/*
 * Stand-in for the Firebase Realtime Database client, which is not served here: the server is
 * unreachable, so each database is read as one JSON tree from a local file. The system property
 * "jemmel.firebase.dir" names a folder; the database at URL https://HOST/ is read from
 * <folder>/HOST.json (host exactly as written in the URL). Only the members the app calls exist.
 */
package com.google.firebase.database;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Entry point: one instance per database URL. */
public class FirebaseDatabase {

    /** System property naming the folder that holds the database files. */
    static final String DIR_PROPERTY = "jemmel.firebase.dir";

    private static final Map<String, FirebaseDatabase> INSTANCES =
            new HashMap<String, FirebaseDatabase>();

    private final String url;
    private final String host;

    private FirebaseDatabase(String url, String host) {
        this.url = url;
        this.host = host;
    }

    /** Returns the database for the given URL, the same instance for the same URL. */
    public static FirebaseDatabase getInstance(String url) {
        if (url == null) {
            throw new IllegalArgumentException("Database URL is null");
        }
        synchronized (INSTANCES) {
            FirebaseDatabase db = INSTANCES.get(url);
            if (db == null) {
                String host = hostOf(url);
                if (host.isEmpty()) {
                    throw new IllegalArgumentException("No host in database URL: " + url);
                }
                db = new FirebaseDatabase(url, host);
                INSTANCES.put(url, db);
            }
            return db;
        }
    }

    /** Returns a reference to the root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this);
    }

    /** The host as written in the URL, without scheme, user info, port or path. */
    static String hostOf(String url) {
        String rest = url.trim();
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
        }
        int end = rest.length();
        for (char c : new char[] {'/', '?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        rest = rest.substring(0, end);
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            rest = rest.substring(at + 1);
        }
        int colon = rest.indexOf(':');
        if (colon >= 0) {
            rest = rest.substring(0, colon);
        }
        return rest;
    }

    /** The file holding this database's tree, or null when the setting is missing. */
    File dataFile() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            return null;
        }
        return new File(dir, host + ".json");
    }

    @Override
    public String toString() {
        return "FirebaseDatabase(" + url + ")";
    }
}

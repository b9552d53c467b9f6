/*
 * Stand-in for the Firebase Realtime Database client, which is not served here: a reference to
 * the root of a database whose tree is read from a local JSON file (see FirebaseDatabase).
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** Reference to the root of a database. */
public class DatabaseReference {

    private final FirebaseDatabase database;
    /** Listeners added here and not removed; only these hear from the database. */
    private final List<ValueEventListener> listeners = new ArrayList<ValueEventListener>();

    DatabaseReference(FirebaseDatabase database) {
        this.database = database;
    }

    /**
     * Reads the tree now and delivers it to the listener later on the main thread: a missing
     * setting or file gives an empty snapshot, an unreadable or invalid file gives onCancelled.
     * A listener removed before then hears nothing. Returns the listener.
     */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        DataSnapshot snapshot = null;
        DatabaseError error = null;
        try {
            snapshot = new DataSnapshot(null, load(database.dataFile()));
        } catch (IOException e) {
            error = new DatabaseError("Could not read database file: " + e.getMessage());
        } catch (JSONException e) {
            error = new DatabaseError("Invalid JSON in database file: " + e.getMessage());
        }
        listeners.add(listener);
        final DataSnapshot result = snapshot;
        final DatabaseError failure = error;
        // The data is read and delivered once, unlike Firebase, which calls onDataChange again
        // after every change until the listener is removed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) {
                    return;
                }
                if (failure != null) {
                    listener.onCancelled(failure);
                } else {
                    listener.onDataChange(result);
                }
            }
        });
        return listener;
    }

    /** The listener hears nothing more from this reference. */
    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }

    /** Parses the file into a tree node; null (empty tree) when there is no file. */
    private static Object load(File file) throws IOException, JSONException {
        if (file == null || !file.exists()) {
            return null;
        }
        return DataSnapshot.parse(readText(file));
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } finally {
            in.close();
        }
    }
}

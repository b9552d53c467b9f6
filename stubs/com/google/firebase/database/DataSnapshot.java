/*
 * Stand-in for the Firebase Realtime Database client, which is not served here: an immutable
 * view of one location of a JSON tree read from a local file (see FirebaseDatabase).
 */
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The data at one location. Inner nodes are kept as a TreeMap in the client's key order or, for
 * JSON arrays, a List; leaves as String, Long, Double or Boolean; an absent location as null.
 * Nulls and empty objects or arrays count as absent, as in the real database.
 */
public class DataSnapshot {

    /**
     * The client's key order: keys that are 32-bit integers first, numerically, then the other
     * keys lexicographically.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    /** Parses JSON text into a tree node (null for an empty tree). */
    static Object parse(String text) throws JSONException {
        JSONTokener tokener = new JSONTokener(text);
        Object value = tokener.nextValue();
        if (tokener.nextClean() != 0) {
            throw tokener.syntaxError("Unexpected text after the JSON value");
        }
        return normalize(value);
    }

    /** Converts an org.json value into a tree node, dropping nulls and empty containers. */
    static Object normalize(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            TreeMap<String, Object> children = new TreeMap<String, Object>(KEY_ORDER);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                Object child = normalize(object.get(name));
                if (child != null) {
                    children.put(name, child);
                }
            }
            return children.isEmpty() ? null : children;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> items = new ArrayList<Object>(array.length());
            boolean any = false;
            for (int i = 0; i < array.length(); i++) {
                Object child = normalize(array.get(i));
                any |= child != null;
                items.add(child);
            }
            // A JSON array stays a List however sparse it is, and an object keyed 0, 1, 2 stays a
            // Map. Firebase instead turns integer-keyed objects into Lists when more than half the
            // indexes up to the largest hold values, and keeps sparser ones as Maps.
            return any ? items : null;
        }
        if (json instanceof Number) {
            return normalizeNumber((Number) json);
        }
        if (json instanceof Boolean || json instanceof String) {
            return json;
        }
        return json.toString();
    }

    /** Whole numbers become Long, everything else Double. */
    private static Object normalizeNumber(Number n) {
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte) {
            return Long.valueOf(n.longValue());
        }
        if (n instanceof BigInteger && ((BigInteger) n).bitLength() < 64) {
            return Long.valueOf(n.longValue());
        }
        double d = n.doubleValue();
        if (d == Math.rint(d) && d >= -0x1p63 && d < 0x1p63) {
            return Long.valueOf((long) d);
        }
        return Double.valueOf(d);
    }

    /** The integer a key stands for, or null when it is not a canonical 32-bit integer. */
    static Integer intKey(String s) {
        int len = s.length();
        if (len == 0 || len > 11) {
            return null;
        }
        int start = s.charAt(0) == '-' ? 1 : 0;
        if (start == len || (s.charAt(start) == '0' && (len > start + 1 || start == 1))) {
            return null;
        }
        for (int i = start; i < len; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        long value = Long.parseLong(s);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return Integer.valueOf((int) value);
    }

    /** The node stored under one key of an inner node, or null. */
    private static Object childNode(Object parent, String name) {
        if (parent instanceof Map) {
            return ((Map<?, ?>) parent).get(name);
        }
        if (parent instanceof List) {
            Integer index = intKey(name);
            List<?> list = (List<?>) parent;
            if (index != null && index >= 0 && index < list.size()) {
                return list.get(index);
            }
        }
        return null;
    }

    /** The snapshot at a relative path ("a" or "a/b"); missing locations do not exist. */
    public DataSnapshot child(String path) {
        Object current = node;
        String last = null;
        // Path characters are not checked here, whereas Firebase throws DatabaseException for a
        // path holding '.', '#', '$', '[' or ']'.
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            current = childNode(current, segment);
            last = segment;
        }
        return last == null ? this : new DataSnapshot(last, current);
    }

    /** Whether this location holds any data. */
    public boolean exists() {
        return node != null;
    }

    /** Whether this location has any children. */
    public boolean hasChildren() {
        return node instanceof Map || node instanceof List;
    }

    /** Whether the relative path holds any data. */
    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** The last key of this location's path, null at the root. */
    public String getKey() {
        return key;
    }

    /**
     * The data as plain Java objects: null, String, Long, Double, Boolean, an ordered
     * Map&lt;String, Object&gt; or, for arrays, a List.
     */
    public Object getValue() {
        return toPlain(node);
    }

    private static Object toPlain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put((String) e.getKey(), toPlain(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                copy.add(toPlain(item));
            }
            return copy;
        }
        return value;
    }

    /** The direct children in the client's key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        } else if (node instanceof List) {
            List<?> list = (List<?>) node;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
                }
            }
        }
        return Collections.unmodifiableList(children);
    }
}

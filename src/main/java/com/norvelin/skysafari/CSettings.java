package com.norvelin.skysafari;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The keyed settings store behind .skyset settings files, .skylist observing lists, History.txt,
 * and the legacy Equipment.txt and Locations.txt.
 *
 * A store is a node: an ordered list of entries, each a key with either a text value or a child
 * node. Keys may repeat; a typed read takes the index-th entry with its key (callers pass 0, the
 * first). Numbers are kept as their text, booleans as "1" and "0". Nodes and entries are named by
 * long handles, 0 meaning none or failure. A root from createCSettings or readCSettingsFromPath
 * is freed with destroyCSettings, which frees its children too; a child added with addObject or
 * setObject belongs to its parent from then on. Long values go through the String forms.
 *
 * File format: UTF-8 text, one entry per line, written with "\n" line ends.
 *
 *     SkySafariObservingListVersion=3.0
 *     SortedBy=Default
 *     SkyObject={
 *         DefaultIndex=0
 *     }
 *
 * An entry is Key=Value: the key runs up to the first "=" that has no backslash before it, and
 * the value is the rest of the line, untrimmed. A child node is a line Key={, then its entries,
 * each line indented one tab deeper, then a line holding "}". Indentation is ignored on reading.
 * In keys and values a backslash is written \\, a newline \n and a carriage return \r. In a key,
 * an "=" and a space or tab that begins it get a backslash before them; a value that begins with
 * "{" is written \{. The root's first entry (the version key) is therefore the file's first
 * text, which is how the app tells the file types apart. Blank lines are skipped; any other line
 * without "=", an unmatched "}" or a child left open makes the whole file unreadable.
 */
public class CSettings {

    private static final class Entry {
        long handle;
        String key;
        String value;       // null when the entry holds a child node
        Node child;

        Entry(String key, String value, Node child) {
            this.key = key;
            this.value = value;
            this.child = child;
        }
    }

    private static final class Node {
        long handle;
        final ArrayList<Entry> entries = new ArrayList<Entry>();
    }

    private static final HashMap<Long, Object> handles = new HashMap<Long, Object>();
    private static long lastHandle = 0;

    public static synchronized long createCSettings(String firstKey, String firstValue) {
        Node node = new Node();
        // createCSettings("", "") makes an empty root.
        if (firstKey != null && firstKey.length() > 0)
            node.entries.add(new Entry(firstKey, firstValue != null ? firstValue : "", null));
        return register(node);
    }

    public static synchronized long readCSettingsFromPath(String path) {
        String text;
        try {
            text = Utility.readFileAsString(path);
        } catch (IOException e) {
            return 0;
        }
        if (text.startsWith("\uFEFF"))
            text = text.substring(1);

        ArrayList<Node> open = new ArrayList<Node>();
        open.add(new Node());
        for (String line : text.split("\n", -1)) {
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            int start = 0;
            while (start < line.length() && (line.charAt(start) == '\t' || line.charAt(start) == ' '))
                start++;
            line = line.substring(start);
            if (line.length() == 0)
                continue;
            Node node = open.get(open.size() - 1);
            if (line.equals("}")) {
                if (open.size() == 1)
                    return 0;
                open.remove(open.size() - 1);
                continue;
            }
            int eq = 0;
            while (eq < line.length() && line.charAt(eq) != '=')
                eq += line.charAt(eq) == '\\' ? 2 : 1;
            if (eq >= line.length())
                return 0;
            String key = unescape(line.substring(0, eq));
            String value = line.substring(eq + 1);
            if (value.equals("{")) {
                Node child = new Node();
                node.entries.add(new Entry(key, null, child));
                open.add(child);
            } else {
                node.entries.add(new Entry(key, unescape(value), null));
            }
        }
        if (open.size() != 1)
            return 0;
        return register(open.get(0));
    }

    /**
     * The flag (0 for settings files, 1 for lists and history) does not change the form: every
     * file is written as the class comment describes.
     */
    public static synchronized void writeCSettingsToPath(long root, String path, int flag) {
        Node node = node(root);
        if (node == null)
            return;
        StringBuilder text = new StringBuilder();
        write(text, node, "");
        File temp = new File(path + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            return;
        }
        if (!temp.renameTo(new File(path)))
            temp.delete();
    }

    public static synchronized void destroyCSettings(long root) {
        Node node = node(root);
        if (node != null)
            unregister(node);
    }

    /**
     * Returns the index-th value under key, or null when there is none.
     */
    public static synchronized String getValue(long node, String key, int index) {
        Entry entry = find(node(node), key, index, false);
        return entry != null ? entry.value : null;
    }

    public static String getValue(long node, String key, int index, String defaultValue) {
        String value = getValue(node, key, index);
        return value != null ? value : defaultValue;
    }

    public static boolean getValue(long node, String key, int index, boolean defaultValue) {
        String value = getValue(node, key, index);
        try {
            return value != null ? Double.parseDouble(value.trim()) != 0 : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getValue(long node, String key, int index, int defaultValue) {
        String value = getValue(node, key, index);
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // A whole number written in a float's form, such as "3.0"
            return (int) getValue(node, key, index, (double) defaultValue);
        }
    }

    public static float getValue(long node, String key, int index, float defaultValue) {
        String value = getValue(node, key, index);
        try {
            return value != null ? Float.parseFloat(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double getValue(long node, String key, int index, double defaultValue) {
        String value = getValue(node, key, index);
        try {
            return value != null ? Double.parseDouble(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static synchronized void addValue(long node, String key, String value) {
        Node parent = node(node);
        if (parent != null)
            parent.entries.add(register(new Entry(key, value != null ? value : "", null)));
    }

    public static void addValue(long node, String key, boolean value) {
        addValue(node, key, value ? "1" : "0");
    }

    public static void addValue(long node, String key, int value) {
        addValue(node, key, Integer.toString(value));
    }

    public static void addValue(long node, String key, float value) {
        addValue(node, key, Float.toString(value));
    }

    public static void addValue(long node, String key, double value) {
        addValue(node, key, Double.toString(value));
    }

    public static synchronized int countObjects(long node, String key) {
        Node parent = node(node);
        int count = 0;
        if (parent != null)
            for (Entry entry : parent.entries)
                if (entry.child != null && entry.key.equals(key))
                    count++;
        return count;
    }

    /**
     * Returns the i-th child node under key, or 0. It stays owned by its parent.
     */
    public static synchronized long getObject(long node, String key, int i) {
        Entry entry = find(node(node), key, i, true);
        return entry != null ? entry.child.handle : 0;
    }

    /**
     * Appends child under key; the parent owns it from then on.
     */
    public static synchronized void addObject(long node, String key, long child) {
        Node parent = node(node), childNode = node(child);
        if (parent != null && childNode != null)
            parent.entries.add(register(new Entry(key, null, childNode)));
    }

    /**
     * Returns the handle of the first entry with key, or 0, for setValue and setObject.
     */
    public static synchronized long getSetting(long node, String key) {
        Node parent = node(node);
        if (parent != null)
            for (Entry entry : parent.entries)
                if (entry.key.equals(key))
                    return entry.handle;
        return 0;
    }

    public static synchronized void setValue(long setting, String value) {
        Object entry = handles.get(setting);
        if (entry instanceof Entry) {
            replaceChild((Entry) entry, null);
            ((Entry) entry).value = value != null ? value : "";
        }
    }

    /**
     * Puts child in the entry's place of its old value or child node, which is freed.
     */
    public static synchronized void setObject(long setting, long child) {
        Object entry = handles.get(setting);
        Node childNode = node(child);
        if (entry instanceof Entry && childNode != null) {
            replaceChild((Entry) entry, childNode);
            ((Entry) entry).value = null;
        }
    }

    private static Node node(long handle) {
        Object node = handles.get(handle);
        return node instanceof Node ? (Node) node : null;
    }

    private static Entry find(Node node, String key, int index, boolean child) {
        if (node != null)
            for (Entry entry : node.entries)
                if (entry.key.equals(key) && index-- == 0)
                    return (entry.child != null) == child ? entry : null;
        return null;
    }

    private static void replaceChild(Entry entry, Node child) {
        if (entry.child != null && entry.child != child)
            unregister(entry.child);
        entry.child = child;
    }

    private static long register(Node node) {
        node.handle = ++lastHandle;
        handles.put(node.handle, node);
        for (Entry entry : node.entries) {
            register(entry);
            if (entry.child != null && entry.child.handle == 0)
                register(entry.child);
        }
        return node.handle;
    }

    private static Entry register(Entry entry) {
        entry.handle = ++lastHandle;
        handles.put(entry.handle, entry);
        return entry;
    }

    private static void unregister(Node node) {
        handles.remove(node.handle);
        for (Entry entry : node.entries) {
            handles.remove(entry.handle);
            if (entry.child != null)
                unregister(entry.child);
        }
    }

    private static void write(StringBuilder text, Node node, String indent) {
        for (Entry entry : node.entries) {
            text.append(indent).append(escape(entry.key, true)).append('=');
            if (entry.child != null) {
                text.append("{\n");
                write(text, entry.child, indent + "\t");
                text.append(indent).append("}\n");
            } else {
                text.append(escape(entry.value, false)).append('\n');
            }
        }
    }

    private static String escape(String text, boolean key) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\')
                out.append("\\\\");
            else if (c == '\n')
                out.append("\\n");
            else if (c == '\r')
                out.append("\\r");
            else if (key ? c == '=' || (i == 0 && (c == ' ' || c == '\t')) : i == 0 && c == '{')
                out.append('\\').append(c);
            else
                out.append(c);
        }
        return out.toString();
    }

    private static String unescape(String text) {
        if (text.indexOf('\\') < 0)
            return text;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                out.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}

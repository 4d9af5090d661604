/*
 * Keeps an in-memory index from key to total byte size over a directory of value files, and
 * deletes the entries committed longest ago once the total passes maxSize. open compares the
 * version file with the current version and wipes the directory when they differ. load then
 * rebuilds the index from the files. get opens one stream per value; Editor writes temporary files
 * that commit renames over the values, sizes the entry and trims. The public methods and commit
 * share the index and size under the cache's lock, while Editor.newOutputStream and abort run
 * without it.
 */
package com.zentafen.m.network.xapi.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A size-bounded disk cache in the shape of Jake Wharton's DiskLruCache: each entry is valueCount
 * files "key.i" in the directory; writes go to "key.i.tmp" and replace the entry on commit; the
 * least recently used entries are removed once the total size passes maxSize. A different
 * appVersion empties the cache on open. Keys must be file-name safe (ApiCacheManager uses MD5 hex).
 */
public final class DiskLruCache {

    /**
     * Holds "appVersion,valueCount", so a change in either wipes the cache; load skips it because
     * its name ends in neither ".tmp" nor ".0".
     */
    private static final String VERSION_FILE = "cache.version";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /** key -> total bytes, in access order (eldest first). */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of the byte counts in entries, adjusted on every put and remove, so trimToSize compares
     * it with maxSize without touching the disk.
     */
    private long size;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Example: appVersion 3 and valueCount 1 give "3,1". If the file holds "2,1" or is missing,
     * every file is deleted and "3,1" is written before load, so load finds an empty directory.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        String version = appVersion + "," + valueCount;
        File versionFile = new File(directory, VERSION_FILE);
        // readString returns null for a missing or unreadable file, which never equals the version
        // and so always wipes the cache.
        if (!version.equals(readString(versionFile))) {
            cache.deleteAll();
            writeString(versionFile, version);
        }
        cache.load();
        return cache;
    }

    /**
     * containsKey does not count as an access in an access-ordered LinkedHashMap, so reading
     * leaves the eviction order unchanged; only commit and load place keys in that order.
     */
    public synchronized Snapshot get(String key) throws IOException {
        if (!entries.containsKey(key)) {
            return null;
        }
        // Every value must open; if one file is gone, the streams already opened are closed and
        // the key is dropped from the index, so the caller sees a plain miss.
        FileInputStream[] ins = new FileInputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(cleanFile(key, i));
            }
        } catch (FileNotFoundException e) {
            for (FileInputStream in : ins) {
                if (in != null) {
                    in.close();
                }
            }
            removeEntry(key);
            return null;
        }
        // The Snapshot now owns the streams and the caller must close it.
        return new Snapshot(ins);
    }

    /**
     * Creates no files and leaves the index alone; the entry changes only when the Editor commits.
     */
    public synchronized Editor edit(String key) {
        return new Editor(key);
    }

    /**
     * Returns false for a key missing from the index, even if files with its name exist on disk.
     */
    public synchronized boolean remove(String key) {
        if (!entries.containsKey(key)) {
            return false;
        }
        removeEntry(key);
        return true;
    }

    /** Writes are committed synchronously; nothing is buffered. */
    public synchronized void flush() {
    }

    /**
     * Takes the recorded size off the total and deletes the value files; temporary files are left
     * in place.
     */
    private void removeEntry(String key) {
        Long bytes = entries.remove(key);
        if (bytes != null) {
            size -= bytes;
        }
        for (int i = 0; i < valueCount; i++) {
            cleanFile(key, i).delete();
        }
    }

    /**
     * Each index needs either a new temporary file or an existing value, so an edit may replace
     * only some values of an existing entry, while a new entry must write them all. On a gap, the
     * temporary files are deleted, the old entry stays, and IllegalStateException is thrown.
     */
    private synchronized void commit(Editor editor) throws IOException {
        String key = editor.key;
        for (int i = 0; i < valueCount; i++) {
            if (!dirtyFile(key, i).exists() && !cleanFile(key, i).exists()) {
                editor.abort();
                throw new IllegalStateException("Entry " + key + " has no value for index " + i);
            }
        }
        // The old size comes off before renaming, and the put below re-adds the key at the newest
        // end of the order. If a rename fails, the key stays out of the index.
        Long old = entries.remove(key);
        if (old != null) {
            size -= old;
        }
        long bytes = 0;
        for (int i = 0; i < valueCount; i++) {
            File dirty = dirtyFile(key, i);
            File clean = cleanFile(key, i);
            if (dirty.exists()) {
                // The old value is deleted first because File.renameTo can fail onto an existing
                // file on some platforms.
                clean.delete();
                if (!dirty.renameTo(clean)) {
                    throw new IOException("Cannot commit " + clean);
                }
            }
            // Counts every value, kept ones included: value 0 rewritten at 300 bytes plus value 1
            // kept at 200 bytes gives 500.
            bytes += clean.length();
        }
        entries.put(key, bytes);
        size += bytes;
        // The new entry is iterated last, so it is removed only after all the others, and only if
        // it alone still exceeds maxSize.
        trimToSize();
    }

    /**
     * Removes from the eldest end through the iterator, which avoids
     * ConcurrentModificationException. Example: maxSize 1000 and A=400, B=400, C=500 total 1300.
     * Removing A leaves 900, so the loop stops.
     */
    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            it.remove();
            size -= eldest.getValue();
            for (int i = 0; i < valueCount; i++) {
                cleanFile(eldest.getKey(), i).delete();
            }
        }
    }

    /**
     * Sorting by lastModified, oldest first, makes file age the starting eviction order. A null
     * listing, as for an unreadable directory, leaves the index empty.
     */
    private void load() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        List<String> keys = new ArrayList<>();
        for (File f : files) {
            String name = f.getName();
            // Temporary files belong to edits that never committed, so they are discarded.
            if (name.endsWith(".tmp")) {
                f.delete();
            } else if (name.endsWith(".0")) {
                // A key is found through its ".0" file, whose name minus those two characters is
                // the key; "key.10" does not match.
                keys.add(name.substring(0, name.length() - 2));
            }
        }
        for (String key : keys) {
            long bytes = 0;
            boolean complete = true;
            for (int i = 0; i < valueCount; i++) {
                File clean = cleanFile(key, i);
                // File.length returns 0 for a missing file, so an incomplete entry adds nothing
                // before it is deleted whole.
                complete &= clean.exists();
                bytes += clean.length();
            }
            if (complete) {
                entries.put(key, bytes);
                size += bytes;
            } else {
                for (int i = 0; i < valueCount; i++) {
                    cleanFile(key, i).delete();
                }
            }
        }
        // Trims in case maxSize is smaller than the size found on disk.
        trimToSize();
    }

    /**
     * Deletes the version file as well, which open rewrites right after.
     */
    private void deleteAll() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Example: key "abc" and index 1 give "abc.1"; dirtyFile gives "abc.1.tmp".
     */
    private File cleanFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File dirtyFile(String key, int index) {
        return new File(directory, key + "." + index + ".tmp");
    }

    private static String readString(File file) {
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // Sized from the length at open time; the loop stops early if the stream ends sooner.
            byte[] buf = new byte[(int) file.length()];
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return new String(buf, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeString(File file, String value) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The values of one entry as they were when it was read. */
    public static final class Snapshot implements java.io.Closeable {
        /**
         * One stream per value, in index order from 0 to valueCount - 1.
         */
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }

        @Override
        public void close() {
            for (InputStream in : ins) {
                try {
                    // Errors are swallowed so that one failing close does not stop the rest from
                    // closing.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Writes the values of one entry; they replace the old ones on commit. */
    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        /**
         * Creates or truncates the temporary file. Close the stream and any buffering wrapper
         * before commit, because commit renames and sizes the file as it is on disk.
         */
        public OutputStream newOutputStream(int index) throws FileNotFoundException {
            return new FileOutputStream(dirtyFile(key, index));
        }

        public void commit() throws IOException {
            DiskLruCache.this.commit(this);
        }

        /**
         * Deletes only temporary files, so the committed values remain readable.
         */
        public void abort() {
            for (int i = 0; i < valueCount; i++) {
                dirtyFile(key, i).delete();
            }
        }
    }
}

/*
 * A static logger with one shared file. init sets the volatile cacheFile, and each d, i or w call
 * logs to logcat and then appends a timestamped line through the synchronized write.
 * cleanFileCache deletes the file. Before init, only logcat receives output.
 */
package dravavex.voip;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK log: every line goes to logcat and, once init has named a cache directory, is appended to
 * the cache file that RpcManager.uploadLog sends to the admin server.
 */
public final class Logger {

    private static final String TAG = "dravavex.voip";
    private static final String CACHE_FILE_NAME = "dravavex_voip.log";
    /** The cache file is started over once it grows past this size. */
    private static final long MAX_CACHE_SIZE = 2 * 1024 * 1024;

    /**
     * volatile so a path set by init on one thread is seen by loggers running on others.
     */
    private static volatile File cacheFile;

    private Logger() {
    }

    /** Names the cache file in the context's cache directory. */
    public static void init(Context context) {
        cacheFile = new File(context.getCacheDir(), CACHE_FILE_NAME);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
        write("D", msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
        write("I", msg);
    }

    public static void w(Throwable e) {
        Log.w(TAG, e);
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        write("W", sw.toString());
    }

    /** Null until init has run. */
    public static File getCacheFile() {
        return cacheFile;
    }

    /**
     * Synchronized with write on the same class lock, so a delete never lands in the middle of an
     * append.
     */
    public static synchronized void cleanFileCache() {
        File file = cacheFile;
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private static synchronized void write(String level, String msg) {
        File file = cacheFile;
        if (file == null) {
            return;
        }
        // Checked before each append: at 2,097,152 bytes the file is kept, at one byte more it is
        // deleted and FileWriter starts a new one, so the file only grows past the limit by one
        // message.
        if (file.length() > MAX_CACHE_SIZE) {
            file.delete();
        }
        // A new formatter for each line, since SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Opened in append mode; an IOException is swallowed so a failed write never reaches the
        // caller.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + level + " " + msg + "\n");
        } catch (IOException ignored) {
        }
    }
}

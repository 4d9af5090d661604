/*
 * Logs at five ordered levels: lines below the threshold saved through SpUtil are dropped, and the
 * rest go to logcat and to a text file in the app's files directory. Every line to the file goes
 * through one synchronized append, which timestamps it and starts the file over once it has
 * reached 512 KB. logRemote calls append directly and so ignores the threshold.
 */
package com.zentafen.app.util;

import android.content.Context;
import android.util.Log;

import com.zentafen.m.common.MainApplication;
import com.calneno.common.util.SpUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 应用日志：按级别输出到 logcat，并把达到级别的记录追加到应用私有目录下的日志文件
 * (files/logs/app.log，超过 512 KB 时从头再写)。级别可在功能测试页修改。
 */
public class ErrorLogger {

    private static final String TAG = "ErrorLogger";
    private static final String KEY_LOG_LEVEL = "error_logger_level";
    private static final String DEFAULT_LEVEL = "WARN";
    /**
     * Order matters: a level's index is compared with the threshold's index, so later entries are
     * more severe.
     */
    private static final List<String> LEVELS = Arrays.asList("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR");
    private static final long MAX_FILE_SIZE = 512 * 1024;

    /**
     * Receives log lines from libraries that take a logger (the H5 cache).
     */
    public interface Logger {
        void log(String tag, String message);
    }

    /**
     * Lines from libraries go in at DEBUG, so the default WARN threshold drops them.
     */
    private static final Logger LOGGER = (tag, message) -> write("DEBUG", tag, message);

    private ErrorLogger() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * One of VERBOSE, DEBUG, INFO, WARN, ERROR.
     */
    public static String getLogLevel() {
        String level = SpUtil.getString(KEY_LOG_LEVEL, DEFAULT_LEVEL);
        // A stored name that is not in LEVELS falls back to WARN.
        return LEVELS.contains(level) ? level : DEFAULT_LEVEL;
    }

    /**
     * Unknown names are ignored.
     */
    public static void setLogLevel(String level) {
        if (LEVELS.contains(level)) {
            SpUtil.putString(KEY_LOG_LEVEL, level);
        }
    }

    public static void log(Throwable throwable) {
        write("ERROR", TAG, stackTrace(throwable));
    }

    /**
     * A Throwable detail is written with its stack trace at ERROR, anything else as text at DEBUG.
     */
    public static void log(String tag, Object detail) {
        if (detail instanceof Throwable) {
            write("ERROR", tag, stackTrace((Throwable) detail));
        } else {
            write("DEBUG", tag, String.valueOf(detail));
        }
    }

    public static void logInfo(String message) {
        write("INFO", TAG, message);
    }

    /**
     * A line for the support log: always written to the log file, whatever the level.
     */
    public static void logRemote(String message) {
        Log.w(TAG, message);
        append("REMOTE", TAG, message);
    }

    public static void clearLogs() {
        File file = getLogFile();
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private static void write(String level, String tag, String message) {
        // With a threshold of WARN (index 3), INFO (index 2) returns here and ERROR (index 4)
        // passes.
        if (LEVELS.indexOf(level) < LEVELS.indexOf(getLogLevelSafely())) {
            return;
        }
        // A null tag or message is replaced for logcat, which does not take null text.
        Log.println(priorityOf(level), tag == null ? TAG : tag, message == null ? "null" : message);
        append(level, tag, message);
    }

    private static String getLogLevelSafely() {
        // If reading the threshold throws, WARN is used, so logging never throws from here.
        try {
            return getLogLevel();
        } catch (Exception e) {
            return DEFAULT_LEVEL;
        }
    }

    private static int priorityOf(String level) {
        switch (level) {
            case "VERBOSE":
                return Log.VERBOSE;
            case "DEBUG":
                return Log.DEBUG;
            case "INFO":
                return Log.INFO;
            case "WARN":
                return Log.WARN;
            default:
                return Log.ERROR;
        }
    }

    private static File getLogFile() {
        // Without an application instance there is no file, and lines reach logcat only.
        Context context = MainApplication.getInstance();
        if (context == null) {
            return null;
        }
        return new File(new File(context.getFilesDir(), "logs"), "app.log");
    }

    /**
     * Synchronized so that lines from several threads are not interleaved in the file.
     */
    private static synchronized void append(String level, String tag, String message) {
        File file = getLogFile();
        if (file == null) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Once the file reaches 512 KB, the writer opens in overwrite mode, so the file is cut and
        // starts again with this line; smaller files are appended to.
        boolean append = !file.exists() || file.length() < MAX_FILE_SIZE;
        // Locale.US keeps the timestamp format fixed whatever the device's language.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException ignore) {
        }
    }

    private static String stackTrace(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        StringWriter sw = new StringWriter();
        // The full trace includes any causes, so one error can span many lines of the file.
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}

/*
 * Filters Android log calls against one process-wide minimum level held in a static field, and
 * also stores a static audio-saving flag. A message is logged when the current level is at or
 * below the message's level: the default INFO (3) passes i, w and e but drops v and d, and NOTHING
 * (6) silences everything. The one-argument overloads take their tag from the calling class
 * through the stack trace.
 */
package com.velriria.multimodal_dialog.util;

import android.util.Log;

public class ConvLog {
    public static final int VERBOSE = 1;
    public static final int DEBUG = 2;
    public static final int INFO = 3;
    public static final int WARN = 4;
    public static final int ERROR = 5;
    public static final int NOTHING = 6;
    private static int currentLogLevel = INFO;
    /**
     * Public, so it can also be changed directly, bypassing setSaveAudio.
     */
    public static boolean saveAudio = false;
    private ConvLog() {
    }
    public static void setLogLevel(int logLevel) {
        currentLogLevel = logLevel;
    }
    public static int getLogLevel() {
        return currentLogLevel;
    }
    public static void setSaveAudio(boolean save) {
        saveAudio = save;
    }
    public static boolean isSaveAudio() {
        return saveAudio;
    }

    public static void v(String tag, String msg) {
        if (currentLogLevel <= VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (currentLogLevel <= DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (currentLogLevel <= INFO) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (currentLogLevel <= WARN) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (currentLogLevel <= ERROR) {
            Log.e(tag, msg);
        }
    }

    private static String getTag() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The fixed index 4 assumes getTag is reached directly from one of the one-argument
        // wrappers below; calling it from another depth yields a different class name. A stack of
        // four or fewer frames falls back to "LogUtils".
        StackTraceElement caller = stackTrace.length > 4 ? stackTrace[4] : null;
        if (caller != null) {
            return caller.getClassName();
        }
        return "LogUtils";
    }

    public static void v(String msg) {
        v(getTag(), msg);
    }

    public static void d(String msg) {
        d(getTag(), msg);
    }

    public static void i(String msg) {
        i(getTag(), msg);
    }

    public static void w(String msg) {
        w(getTag(), msg);
    }

    public static void e(String msg) {
        e(getTag(), msg);
    }

}

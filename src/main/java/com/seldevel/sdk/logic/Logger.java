/*
 * Routes each log call to Android logcat, filtered by a global level and an on/off switch, and
 * separately appends a timestamped copy to an in-memory buffer held by a lazily created singleton.
 * Static setters change process-wide flags that every call reads. The logcat path and the buffer
 * path are gated separately, so turning off logcat output still fills the buffer. The buffer is
 * trimmed from the front once it grows past about 16K characters. Throwables are rendered as stack
 * traces unless their cause chain contains an UnknownHostException.
 */
package com.seldevel.sdk.logic;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger that writes to logcat and keeps a bounded in-memory buffer of recent lines.
 */
public final class Logger {
    public static int level = -1;
    private static Logger instance = null;
    /**
     * Compared as minLevel >= priority, so a message passes only when its priority is at or below
     * this value, and the default ASSERT lets every level through. With minLevel = Log.INFO, v,
     * debug and info reach logcat while warn and error do not.
     */
    private static int minLevel = Log.ASSERT;
    private static boolean enabled = true;
    private static boolean bufferEnabled = true;

    private StringWriter buffer = null;
    private PrintWriter bufferWriter = null;
    private SimpleDateFormat dateFormat = null;
    private String processTag = "";
    private WeakReference<LogContext> contextRef = null;

    static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    private Logger() {
        buffer = new StringWriter(65536);
        bufferWriter = new PrintWriter(buffer, true);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.UK);
        contextRef = new WeakReference<LogContext>(null);
    }

    public static void setMinLevel(int minLevel) {
        Logger.minLevel = minLevel;
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    static void setBufferEnabled(boolean bufferEnabled) {
        Logger.bufferEnabled = bufferEnabled;
    }

    private LogContext getContext() {
        return contextRef.get();
    }

    /**
     * Buffer lines are written whatever minLevel or enabled say; only bufferEnabled suppresses
     * them.
     */
    private void appendLine(String level, String tag, String msg, Throwable e) {
        if (!bufferEnabled) {
            return;
        }

        // Once the text exceeds 16384 characters the oldest 12288 are dropped before appending, so
        // 16500 shrinks to 4212; the cut can land in the middle of a line.
        if (buffer.getBuffer().length() > 16*1024) {
            buffer.getBuffer().delete(0, 12*1024);
        }

        String timestamp = dateFormat.format(new Date());
        // Produces a line such as "w\t[<timestamp> {} Net]\tmsg" with the empty process tag,
        // followed by a newline and a stack trace when formatThrowable returns one.
        bufferWriter.write(String.format(Locale.ENGLISH, "%s\t[%s {%s} %s]\t%s\n", level, timestamp, processTag, tag, msg + formatThrowable(e)));
    }

    public static int v(String tag, String msg) {
        // Returns logcat's byte count when the message was written there, otherwise 0.
        int result = 0;
        if (Logger.minLevel >= Log.VERBOSE && enabled) {
            result = Log.v(tag, msg);
        }
        Logger.getInstance().getContext();
        Logger.getInstance().appendLine("v", tag, msg, null);
        return result;
    }

    public interface LogContext {
    }

    public static int v(String tag, String msg, Throwable e) {
        int result = 0;
        if (Logger.minLevel >= Log.VERBOSE && enabled) {
            result = Log.v(tag, msg, e);
        }
        Logger.getInstance().getContext();
        Logger.getInstance().appendLine("v", tag, msg, e);
        return result;
    }

    public static int debug(String tag, String msg) {
        int result = 0;
        if (Logger.minLevel >= Log.DEBUG && enabled) {
            result = Log.d(tag, msg);
        }
        Logger.getInstance().getContext();
        Logger.getInstance().appendLine("d", tag, msg, null);
        return result;
    }

    public static int info(String tag, String msg) {
        int result = 0;
        if (Logger.minLevel >= Log.INFO && enabled) {
            result = Log.i(tag, msg);
        }
        Logger.getInstance().getContext();
        Logger.getInstance().appendLine("i", tag, msg, null);
        return result;
    }

    public static int info(String tag, String msg, Throwable e) {
        int result = 0;
        if (Logger.minLevel >= Log.INFO && enabled) {
            result = Log.i(tag, msg, e);
        }
        Logger.getInstance().getContext();
        Logger.getInstance().appendLine("i", tag, msg, e);
        return result;
    }

    public static int warn(String tag, String msg) {
        int result = 0;
        if (Logger.minLevel >= Log.WARN && enabled) {
            result = Log.w(tag, msg);
        }
        Logger.getInstance().getContext();
        Logger.getInstance().appendLine("w", tag, msg, null);
        return result;
    }

    public static int error(String tag, String msg) {
        int result = 0;
        if (Logger.minLevel >= Log.ERROR && enabled) {
            result = Log.e(tag, msg);
        }
        Logger.getInstance().getContext();
        Logger.getInstance().appendLine("e", tag, msg, null);
        return result;
    }

    public static int error(String tag, String msg, Throwable e) {
        int result = 0;
        if (Logger.minLevel >= Log.ERROR && enabled) {
            result = Log.e(tag, msg, e);
        }
        Logger.getInstance().getContext();
        Logger.getInstance().appendLine("e", tag, msg, e);
        return result;
    }

    /**
     * Walks the whole cause chain first, and an UnknownHostException anywhere in it yields an
     * empty string, so the buffer gets only the message. Otherwise it returns a newline followed
     * by the full stack trace of the outer throwable.
     */
    private static String formatThrowable(Throwable e) {
        if (e != null) {
            Throwable cursor = e;
            while (cursor != null) {
                if (cursor instanceof UnknownHostException) {
                    return "";
                }
                cursor = cursor.getCause();
            }
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            printWriter.write("\n");
            e.printStackTrace(printWriter);
            return stringWriter.toString();
        } else {
            return "";
        }
    }
}

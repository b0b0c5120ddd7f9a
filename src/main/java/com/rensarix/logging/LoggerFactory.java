/*
 * A static entry point that hands out loggers from one registered LogProvider and pushes the
 * factory's stored level into that provider on every getLogger call.
 */
package com.rensarix.logging;

public class LoggerFactory {
    private static int logLevel = 0;
    private static LogProvider provider = null;

    /**
     * AndroidLogProvider passes a message when its level is at most the threshold, so INFO passes
     * at every threshold from 0 up.
     */
    public static final int INFO = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int DEBUG = 3;
    public static final int VERBOSE = 4;
    /**
     * Only stored here; loggers see the new level after the next getLogger call pushes it to the
     * provider.
     */
    public static void setLogLevel(int _logLevel) {
        LoggerFactory.logLevel = _logLevel;
    }

    public static void setProvider(LogProvider provider) {
        LoggerFactory.provider = provider;
    }

    public static Logger getLogger(String className) {
        // setProvider must come first. Without it, the call below throws NullPointerException, and
        // any class whose static logger field runs this fails to initialize.
        assert(provider != null);
        provider.setLogLevel(logLevel);
        return provider.getLogger(className);
    }

    public interface LogProvider {
        void setLogLevel(int logLevel);
        Logger getLogger(String className);

    }

    public interface Logger {
        void info(String message);

        void error(String message);
        void error(String message, Throwable throwable);

        void warn(String message);

        void debug(String message);
        void debug(String message, Throwable throwable);

        void verbose(String message);
    }
}

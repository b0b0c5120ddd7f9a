/*
 * Supplies loggers whose level filter is shared through their provider. setLogLevel stores one
 * threshold on the provider, and getLogger wraps a class name in an inner AndroidLogger that reads
 * that threshold from its enclosing provider on every call. The info, error, warn, debug and
 * verbose methods all pass a fixed level constant and an optional throwable to one private log
 * method, so filtering happens in one place.
 */
package com.rensarix.android.logging;

import com.rensarix.logging.LoggerFactory;
import com.rensarix.logging.LoggerFactory.LogProvider;
import com.rensarix.logging.LoggerFactory.Logger;

public class AndroidLogProvider implements LogProvider {
    /**
     * Threshold checked on each log call; at 0 only LoggerFactory.INFO (0) passes until
     * setLogLevel raises it.
     */
    private int logLevel = 0;
    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public Logger getLogger(String className) {
        return new AndroidLogger(className);
    }


    /**
     * A non-static inner class, so each logger is tied to the provider that created it and sees
     * later setLogLevel changes.
     */
    public class AndroidLogger implements Logger {
        /**
         * Kept so that log reads provider.logLevel live, not a copy taken at construction.
         */
        private AndroidLogProvider provider = AndroidLogProvider.this;
        private String name = "n/a";

        public AndroidLogger(String name) {
            this.name = name;
        }

        private void log(int testLogLevel, String message, Throwable throwable){
            // Higher numbers are lower priority. With logLevel 2, INFO (0), ERROR (1) and WARNING
            // (2) pass, while DEBUG (3) and VERBOSE (4) return here.
            if( testLogLevel > provider.logLevel ){
                // Low priority, abort.
                return;
            }

            // A level that is not one of the five LoggerFactory constants falls to default and
            // produces nothing.
            switch (testLogLevel) {
                case LoggerFactory.INFO:
                    if(throwable==null) {
                    } else {
                    }
                    break;
                case LoggerFactory.DEBUG:
                    if(throwable==null) {
                    } else {
                    }
                    break;
                case LoggerFactory.WARNING:
                    if(throwable==null) {
                    } else {
                    }
                    break;
                case LoggerFactory.ERROR:
                    if(throwable==null) {
                    } else {
                    }
                    break;
                case LoggerFactory.VERBOSE:
                    if(throwable==null) {
                    } else {
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void info(String message) {
            this.log(LoggerFactory.INFO,message,null);
        }

        /**
         * The Throwable overloads of info, warn and verbose go beyond what the Logger interface
         * declares, so callers can only reach them through an AndroidLogger reference.
         */
        public void info(String s, Throwable throwable) {
            this.log(LoggerFactory.INFO,s, throwable);
        }

        @Override
        public void error(String message) {
            this.log(LoggerFactory.ERROR,message,null);
        }

        @Override
        public void error(String message, Throwable error) {
            this.log(LoggerFactory.ERROR,message,error);

        }

        @Override
        public void warn(String message) {
            this.log(LoggerFactory.WARNING,message,null);
        }

        public void warn(String s, Throwable throwable) {
            this.log(LoggerFactory.WARNING,s,throwable);
        }

        @Override
        public void debug(String message) {
            this.log(LoggerFactory.DEBUG, message, null);
        }

        @Override
        public void debug(String message, Throwable throwable) {
            this.log(LoggerFactory.DEBUG,message,throwable);
        }

        @Override
        public void verbose(String message) {
            this.log(LoggerFactory.VERBOSE,message,null);
        }

        public void verbose(String s, Throwable throwable) {
            this.log(LoggerFactory.VERBOSE,s,throwable);
        }
    }
}

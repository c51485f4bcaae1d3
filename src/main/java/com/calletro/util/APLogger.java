/*
 * Static logging facade that forwards every call to one swappable IAPLogger, which by default is
 * AndroidLogger writing to the platform log. The field is volatile, so a logger set on one thread
 * is seen by calls on others, and setLogger refuses null and reports the attempt through the
 * current logger. AndroidLogger drops the params map of its map-taking overloads and delegates to
 * the plain method of the same level.
 */
package com.calletro.util;

import android.util.Log;

import androidx.annotation.NonNull;

import com.calletro.util.logging.IAPLogger;

import java.util.Map;

public class APLogger {

    /**
     * Volatile so that a replacement from setLogger is visible to all threads without locking;
     * never null, because it starts non-null and setLogger assigns only non-null values.
     */
    private static volatile IAPLogger logger = new AndroidLogger();

    public static void debug(@NonNull String tag, @NonNull String message) {
        getLogger().debug(tag, message);
    }

    public static IAPLogger getLogger() {
        return logger;
    }

    public static void error(@NonNull String tag, @NonNull String message) {
        getLogger().error(tag, message);
    }

    public static void info(@NonNull String tag, @NonNull String message) {
        getLogger().info(tag, message);
    }

    public static void verbose(@NonNull String tag, @NonNull String message) {
        getLogger().verbose(tag, message);
    }

    public static void warn(@NonNull String tag, @NonNull String message) {
        getLogger().warn(tag, message);
    }

    /**
     * A null argument leaves the current logger in place and logs an error through it.
     */
    public static void setLogger(IAPLogger nLogger) {
        if (nLogger == null) {
            APLogger.error(APLogger.class.getSimpleName(), "Trying to set null logger implementation");
        } else {
            logger = nLogger;
        }
    }

    /**
     * Exception overload kept beside the Throwable one; both hand the exception to the logger's
     * three-argument error.
     */
    public static void error(@NonNull String tag, @NonNull String message, Exception e) {
        getLogger().error(tag, message, e);
    }

    public static void error(@NonNull String tag, @NonNull String message, Throwable e) {
        getLogger().error(tag, message, e);
    }

    /**
     * Default implementation mapping each level to the matching android.util.Log call.
     */
    public static class AndroidLogger implements IAPLogger {

        @Override
        public void debug(@NonNull String tag, @NonNull String message) {
            Log.d(tag, message);
        }

        @Override
        public void error(@NonNull String tag, @NonNull String message) {
            Log.e(tag, message);
        }

        @Override
        public void info(@NonNull String tag, @NonNull String message) {
            Log.i(tag, message);
        }

        @Override
        public void verbose(@NonNull String tag, @NonNull String message) {
            Log.v(tag, message);
        }

        @Override
        public void warn(@NonNull String tag, @NonNull String message) {
            Log.w(tag, message);
        }


        /**
         * Ignores params and forwards to the plain method, so structured fields are lost with this
         * logger.
         */
        @Override
        public void debug(@NonNull String tag, @NonNull String message,@NonNull Map<String, Object> params) {
             debug(tag, message);
        }

        @Override
        public void error(@NonNull String tag, @NonNull String message, @NonNull Throwable e) {
            Log.e(tag,  message, e);
        }

        @Override
        public void info(@NonNull String tag, @NonNull String message,  @NonNull Map<String, Object> params) {
            info(tag, message);
        }

        @Override
        public void verbose(@NonNull String tag, @NonNull String message, @NonNull Map<String, Object> params) {
            verbose(tag, message);
        }

        @Override
        public void warn(@NonNull String tag, @NonNull String message, @NonNull Map<String, Object> params) {
            warn(tag, message);
        }

        @Override
        public void error(@NonNull String tag, @NonNull String message, @NonNull Map<String, Object> params) {
            error(tag, message);
        }

        /**
         * Keeps the throwable but drops params, so Log.e still prints the stack trace.
         */
        @Override
        public void error(@NonNull String tag, @NonNull String message, @NonNull Throwable e, @NonNull Map<String, Object> params) {
            error(tag, message, e);
        }
    }

}

package com.calletro.util.exception;

import android.util.Log;

/**
 * Generic APException for all exceptions.
 */
public class APException extends Exception {
    /**
     * Shared by every instance and reassigned on each construction, so it holds the simple class
     * name of the most recently built exception.
     */
    public static String TAG;

    public Throwable rootCause;

    /** exception type. */
    public String type;

    /**
     * APException constructor taking throwable and text values.
     * 
     * @param rootCause
     *          - the exception
     */
    public APException(Throwable rootCause) {
        // The cause is kept both as the standard Throwable cause and in rootCause; getRootCause
        // reads the field.
        super(rootCause);
        this.rootCause = rootCause;
        TAG = getClass().getSimpleName();
        // A null cause leaves type null and logs the literal text "Exception null".
        if (rootCause != null) {
            type = rootCause.getClass().getSimpleName();
            Log.e(TAG, "Exception " + rootCause.getClass().getSimpleName() + " " + rootCause.getMessage());
        } else {
            Log.e(TAG, "Exception " + null);
        }
    }

    /**
     * Gets the RootCause throwable.
     * 
     * @return Throwable
     */
    public Throwable getRootCause() {
        return rootCause;
    }

    /**
     * Connection exceptions that occur while interacting with server.
     */
    public static class APConnectionException extends APException {
        /**
         * Fixed value that callers can compare against getStatusCode; nothing in this class
         * assigns it.
         */
        public static final int TIMEOUT_CODE = 999;
        /**
         * -1 means no status code was supplied, as with the one-argument constructor.
         */
        public int statusCode = -1;

        public APConnectionException(Throwable e) {
            super(e);
        }

        /** Connection exception carrying the status code returned by the server. */
        public APConnectionException(Throwable throwable, int statusCode) {
            super(throwable);
            this.statusCode = statusCode;
        }

        public APConnectionException(int statusCode) {
            // The message embeds the code, e.g. 404 gives "returned status code 404".
            super(new Exception("returned status code "+statusCode));
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * Json Exception class.
     */
    public static class APJsonParseException extends APException {
        public APJsonParseException(Throwable e) {
            super(e);
        }
    }

    /**
     * Twitter exception class.
     */
    public static class APTwitterException extends APException {
        public APTwitterException(Throwable e) {
            super(e);
        }
    }
}

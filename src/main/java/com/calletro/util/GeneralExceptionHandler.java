/*
 * Passes any exception it is given to APLogger as an error, tagged GeneralExceptionHandler and
 * naming the context's package.
 */
package com.calletro.util;

import android.content.Context;

/**
 * Where failures that the caller does not report itself are logged.
 */
public class GeneralExceptionHandler {
    public static void handleException(Context context, Exception e) {
        APLogger.error("GeneralExceptionHandler", "Unhandled exception in " + context.getPackageName(), e);
    }
}

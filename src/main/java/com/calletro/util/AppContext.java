/*
 * A single static Context for the whole process: set stores it, a later set replaces it, and get
 * returns whichever was stored last.
 */
package com.calletro.util;

import android.content.Context;

/**
 * The application context for code that has none at hand; SDKInitializer sets it at start, and
 * get() returns null until then.
 */
public class AppContext {
    private static Context context;

    public static Context get() {
        return context;
    }

    public static void set(Context context) {
        AppContext.context = context;
    }
}

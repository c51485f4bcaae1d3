/*
 * Declares the sink that APLogger writes to. Each of the five levels has a plain form and a form
 * that takes a params map, and error also has a Throwable form and a form with both a Throwable
 * and params. Every argument in every overload is @NonNull, so a caller that has no params passes
 * an empty map, not null.
 */
package com.calletro.util.logging;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Where APLogger writes; the map forms carry structured params for loggers that keep them.
 */
public interface IAPLogger {
    void debug(@NonNull String tag, @NonNull String message);

    void error(@NonNull String tag, @NonNull String message);

    void info(@NonNull String tag, @NonNull String message);

    void verbose(@NonNull String tag, @NonNull String message);

    void warn(@NonNull String tag, @NonNull String message);

    void debug(@NonNull String tag, @NonNull String message, @NonNull Map<String, Object> params);

    void error(@NonNull String tag, @NonNull String message, @NonNull Throwable e);

    void info(@NonNull String tag, @NonNull String message, @NonNull Map<String, Object> params);

    void verbose(@NonNull String tag, @NonNull String message, @NonNull Map<String, Object> params);

    void warn(@NonNull String tag, @NonNull String message, @NonNull Map<String, Object> params);

    void error(@NonNull String tag, @NonNull String message, @NonNull Map<String, Object> params);

    void error(@NonNull String tag, @NonNull String message, @NonNull Throwable e, @NonNull Map<String, Object> params);
}

/*
 * One task reports its start, then either a typed result or the exception that ended it.
 */
package com.calletro.util.asynctask;

/**
 * Callbacks of a background task: started, its result, or its failure.
 */
public interface AsyncTaskListener<T> {
    void onTaskStart();

    void onTaskComplete(T result);

    void handleException(Exception e);
}

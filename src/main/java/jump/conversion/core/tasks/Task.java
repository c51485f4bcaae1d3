/*
 * Controlled only through start and stop; neither returns a result.
 */
package jump.conversion.core.tasks;

/**
 * A repeating background task.
 */
public interface Task {
    void start();

    void stop();
}

/*
 * timeout is true when waiting ran out, rather than experiments arriving.
 */
package jump.conversion;

/**
 * Told once the experiments are available, or that waiting for them timed out.
 */
public interface ExperimentListener {
    void onResponse(boolean timeout);
}

/*
 * The callbacks carry no data, only whether the retried call succeeded.
 */
package jump.conversion.network.interfaces;

/**
 * The outcome of a retried call.
 */
public interface PendingCallInterface {
    void onResponse();

    void onFailure();
}

/*
 * Success arrives through onComplete, and a failure, with its cause, through onError.
 */
package callback

/** Told when a chain of start-up hooks or consent notices has run, or stopped at an error. */
interface HookCallback {
    fun onComplete()

    fun onError(error: Throwable)
}

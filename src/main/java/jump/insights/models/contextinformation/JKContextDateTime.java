/*
 * Reads the clock once, when the object is built, so it must be created at the moment of the
 * event, not when the event is sent.
 */
package jump.insights.models.contextinformation;

/**
 * Context holding the device time when the event happened, in milliseconds.
 */
public class JKContextDateTime {

    // Properties

    private long dateTime;

    // Public Constructors

    public JKContextDateTime() {
        this.dateTime = System.currentTimeMillis();
    }

    // Public Methods

    public long getDateTime() {
        return dateTime;
    }
}

/*
 * Player context that adds a bit rate to JKPlayerEventContext, wrapped in ContextData and handed
 * to the base as context data. JKEvent's exact-class check accepts it only for the bitrate started
 * and changed events.
 */
package jump.insights.models.contextinformation;

import com.google.gson.annotations.Expose;

public class JKPlayerContextBitRate extends JKPlayerEventContext {

    // Public Constructors

    public JKPlayerContextBitRate(Type type, JKContextContent content, long playbackTime, long currentTime, String playerUID, String playerUserAgent, double bitRate) {
        super(type, content, playbackTime, currentTime, playerUID, playerUserAgent);
        this.setContextData(new ContextData(bitRate));
    }

    private class ContextData {
        @Expose
        double bitRate;

        public ContextData(double bitRate) {
            this.bitRate = bitRate;
        }
    }
}

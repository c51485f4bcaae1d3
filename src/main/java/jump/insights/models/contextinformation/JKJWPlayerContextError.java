/*
 * Player error context that adds a message to JKPlayerEventContext, wrapped in ErrorData and
 * handed to the base as context data. JKEvent's exact-class check accepts it for PLAYBACK_JW_ERROR
 * only.
 */
package jump.insights.models.contextinformation;

import com.google.gson.annotations.Expose;

public class JKJWPlayerContextError extends JKPlayerEventContext {

    public JKJWPlayerContextError(Type type, JKContextContent content, long playbackTime, long currentTime, String playerUID, String playerUserAgent, String message) {
        super(type, content, playbackTime, currentTime, playerUID, playerUserAgent);
        this.setContextData(new ErrorData(message));
    }

    private class ErrorData {
        @Expose
        String message;

        public ErrorData(String message) {
            this.message = message;
        }
    }
}

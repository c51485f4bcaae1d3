/*
 * Wraps a player event context whose extra payload is one long time interval: the constructor
 * passes the common fields to the parent, then stores the interval as context data.
 */
package jump.insights.models.contextinformation;

import com.google.gson.annotations.Expose;

public class JKPlayerContextTimeInterval extends JKPlayerEventContext {

	public JKPlayerContextTimeInterval(JKPlayerEventContext.Type type, JKContextContent content, long playerTime, long totalTime, String contentID,
			String sessionID, long time) {

		super(type, content, playerTime, totalTime, contentID, sessionID);
		this.setContextData(new ContextData(time));
	}

	private class ContextData {
		@Expose
		long timeInterval;

		public ContextData(long time) {
			super();
			this.timeInterval = time;
		}
	}
}

/*
 * Same as the time-interval context, but the payload is an int shift: the parent receives the
 * shared player fields and the shift is stored afterwards as context data.
 */
package jump.insights.models.contextinformation;

import com.google.gson.annotations.Expose;

public class JKPlayerContextTimeshift extends JKPlayerEventContext {

	public JKPlayerContextTimeshift(JKPlayerEventContext.Type type, JKContextContent content, long playerTime, long totalTime, String contentID,
			String sessionID, int shift) {

		super(type, content, playerTime, totalTime, contentID, sessionID);
		this.setContextData(new ContextData(shift));
	}

	private class ContextData {
		@Expose
		int timeshift;

		public ContextData(int shift) {
			super();
			this.timeshift = shift;
		}
	}
}

/*
 * Base for a queued network call that carries a tag, string parameters, a single flag, an integer
 * priority and a mutable status starting at 0. Subclasses override execute to do the actual work
 * and report the outcome through the callback.
 */
package jump.conversion.network.models;

import java.io.Serializable;
import java.util.HashMap;

import jump.conversion.network.interfaces.PendingCallInterface;

public abstract class PendingCall implements Serializable, Comparable {

    boolean single;
    int priority;
    int status = 0;
    protected String tag = "";

    protected HashMap<String, String> parameters;

    public PendingCall(String tag, HashMap<String, String> parameters, boolean single, int priority) {
        this.tag = tag;
        this.parameters = parameters;
        this.single = single;
        this.priority = priority;
    }

    /**
     * Orders by ascending priority: priority 1 against priority 3 gives 1 - 3 = -2, so the first
     * sorts ahead. Passing anything that is not a PendingCall throws ClassCastException.
     */
    public int compareTo(Object object) {
        return this.getPriority() - ((PendingCall) object).getPriority();
    }

    /**
     * Empty here, so a subclass that does not override it never invokes the callback.
     */
    public void execute(PendingCallInterface callback) {
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }

    public int getPriority() {
        return priority;
    }

    public int getStatus() {
        return status;
    }

    public String getTag() {
        return tag;
    }

    public boolean isSingle() {
        return single;
    }

    public void setParameters(HashMap<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}

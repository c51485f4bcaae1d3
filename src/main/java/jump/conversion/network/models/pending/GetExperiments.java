/*
 * A pending call tagged GETEXPERIMENTS, marked single, with priority 1 and no parameters, that
 * asks the shared rest manager for experiments and relays the outcome to its caller.
 */
package jump.conversion.network.models.pending;

import java.util.HashMap;

import jump.conversion.core.JumpConversionPrivate;
import jump.conversion.network.interfaces.PendingCallInterface;
import jump.conversion.network.models.PendingCall;

public class GetExperiments extends PendingCall {

    public static final String CALLTAG = "GETEXPERIMENTS";

    public GetExperiments() {
        super(CALLTAG, new HashMap<String, String>(), true, 1);
    }

    @Override
    public void execute(final PendingCallInterface callback) {
        // The inner callback checks for null, so execute(null) still fetches and simply reports
        // nothing. Only success or failure is forwarded; no response data passes through.
        JumpConversionPrivate.getInstance().getRestManager().getExperiments(new PendingCallInterface() {
            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse() {
                if (callback != null) {
                    callback.onResponse();
                }
            }
        });
    }

}

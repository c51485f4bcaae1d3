/*
 * Offers static entry points that forward each call to the JumpConversionPrivate and
 * JumpInsightsPrivate singletons. start() finds the running Application through reflection and
 * initialises the database manager, then the conversion part, then the insights part, giving the
 * last two the client key. The nested insights class sets user, content and application metadata
 * and tracks events. The nested conversion class turns goal tracking on or off and registers
 * experiment listeners. getInstallationId() derives its value from the context held by the
 * conversion singleton.
 */
package jump;

import java.util.List;
import java.util.UUID;

import jump.bdd.JumpKitDatabaseManager;
import jump.conversion.ExperimentListener;
import jump.conversion.core.JumpConversionPrivate;
import jump.conversion.utilities.Utilities;
import jump.insights.core.JumpInsightsPrivate;
import jump.insights.models.api.InsightsEvent;
import jump.insights.models.api.JKEvent;
import jump.insights.models.api.JKInfo;
import jump.insights.models.contextinformation.JKApplicationMetadata;
import jump.insights.models.contextinformation.JKDeviceInfo;
import jump.insights.models.contextinformation.JKPlayerEventContext;
import jump.insights.models.contextinformation.JKUserInfo;
import jump.insights.models.track.events.JKPlayerEventType;

/**
 * Entry point of JumpKit framework
 */

public class JumpKit {

    /**
     * @return String InstalationID.
     */
    public static String getInstallationId() {
        // Reads the context stored in the conversion singleton and derives the ID from it with
        // Utilities.getDeviceID.
        return Utilities.getDeviceID(JumpConversionPrivate.getInstance().getContext());
    }

    /**
     * Active debugMode in logs.
     */
    public static void setDebugMode(boolean enabled) {
        JumpConversionPrivate.getInstance().setDebugMode(enabled);
    }

    /**
     * Enable a session in JumpConsole.
     */
    public static void setLiveConsole(boolean enabled) {
        JumpConversionPrivate.getInstance().setLiveConsole(enabled);
    }

    /**
     * Starts JumpKit
     */
    static public void start(String clientKey) {
        // The Application is looked up once per step, three times in all, and the conversion and
        // insights parts receive the same client key.
        try {
            JumpKitDatabaseManager.getInstance(JumpKitPrivate.getApplicationUsingReflection());
            JumpConversionPrivate.getInstance().init(JumpKitPrivate.getApplicationUsingReflection(), clientKey);
            JumpInsightsPrivate.getInstance().init(JumpKitPrivate.getApplicationUsingReflection(), clientKey);
        } catch (Exception e) {
            // Any failure, including the reflective lookup, is only printed. start() still returns
            // normally, and the steps after the one that threw are skipped.
            e.printStackTrace();
        }
    }

    static public class insights {
        /**
         * Get UserInfo.
         *
         * @return UserInfo.
         */
        static public JKUserInfo getUserInfo() {
            return JumpInsightsPrivate.getInstance().getUserInfo();
        }

        /**
         * Clears the current content info.
         */
        static public void releaseContentInfo() {
            JumpInsightsPrivate.getInstance().setContentInfo(null);
        }

        /**
         * Send tracked events.
         */
        static public void sendTrackedEvents(List<InsightsEvent> insightsBulkEventList) {
            // Hands the whole list directly to the REST manager obtained from the insights
            // singleton.
            JumpInsightsPrivate.getInstance().getRestManager().sendTrackedEvents(insightsBulkEventList);
        }

        /**
         * Set metadata.
         */
        static public void setApplicationMetadata(JKApplicationMetadata appMetadata) {
            JumpInsightsPrivate.getInstance().setApplicationMetadata(appMetadata);
        }

        /**
         * Set information about current UserInfo {@link JKUserInfo}.
         * A null value sets an anonymous user.
         */
        static public void setUserInfo(JKUserInfo userInfo) {
            if (userInfo == null) {
                userInfo = JKUserInfo.anonymousInstance();
            }
            JumpInsightsPrivate.getInstance().setUserInfo(userInfo);
        }

        /**
         * Track a custom event.
         */
        static public void track(JKEvent event) {
            JumpInsightsPrivate.getInstance().track(event);
        }


        /**
         * Mutates the caller's context: each call stamps a new random UUID as the playback session
         * and sets the player type to UNKNOWN, then wraps the context in a PLAYBACK_STARTED event.
         * A null context throws NullPointerException on this line.
         */
        static public void trackContentToChromecast(JKPlayerEventContext context) {
            context.setPlaybackSession(UUID.randomUUID().toString());
            context.setPlayerType(JKPlayerEventContext.Type.UNKNOWN.getCode());
            JKEvent jkEvent = JKEvent.newInstance(JKPlayerEventType.PLAYBACK_STARTED,context);

            // The device details are fixed values rather than read from the device, describing a
            // 1920 by 1080 sender with an STB form factor; the screen sizes are passed as strings.
            JKDeviceInfo deviceInfo = new JKDeviceInfo();
            deviceInfo.setDeviceUDID("udid");
            deviceInfo.setDevicePlatform("chromecast");
            deviceInfo.setModel("sender");
            deviceInfo.setDeviceFormFactor("STB");
            deviceInfo.setScreenWidth("1920");
            deviceInfo.setScreenHeight("1080");


            JKInfo info = new JKInfo("chromecast");
            JumpInsightsPrivate.getInstance().trackForChromecast(jkEvent,deviceInfo,info);
        }
    }

    static public class conversion {
        /**
         * Enables or disables conversion tracking.
         */
        static public void activate(boolean enable) {
            JumpConversionPrivate.getInstance().setConversionActivate(enable);
        }

        /**
         * Tracks a conversion goal if conversion is active.
         */
        static public void trackGoal(String identifierGoal) {
            // When conversion is inactive, the goal is dropped silently and nothing is kept for
            // later. The second argument passed to trackGoal is always null here.
            if (JumpConversionPrivate.getInstance().getConversionActivate()){
                JumpConversionPrivate.getInstance().trackGoal(identifierGoal, null);
            }
        }

        static public void waitForExperimentsToBecomeAvailable(ExperimentListener listener) {
            JumpConversionPrivate.getInstance().setExperimentListener(listener);
        }

        /**
         * Same as the overload above, except that the timeout is passed through to
         * setExperimentListener unchanged.
         */
        static public void waitForExperimentsToBecomeAvailable(ExperimentListener listener, long timeout) {
            JumpConversionPrivate.getInstance().setExperimentListener(listener, timeout);
        }
    }

}

/*
 * Acts as the process-wide insights singleton. init hooks it into activity and process lifecycle
 * callbacks, builds the RestManager that holds the app key and device id, emits a STARTED event
 * and starts the background InsightsSyncTask. The lifecycle callbacks pass BACKGROUND, FOREGROUND
 * and TERMINATED events to JumpKit.insights.track. Each event given to track is paired with
 * InsightsMetadata built from the app key, fresh device info, and the user and application
 * metadata last set. It is then handed to EventsService, the same store InsightsSyncTask reads
 * batches from. Tracking before init only logs a warning, so init must run first.
 */
package jump.insights.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import jump.JumpKit;
import jump.bdd.EventsService;
import jump.conversion.network.PendingCallsManager;
import jump.conversion.utilities.Utilities;
import jump.insights.core.tasks.InsightsSyncTask;
import jump.insights.integrations.Comcasts;
import jump.insights.models.api.InsightsMetadata;
import jump.insights.models.api.JKEvent;
import jump.insights.models.api.JKInfo;
import jump.insights.models.contextinformation.JKApplicationMetadata;
import jump.insights.models.contextinformation.JKContextContent;
import jump.insights.models.contextinformation.JKContextDateTime;
import jump.insights.models.contextinformation.JKDeviceInfo;
import jump.insights.models.contextinformation.JKUserInfo;
import jump.insights.models.track.events.JKApplicationEventType;
import jump.insights.models.track.events.JKEventSpecification;
import jump.network.RestManager;
import jump.utilities.Logger;

public class JumpInsightsPrivate  implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    public static String TAG = "JumpInsights";
    // Singleton
    private static JumpInsightsPrivate instance;

    // Context
    private static Application app;

    /**
     * Created in init; track and trackForChromecast treat a null RestManager, or one without an
     * app key, as not initialized.
     */
    private RestManager restManager;

    private PendingCallsManager pendingCallsManager;

    //Context information.
    public JKContextContent contentInfo;
    /**
     * Starts as the anonymous user, so events tracked before setUserInfo still carry user info.
     */
    private JKUserInfo userInfo = JKUserInfo.anonymousInstance();

    /**
     * Stays null until setApplicationMetadata is called, so earlier events are built with no
     * application metadata.
     */
    private JKApplicationMetadata appMetadata;

    private InsightsSyncTask insightsSyncTask;

    private JumpInsightsPrivate(){ }

    /**
     * Lazily creates the instance; synchronized so two threads making the first call cannot each
     * build one.
     */
    public synchronized static JumpInsightsPrivate getInstance() {
        if (instance == null) instance = new JumpInsightsPrivate();

        return instance;
    }

    public RestManager getRestManager() {
        return this.restManager;
    }

    public JKUserInfo getUserInfo() {
        return userInfo;
    }


    // 1. Initialize the library.
    public void init(final Application context, final String appKey) {
        Logger.log(Logger.Section.INSIGHTS, "Init Insights", Logger.LogType.DEBUG);
        // Kept in a static field because track later reads it for the device info context and the
        // EventsService lookup.
        app = context;

        // 2. init app lifecyle management
        ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
        // Activity callbacks are registered alongside the process observer only to catch the
        // task-root activity finishing, which the process lifecycle does not report.
        app.registerActivityLifecycleCallbacks(instance);

        this.restManager = new RestManager(context);
        this.restManager.setAppKey(appKey);
        this.pendingCallsManager = new PendingCallsManager();

        // The device id is set only when the device is already registered; otherwise it is left
        // unset here.
        if (Utilities.deviceIsRegistered(context)) {
            this.restManager.setDeviceId(Utilities.getDeviceID(context));
        }

        // 3. Send Starting event.
        final JKEvent startingEvent = new JKEvent();
        startingEvent.setEvent(JKApplicationEventType.STARTED);
        // Placed after the RestManager setup, because track in this class rejects events until
        // restManager holds an app key.
        JumpKit.insights.track(startingEvent);

        insightsSyncTask = new InsightsSyncTask(context);
        // Started last; its first sync runs right away on its own thread and then repeats every 5
        // seconds.
        insightsSyncTask.start();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only a finishing task-root activity counts as the app ending; pausing or finishing any
        // other activity sends nothing.
        if (activity.isFinishing() && activity.isTaskRoot()) onStopped();
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    /**
     * ProcessLifecycleOwner dispatches ON_PAUSE and ON_RESUME for the app as a whole, so moving
     * between the app's own activities does not emit BACKGROUND and FOREGROUND pairs.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause() {
        JumpKit.insights.track(JKEvent.newInstance(JKApplicationEventType.BACKGROUND, new  JKContextDateTime()));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume() {
        JumpKit.insights.track(JKEvent.newInstance(JKApplicationEventType.FOREGROUND, new  JKContextDateTime()));
    }


    /**
     * Called when the root activity finishes, since the process lifecycle never dispatches
     * ON_DESTROY.
     */
    void onStopped() {
        JumpKit.insights.track(JKEvent.newInstance(JKApplicationEventType.TERMINATED, new  JKContextDateTime()));
    }

    public void setApplicationMetadata(JKApplicationMetadata applicationMetadata) {
        Logger.log(Logger.Section.INSIGHTS, "Setting application metadata", Logger.LogType.DEBUG);
        appMetadata = applicationMetadata;
    }

    /**
     * Sets the SMIL information
     *
     * @param smilInfo - the SMIL information to parse
     */
    public void setComcastSmilInfo(@NonNull final String smilInfo) {
        // Comcasts applies whatever user and content info it finds itself; nothing is returned
        // here.
        Comcasts.parseSmillInfo(smilInfo);
    }

    public void setContentInfo(final JKContextContent contentInfo) {
        this.contentInfo = contentInfo;
    }

    public void setUserInfo(final JKUserInfo userInfo) {
        Logger.log(Logger.Section.INSIGHTS, "Setting user info", Logger.LogType.DEBUG);
        this.userInfo = userInfo;
    }

    public void track(final JKEvent jkEvent) {
        // Requires init. Without a RestManager holding an app key, the event is dropped after a
        // public log line.
        if (restManager != null && restManager.getAppKey() != null) {

            // Prepares the metadata
            final InsightsMetadata metadata =
                    new InsightsMetadata(
                            restManager.getAppKey(),
                            Utilities.getDeviceInfoForEvent(app.getBaseContext()),
                            userInfo,
                            JKEventSpecification.Utils.fromCode(jkEvent.getEvent()),
                            appMetadata
                    );

            // Device info is read again for each event from the app context, while userInfo and
            // appMetadata are whatever was last set.
            EventsService.get(app).insert(jkEvent, metadata);
        } else {
            Logger.log(Logger.Section.INSIGHTS, "The SDK did not initialize correctly", Logger.LogType.PUBLIC);
        }
    }

    /**
     * Variant for Chromecast events. The caller supplies the device info and JKInfo, and unlike
     * track no application metadata is attached.
     */
    public void trackForChromecast(final JKEvent jkEvent, final JKDeviceInfo deviceInfo, final JKInfo jdk) {
        if (restManager != null && restManager.getAppKey() != null) {

            // Prepares the metadata
            final InsightsMetadata metadata = new InsightsMetadata(
                            restManager.getAppKey(),
                            JKEventSpecification.Utils.fromCode(jkEvent.getEvent()),
                            userInfo, deviceInfo, jdk);

            EventsService.get(app).insert(jkEvent, metadata);
        } else {
            Logger.log(Logger.Section.INSIGHTS, "The SDK did not initialize correctly", Logger.LogType.PUBLIC);
        }
    }

}

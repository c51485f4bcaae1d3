/*
 * Holds the one shared state of the conversion SDK: options set before start-up, the chosen
 * execution mode, the loaded experiment responses, and foreground tracking fed by activity
 * lifecycle callbacks. Callers get the instance through getInstance, may call setDebugMode,
 * setDeviceForm and setLiveConsole while still UNINITIALIZED, then call init, which builds the
 * REST and pending-call managers and picks the release or live-console mode. Goal tracking,
 * variant assignment and variable lookup are handed to the current ExecutionInterface and are
 * gated on the RUNNING state. When experiments arrive, a waiting ExperimentListener is answered on
 * the main thread, either as loaded or as timed out.
 */
package jump.conversion.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import jump.conversion.ExperimentListener;
import jump.conversion.bdd.DatabaseManager;
import jump.conversion.core.execution.ExecutionInterface;
import jump.conversion.core.execution.ExecutionLiveConsole;
import jump.conversion.core.execution.ExecutionNone;
import jump.conversion.core.execution.ExecutionRelease;
import jump.conversion.core.tasks.ExperimentTask;
import jump.conversion.core.tasks.SyncTask;
import jump.conversion.models.api.experiments.Experiment;
import jump.conversion.models.api.experiments.ExperimentResponse;
import jump.conversion.models.core.CoreGoal;
import jump.conversion.models.core.CoreVariable;
import jump.conversion.network.PendingCallsManager;
import jump.conversion.network.RestManager;
import jump.conversion.network.models.PendingCall;
import jump.conversion.network.utilities.NetworkUtilities;
import jump.conversion.network.websocket.WebSocketManager;
import jump.conversion.utilities.Utilities;
import jump.models.api.device.Specs;
import jump.utilities.Logger;

@SuppressWarnings({"unchecked", "WeakerAccess"})
public class JumpConversionPrivate implements Application.ActivityLifecycleCallbacks{

    public static String TAG = "[JumpKit]";

    // Created lazily by getInstance under the class lock; the constructor is private, so this is
    // the only instance.
    private static JumpConversionPrivate instance;

    // init and onActivityResumed after a background spell both set RUNNING; setters compare
    // against UNINITIALIZED to refuse late changes.
    enum State {
        UNINITIALIZED,
        RUNNING,
        BACKGROUND,
    }

    // Moves to LOADED on the first release-mode response, after which a new listener is answered
    // at once with false.
    private enum ExperimentsLoadStatus {
        NOTLOADED,
        LOADED
    }

    private Context context;
    private boolean liveConsole;
    // foreground, paused and check together form a 500 ms debounce: paused flips on every pause,
    // but foreground drops only if no resume comes before the delayed check runs.
    private boolean foreground = false;
    private boolean paused = true;
    // The pause checks run on the main looper, whichever thread first calls getInstance.
    private Handler handler = new Handler(android.os.Looper.getMainLooper());
    // Last delayed runnable posted by onActivityPaused, kept so a resume or a new pause can cancel
    // it.
    private Runnable check;
    private ExperimentListener experimentListener;
    // Handler and thread are built per startExperimentListener call to run the timeout, and are
    // quit and cleared by stopExperimentListener.
    private Handler experimentListenHandler;
    private HandlerThread experimentListenHandlerThread;
    private ExperimentsLoadStatus experimentsLoadStatus;

    private boolean conversionActivated;

    private RestManager restManager;
    private PendingCallsManager pendingCallsManager;
    private SyncTask syncTask;
    private ExperimentTask experimentTask;
    private Application app;

    private State state;
    private ExecutionInterface executionMode;

    private ExperimentResponse currentExperimentResponse;
    private Experiment liveExperimentResponse;

    // Empty response objects make the null checks in getGoal and getDynamicVariable pass until
    // clearExperimentCache sets them to null.
    private JumpConversionPrivate(){
        this.liveConsole = false;
        this.experimentListener = null;
        this.experimentsLoadStatus = ExperimentsLoadStatus.NOTLOADED;
        this.conversionActivated = false;
        this.state = State.UNINITIALIZED;
        this.executionMode = new ExecutionNone();
        currentExperimentResponse = new ExperimentResponse();
        liveExperimentResponse = new Experiment();
    }

    // The first call also creates the main-looper handler field, since field initializers run in
    // the constructor.
    public static synchronized JumpConversionPrivate getInstance(){
        if(instance == null){
            instance = new JumpConversionPrivate();
        }
        return instance;
    }

    // Synchronized on the instance; once state has left UNINITIALIZED the whole body is skipped,
    // so the first call fixes the app key and mode.
    public synchronized void init(Application app, String appKey) {
        if(this.state == State.UNINITIALIZED) {
            Logger.log(Logger.Section.GENERAL, "Welcome Jump Kit SDK V2.6.5", Logger.LogType.PUBLIC);

            // getInstance() is the same object as this here, because instances only come from
            // getInstance.
            getInstance().app = app;
            getInstance().context = app.getApplicationContext();
            // From here on onActivityResumed and onActivityPaused drive foreground tracking.
            getInstance().app.registerActivityLifecycleCallbacks(getInstance());

            this.restManager = new RestManager(context);
            this.pendingCallsManager = new PendingCallsManager();

            this.restManager.setAppKey(appKey);
            // The device id is passed only for an already registered device; otherwise the REST
            // manager holds just the app key.
            if (Utilities.deviceIsRegistered(context)) {
                this.restManager.setDeviceId(Utilities.getDeviceID(context));
            }

            // RUNNING is set before experiments are requested, so setExperimentListener, trackGoal
            // and getDynamicVariable accept calls from this point.
            changeToState(State.RUNNING);

            if (!liveConsole) {
                //Backend conversion mode
                executionMode = new ExecutionRelease();
                Logger.log(Logger.Section.CONVERSION, "JumpConversion Mode Production", Logger.LogType.DEBUG);

                syncTask = new SyncTask(app.getApplicationContext());
                this.syncTask.start();

                // The task is created but not started here; startExperimentTask later stops it,
                // sets its run time and starts it.
                experimentTask = new ExperimentTask(getInstance().context);
                this.restManager.getExperiments();
            } else if(liveConsole){
                //Live console conversion mode
                executionMode = new ExecutionLiveConsole();
                Logger.log(Logger.Section.CONVERSION, "JumpConversion Mode Live Console", Logger.LogType.DEBUG);
                // Live console connects over the WebSocket manager with the app key and the device
                // UUID.
                WebSocketManager.getInstance().enable(this.liveConsole, appKey, Utilities.getUUID(context));
            }else {
                //No conversion mode
                executionMode = new ExecutionNone();
                Logger.log(Logger.Section.CONVERSION, "JumpConversion Mode None", Logger.LogType.DEBUG);
            }

            // Queued pending calls run last, after app key, device id and execution mode are all
            // in place.
            this.pendingCallsManager.executePendingTasks();
        }
    }

    // Only enabling works: false before init leaves the Logger as it is, and any call after init
    // just logs a refusal.
    public synchronized void setDebugMode( boolean activate){
        if(this.state == State.UNINITIALIZED){
            if(activate) {
                Logger.setActivated(activate);
                Logger.log(Logger.Section.CONVERSION, "Debug mode enabled", Logger.LogType.DEBUG);
            }
        } else {
            Logger.log(Logger.Section.CONVERSION, "Cannot change debug mode once JumpConversion has been initialized", Logger.LogType.PUBLIC);
        }
    }

    // Writes the form value into the static Specs.staticFormat, which every Specs user reads, and
    // only while UNINITIALIZED.
    public void setDeviceForm(Specs.Form form){
        if(this.state == State.UNINITIALIZED) {
            Specs.staticFormat = form.getValue();
        } else {
            Logger.log(Logger.Section.CONVERSION, "Cannot change device form once JumpConversion has been initialized", Logger.LogType.PUBLIC);
        }
    }

    // Must precede init, which reads liveConsole once to choose the execution mode.
    public synchronized void setLiveConsole(boolean liveConsole){
        if( this.state == State.UNINITIALIZED) {
            Logger.log(Logger.Section.CONVERSION, "Live console mode enabled", Logger.LogType.DEBUG);
            this.liveConsole = liveConsole;
        } else {
            Logger.log(Logger.Section.CONVERSION, "Cannot change Live console mode once JumpConversion has been initialized", Logger.LogType.PUBLIC);
        }
    }

    // A timeout of 0 answers true at once if experiments have not loaded yet.
    public synchronized void setExperimentListener(ExperimentListener listener) {
        setExperimentListener(listener, 0);
    }

    // Ignored unless RUNNING, so a listener set before init is dropped. Loaded: cancel any timer
    // and answer false. Not loaded and timeout <= 0: answer true. Otherwise start a timer; with
    // 3000 it answers true after 3000 ms unless experiments load first.
    public synchronized void setExperimentListener(ExperimentListener experimentListener, long timeout) {
        if(this.state == State.RUNNING) {
            this.experimentListener = experimentListener;
            if (this.experimentsLoadStatus != ExperimentsLoadStatus.NOTLOADED) {
                stopExperimentListener();
                answerExperimentListener(false);
            } else if (timeout <= 0) {
                answerExperimentListener(true);
            } else {
                startExperimentListener(timeout);
            }
        }
    }

    // The listener field is read when the posted runnable runs and cleared after the call, so when
    // both the timer and a load post, only the first to run reaches onResponse.
    private void answerExperimentListener( final boolean timeout) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (experimentListener != null) {
                    experimentListener.onResponse(timeout);
                    experimentListener = null;
                }
            }
        });
    }

    // The timer thread never calls the listener itself; after timeout ms it only posts the answer
    // to the main thread.
    private synchronized void startExperimentListener(long timeout) {
        experimentListenHandlerThread = new HandlerThread("ExperimentListener");
        experimentListenHandlerThread.start();
        experimentListenHandler = new Handler(experimentListenHandlerThread.getLooper());
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                answerExperimentListener(true);
            }
        };
        experimentListenHandler.postDelayed(mRunnable, timeout);
    }

    // From API 18 quitSafely lets messages already due finish, while quit drops them; removing the
    // handler's callbacks then cancels a pending timeout.
    private synchronized void stopExperimentListener() {
        if (experimentListenHandlerThread != null) {
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                experimentListenHandlerThread.quitSafely();
            } else {
                experimentListenHandlerThread.quit();
            }
            experimentListenHandlerThread = null;
        }
        if (experimentListenHandler != null) {
            experimentListenHandler.removeCallbacksAndMessages(null);
            experimentListenHandler = null;
        }
    }

    // Only assigns the field; no listeners or side effects follow a state change.
    private void changeToState(State newState){
        if(this.state != newState){
            this.state = newState;
        }
    }

    private void stopExecution() {
        executionMode = new ExecutionNone();
    }

    // A store build picks release mode whatever liveConsole says; otherwise live console if that
    // flag is set, else ExecutionNone.
    private void resumeExecution() {
        executionMode = Utilities.isStoreVersion(context)?new ExecutionRelease():liveConsole?new ExecutionLiveConsole():new ExecutionNone();
    }

    // Needs init to have set app, context and restManager; both tasks are rebuilt and experiments
    // fetched again.
    private void restartSyncs() {
        syncTask = new SyncTask(app.getApplicationContext());
        syncTask.start();

        experimentTask = new ExperimentTask(context);
        experimentTask.start();
        restManager.getExperiments();
    }

    // Null checks cover calls made before init or in live console mode, where the tasks are never
    // created.
    private void stopSyncs(){
        if(syncTask != null){
            syncTask.stop();
        }

        if(experimentTask != null){
            experimentTask.stop();
        }

    }

    private void clearMetadata() {
        DatabaseManager.getInstance(context).clearDatabases();
    }

    // After this getGoal returns null and getDynamicVariable falls back to an empty CoreVariable
    // until a new response is set.
    private void clearExperimentCache() {
        currentExperimentResponse = null;
        liveExperimentResponse = null;
        NetworkUtilities.clearCache(context);
    }

    // Skipped when the variant or experiment is missing or the experiment is finished; the state
    // is not checked here.
    public void assignVariant(CoreVariable coreVariable){
        if(coreVariable.getVariant() != null && coreVariable.getExperiment() != null && !coreVariable.getExperiment().getFinished()) {
            executionMode.assignVariant(context, coreVariable);
        }
    }

    // Returns null unless RUNNING with a current response; the lookup itself belongs to the
    // execution mode.
    public CoreGoal getGoal(String goalName, Double value){
        CoreGoal coreGoal = null;
        if(state == State.RUNNING) {
            if (currentExperimentResponse != null) {
                coreGoal = executionMode.getGoal(goalName, value);
            }
        }
        return coreGoal;
    }

    // Either a release or a live response is enough; when both are null or state is not RUNNING, a
    // fresh empty CoreVariable is returned and a public log line written.
    public CoreVariable getDynamicVariable(String defaultName){
        CoreVariable dynamicVariable = new CoreVariable();
        if(state == State.RUNNING && (currentExperimentResponse != null || liveExperimentResponse != null) ) {
            dynamicVariable = this.executionMode.getDynamicVariable(defaultName);
        }else{
            Logger.log(Logger.Section.VARIABLE, "Cannot found variable "+defaultName+" while JumpConversion has not been initialized", Logger.LogType.PUBLIC);
        }
        return dynamicVariable;
    }

    public void addPendingCall(PendingCall call){
        this.pendingCallsManager.addPendingCall(call);
    }

    private void cancelApiCalls() {
        this.restManager.cancelCalls();
        this.pendingCallsManager.clearData();
    }

    // Stores what the execution mode returns, not the argument. Only release mode marks LOADED,
    // and only on the first response, so later responses do not notify again.
    public void setCurrentExperimentResponse(ExperimentResponse experimentsResponse){
        currentExperimentResponse = executionMode.setCurrentExperimentResponse(experimentsResponse);
        if(executionMode instanceof ExecutionRelease ){
            if(this.experimentsLoadStatus == ExperimentsLoadStatus.NOTLOADED) {
                this.experimentsLoadStatus = ExperimentsLoadStatus.LOADED;
                stopExperimentListener();
                answerExperimentListener( false);
            }
        }
        Logger.log(Logger.Section.CONVERSION, "Experiments loaded", Logger.LogType.DEBUG);
    }

    // In live console mode every response answers the listener; answerExperimentListener does
    // nothing when none is set.
    public void setLiveExperimentResponse(Experiment experimentsResponse){
        liveExperimentResponse = executionMode.setLiveExperimentResponse(experimentsResponse);
        if(executionMode instanceof ExecutionLiveConsole){
            stopExperimentListener();
            answerExperimentListener( false);
        }
    }

    public ExperimentResponse getCurrentExperimentResponse() {
        return currentExperimentResponse;
    }

    public Experiment getLiveExperimentResponse() {
        return liveExperimentResponse;
    }

    public Context getContext(){
        return this.context;
    }

    public RestManager getRestManager() {
        return this.restManager;
    }

    public boolean getConversionActivate(){
        return this.conversionActivated;
    }

    public void setConversionActivate(boolean activated){
        this.conversionActivated = activated;
    }

    // Does nothing while experimentTask is null; otherwise stops it, applies runtTime and starts
    // it again.
    public void startExperimentTask(long runtTime) {
        if ( experimentTask != null){
            this.experimentTask.stop();
            this.experimentTask.setRunTime(runtTime);
            this.experimentTask.start();
        }
    }

    // The lookup result is logged publicly either way; tracking goes ahead only for a found goal
    // whose experiment exists and is not finished.
    public void trackGoal(String goalName, Double value){
        if(this.state == State.RUNNING) {
            CoreGoal coreGoal = getGoal(goalName, value);
            Logger.log(Logger.Section.GOAL, "Goal " + goalName + (coreGoal == null ? " not found" : (" found in Experiment " + (coreGoal.getExperiment() == null ? null : coreGoal.getExperiment().getName()))), Logger.LogType.PUBLIC);
            if ((coreGoal != null) && (coreGoal.getExperiment() != null && !coreGoal.getExperiment().getFinished())) {
                executionMode.trackGoal(context, coreGoal, goalName, value);
            }
        } else {
            Logger.log(Logger.Section.GOAL, "Cannot track goal "+goalName+" while JumpConversion has not been initialized", Logger.LogType.PUBLIC);
        }
    }

    @Override
    public void onActivityCreated( Activity activity, Bundle bundle) { }
    @Override
    public void onActivityStarted( Activity activity) { }

    @Override
    public void onActivityResumed( Activity activity) {
        paused = false;

        boolean wasBackground = !foreground;
        foreground = true;

        // Cancelling the pending check keeps a quick pause-then-resume, such as switching
        // activities, from being counted as background.
        if (check != null)
            handler.removeCallbacks(check);

        if (wasBackground) {
            Logger.log( Logger.Section.Undefined, "went foreground", Logger.LogType.INFO );
            // Coming back from background reasserts RUNNING.
            changeToState(State.RUNNING);
        } else {
            Logger.log( Logger.Section.Undefined, "still foreground", Logger.LogType.INFO );
        }
    }

    @Override
    public void onActivityPaused( Activity activity) {
        // Example: activity A pauses at 0 ms and B resumes at 100 ms, so the check is removed and
        // foreground stays true. With no resume by 500 ms the check sees foreground and paused
        // both true and clears foreground.
        paused = true;
        if (check != null) handler.removeCallbacks(check);
        // The handler uses the main looper, where lifecycle callbacks also run, so these flags are
        // read and written on one thread.
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                if (foreground && paused) {
                    foreground = false;
                    Logger.log( Logger.Section.Undefined, "went background", Logger.LogType.INFO );
                } else {
                    Logger.log( Logger.Section.Undefined, "still foreground", Logger.LogType.INFO );
                }
            }
        }, 500);
    }

    @Override
    public void onActivityStopped( Activity activity) { }

    @Override
    public void onActivitySaveInstanceState( Activity activity,  Bundle bundle) { }

    @Override
    public void onActivityDestroyed( Activity activity) { }
}

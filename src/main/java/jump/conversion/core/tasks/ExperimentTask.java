/*
 * Fetches experiments once, after a delay: start marks the task running, creates a HandlerThread
 * and posts one execute after runTime milliseconds. execute asks the RestManager for experiments
 * when the device is not registered or conversion is active, then clears the running flag. stop
 * quits the thread and drops pending callbacks. setRunTime must be called before start to change
 * the delay.
 */
package jump.conversion.core.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import jump.conversion.core.JumpConversionPrivate;
import jump.conversion.utilities.Utilities;

/**
 * Executes the API service connection to retrieve the running/finished experiments
 */
public class ExperimentTask implements Task {

    private Context context;

    private HandlerThread handlerThread;
    private Runnable task;
    private Handler handler;

    private long runTime = 0;

    /**
     * Set by start and cleared only when execute performs the fetch; if the condition in execute
     * is false it stays true.
     */
    private boolean running = false;

    /**
     * Main class contructor
     *
     * @param context application context
     */
    public ExperimentTask(Context context) {
        this.context = context;
    }

    /**
     * Run an experiment task
     */
    public void execute() {
        if (!Utilities.deviceIsRegistered(context) || JumpConversionPrivate.getInstance().getConversionActivate()) {
            JumpConversionPrivate.getInstance().getRestManager().getExperiments();
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    @Override
    public void start() {
        running = true;

        handlerThread = new HandlerThread("ExperimentTask");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        task = new Runnable() {
            @Override
            public void run() {
                execute();
            }
        };
        // With the default runTime of 0 the fetch is posted to run as soon as the new thread's
        // looper takes it.
        handler.postDelayed(task, runTime);
    }

    @Override
    public void stop() {
        if (handlerThread != null) {
            // On API 18 and later quitSafely lets messages already due run before the thread
            // stops; quit drops every pending message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

}

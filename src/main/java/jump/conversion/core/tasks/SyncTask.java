/*
 * Uploads locally stored variant and goal data on a repeating schedule. The constructor creates
 * the thread and handler once; start posts the first run after one minute, and execute builds a
 * Metadata object from four database queries, sends it only if any list is non-empty, then reposts
 * itself every fifteen minutes. stop quits the thread and sets the handler to null, so a stopped
 * instance cannot be started again.
 */
package jump.conversion.core.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import jump.conversion.bdd.DatabaseManager;
import jump.conversion.core.JumpConversionPrivate;
import jump.conversion.models.api.metadata.Metadata;
import jump.conversion.models.api.metadata.MetadataGoal;
import jump.conversion.models.api.metadata.MetadataVariant;
import jump.utilities.Logger;

/**
 * Executes the synchronization thread between the database and the API service
 */
public class SyncTask implements Task {

    private Context context;

    private HandlerThread handlerThread;
    private Runnable task;
    private Handler handler;

    /**
     * 3600000 / 4 = 900000 ms, that is fifteen minutes between runs.
     */
    private static final long DELAY = 3600000 / 4;

    /**
     * Main class contructor
     *
     * @param context application context
     */
    public SyncTask(Context context) {
        this.context = context;

        handlerThread = new HandlerThread("InsightsSyncTask");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        task = new Runnable() {
            @Override
            public void run() {
                execute();
            }
        };
    }

    /**
     * Sends the data stored locally to the API service
     */
    public void execute() {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);

        // Build main Metadata obj
        Metadata metadata = new Metadata();
        // Variant
        MetadataVariant variant = new MetadataVariant();
        variant.setUniques(dbManager.getUniqueVariants());
        variant.setRepeats(dbManager.getRepeatVariants());
        // Goals
        MetadataGoal goal = new MetadataGoal();
        goal.setUniques(dbManager.getUniqueGoals());
        goal.setRepeats(dbManager.getRepeatedGoals());
        // Set as metadata obj
        metadata.setVariants(variant);
        metadata.setGoals(goal);

        // For example 2 unique goals, 0 repeated goals, 3 unique variants and 1 repeated variant
        // give 6 pending items.
        int pending = metadata.getGoals().getUniques().size() +
                metadata.getGoals().getRepeats().size() +
                metadata.getVariants().getUniques().size() +
                metadata.getVariants().getRepeats().size();

        // Skipping the send when nothing is pending avoids an empty network call.
        if (pending > 0) {
            Logger.log(Logger.Section.METADATA, "Pending send: " + pending, Logger.LogType.DEBUG);
            JumpConversionPrivate.getInstance().getRestManager().sendMetadata(metadata);
        }

        // The next run is scheduled whether or not anything was sent, keeping the loop alive until
        // stop.
        handler.postDelayed(task, DELAY);
    }

    @Override
    public void start() {
        // DELAY / 15 = 900000 / 15 = 60000 ms, so the first sync runs after one minute.
        handler.postDelayed(task, DELAY / 15);
    }

    @Override
    public void stop() {
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {  // API 18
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

/*
 * Polls the local event store on a dedicated HandlerThread. start posts the first sync with no
 * delay. Each sync reads a batch from EventsService and sends it through the singleton's
 * RestManager when the device is registered, then reposts itself 5 seconds later. stop quits the
 * thread and clears pending posts, which ends the loop.
 */
package jump.insights.core.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;

import jump.bdd.EventsService;
import jump.conversion.core.tasks.Task;
import jump.conversion.utilities.Utilities;
import jump.insights.core.JumpInsightsPrivate;
import jump.insights.models.api.InsightsEvent;
import jump.utilities.Logger;

public class InsightsSyncTask implements Task {
    private HandlerThread handlerThread;
    private Handler handler;
    private Runnable task;

    private Context context;


    public InsightsSyncTask(Context context) {
        this.context = context;
        handlerThread = new HandlerThread("InsightsSyncTask");
        // The thread must be started before getLooper can hand the Handler a looper.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        task = new Runnable() {
            @Override
            public void run() {
                syncEvents();
            }
        };
    }

    /**
     * Runs on the handler thread, not the caller's. It relies on JumpInsightsPrivate.init having
     * created the RestManager before start was called.
     */
    void syncEvents() {

        // Get the list of offline events
        final List<InsightsEvent> eventWithMetadataList = EventsService.get(context).findBatchToSend();

        // On an unregistered device the batch is still read, but nothing is sent.
        if (Utilities.deviceIsRegistered(context)) {
            if (eventWithMetadataList.size() != 0) {
                Logger.log(
                        Logger.Section.INSIGHTS,
                        String.format("Sending Insights sync %d", eventWithMetadataList.size()),
                        Logger.LogType.PUBLIC
                );
            }

            // An empty batch still reaches sendTrackedEvents; only the log line above is skipped
            // for it.
            JumpInsightsPrivate.getInstance().getRestManager().sendTrackedEvents(eventWithMetadataList);
        }

        // Reschedules until stopped, so polling continues whether or not the send succeeded.
        Handler currentHandler = handler;
        // The field is read once into a local, so a concurrent stop that nulls it cannot cause a
        // null dereference between the check and the post.
        if (currentHandler != null) {
            currentHandler.postDelayed(task, 5000);
        }
    }

    @Override
    public void start() {
        Logger.log(
                Logger.Section.INSIGHTS,
                String.format("Starting Insights sync"), Logger.LogType.DEBUG
        );
        handler.postDelayed(task, 0);
    }

    @Override
    public void stop() {
        if (handlerThread != null) {
            // quitSafely exists only from API 18; it lets messages already due run before the
            // thread ends, and older versions fall back to quit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }

            handlerThread = null;
        }

        if (handler != null) {
            // Removing the queued repost is what stops further syncs, since each run schedules the
            // next.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}

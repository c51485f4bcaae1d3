package jump.conversion.network;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jump.conversion.core.JumpConversionPrivate;
import jump.conversion.network.interfaces.PendingCallInterface;
import jump.conversion.network.models.PendingCall;
import jump.utilities.Logger;

/**
 * PendingCallsManager is an utility created to manage and retry failed calls into our back-end
 */

public class PendingCallsManager {

    /**
     * It's a HashMap with the lists of pending calls, each list is stored under the identifier
     * (TAG) of its PendingCall.
     *
     * A PendingCall marked as single @link PendingCall isSingle() is only added when its list
     * is empty, so there is only one call of that type.
     */
    private HashMap<String, List<PendingCall>> pendingCalls = new HashMap<>();
    /**
     * Marked transient with the handler fields; only the pendingCalls map is written to the cache
     * file.
     */
    private transient Handler handler;
    private transient HandlerThread handlerThread;
    private final transient String FILENAME = "pc"; //PendingCalls
    private final Object lock = new Object();

    /**
     * It reads the local serialized list of pending calls.
     */
    public PendingCallsManager() {
        readCacheCalls();
    }

    /**
     * It creates a single list from all the lists of pending calls.
     * @return List<PendingCall> filled with all pendingCalls.
     */
    private List<PendingCall> obtainUniqueCollection() {
        // Copies under the lock so callers can iterate the result while other threads add or
        // remove calls.
        synchronized (lock) {
            List<PendingCall> uniqueList = new ArrayList<>();

            for (List<PendingCall> pendingCallList : pendingCalls.values()) {
                uniqueList.addAll(pendingCallList);
            }

            return uniqueList;
        }
    }

    /**
     * It stores a PendingCall into the map of pending calls and caches the map. A PendingCall
     * marked as single is only added if no other call with the same identifier
     * @link PendingCall getTag() is stored.
     * @param pendingCall
     */
    public void addPendingCall(PendingCall pendingCall) {
        synchronized (lock) {
            // A null call is ignored and nothing is cached.
            if (pendingCall == null) {
                return;
            } else if (!pendingCalls.containsKey(pendingCall.getTag())) {
                List<PendingCall> calls = new ArrayList<>();
                calls.add(pendingCall);
                pendingCalls.put(pendingCall.getTag(), calls);
            } else {
                if (!pendingCall.isSingle()) {
                    pendingCalls.get(pendingCall.getTag()).add(pendingCall);
                } else {
                    List<PendingCall> calls = pendingCalls.get(pendingCall.getTag());
                    // A single call is dropped while any call with its tag is queued, so at most
                    // one of that type is ever stored.
                    if (calls.size() != 0) {
                        return;
                    } else {
                        calls.add(pendingCall);
                    }
                }
            }

            // Every accepted add rewrites the whole map to disk; the early returns skip this
            // write.
            cachePendingCalls();
        }
    }

    public synchronized void cachePendingCalls() {
        synchronized (lock) {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;

            try {
                // Overwrites the same file each time; a failure is only logged, so the in-memory
                // map stays the one source of truth.
                fos = new FileOutputStream(new File(
                        JumpConversionPrivate.getInstance().getContext().getFilesDir(),
                        FILENAME));
                oos = new ObjectOutputStream(fos);
                oos.writeObject(pendingCalls);
            } catch (IOException e) {
                Logger.log(Logger.Section.Undefined, "Failed to cache pending call",
                        Logger.LogType.ERROR);
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * It removes the specific PendingCall from the pendingCall hashmap. If the PendingCall
     * is marked as single it will remove all of the items present in the internal list.
     * This works based on the identifier @link PendingCall getTag()
     * @param pendingCall is the pending call that will be removed from the list.
     */
    public void removePendingCall(PendingCall pendingCall) {
        synchronized (lock) {
            // Only changes memory; callers that need the removal persisted call cachePendingCalls
            // afterwards. A null argument throws here.
            if (pendingCalls.containsKey(pendingCall.getTag())) {
                if (pendingCall.isSingle()) {
                    // A single call clears its whole list; the empty list is kept under its tag,
                    // so a later single add goes through the empty-list branch.
                    pendingCalls.get(pendingCall.getTag()).clear();
                } else {
                    pendingCalls.get(pendingCall.getTag()).remove(pendingCall);
                }
            }
        }
    }

    /**
     * It removes all the PendingCalls stored in the hashmap pendingCalls from the device.
     */
    public void clearData() {
        synchronized (lock) {
            pendingCalls.clear();
            cachePendingCalls();
        }
    }

    /**
     * It starts a background task that periodically retries the pending calls.
     */
    public void executePendingTasks() {
        // Each call starts a new thread without stopping a previous one, so it should follow
        // stopPendingTasks.
        handlerThread = new HandlerThread("PendingCallsHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        Executor executor = new Executor();

        // First retry pass runs 15 000 ms after start.
        handler.postDelayed(executor, 1000 * 15);
    }

    /**
     * On a missing or unreadable file the map keeps its empty initial value, so a first run starts
     * with no pending calls.
     */
    public synchronized void readCacheCalls() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(new File(
                    JumpConversionPrivate.getInstance().getContext().getFilesDir(),
                    FILENAME));
            ois = new ObjectInputStream(fis);

            pendingCalls = (HashMap<String, List<PendingCall>>) ois.readObject();
        } catch (IOException e) {
            Logger.log(Logger.Section.Undefined, "Failed to read cache pending call",
                    Logger.LogType.ERROR);
        } catch (ClassNotFoundException e) {
            Logger.log(Logger.Section.Undefined, "Fail to deserialize model", Logger.LogType.ERROR);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * It will stop the background task that retries each PendingCall list.
     */
    public void stopPendingTasks() {
        if (handlerThread != null) {
            // quitSafely lets already-due messages finish; before API 18 only quit exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
        if (handler != null) {
            // Clears the posted Executor so no further pass is scheduled.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // mark all pendingCalls as not executed
        List<PendingCall> pendingCallList = obtainUniqueCollection();

        for (int i = 0; i < pendingCallList.size(); i++) {
            PendingCall pendingCall = pendingCallList.get(i);
            // Resets every call to status 0 so a call interrupted mid-retry is picked up again
            // after restart.
            pendingCall.setStatus(0);
        }

        cachePendingCalls();
    }

    /**
     * PendingCall executor Runnable executed by the handler. It orders the pending calls and
     * retries the ones not executed (status 0) one after another; when none is left it
     * re-schedules the next execution.
     */
    private class Executor implements Runnable {

        /**
         * Snapshot taken at the start of a pass; calls added later wait for the next pass.
         */
        List<PendingCall> calls = new ArrayList<>();

        private void executeCalls() {
            // Calls are tried one at a time; the next starts only from the callback of the
            // previous, in sorted order.
            PendingCall pendingCall = getNext();

            if (pendingCall != null) {
                // Status 1 marks the call as tried in this pass so getNext moves on, whether it
                // later fails or succeeds.
                pendingCall.setStatus(1);
                Logger.log(Logger.Section.Undefined, "Retrying " + pendingCall.getTag(),
                        Logger.LogType.DEBUG);
                pendingCall.execute(new PendingCallInterface() {

                    @Override
                    public void onFailure() {
                        Logger.log(Logger.Section.Undefined, "Retry failed",
                                Logger.LogType.DEBUG);
                        executeCalls();
                    }

                    @Override
                    public void onResponse() {
                        Logger.log(Logger.Section.Undefined, "Retry succesfull",
                                Logger.LogType.DEBUG);
                        calls.remove(pendingCall);
                        // Removed from the pass snapshot and from the stored map, then the map is
                        // persisted before moving on.
                        removePendingCall(pendingCall);
                        cachePendingCalls();
                        executeCalls();
                    }
                });
            } else {
                // All calls still in the snapshot failed this pass; resetting them to 0 makes them
                // eligible next time.
                for (int i = 0; i < calls.size(); i++) {
                    calls.get(i).setStatus(0);
                }

                cachePendingCalls();

                // Null after stopPendingTasks, which ends the retry loop.
                if (handler != null) {
                    handler.postDelayed(new Executor(), 1000 * 15);
                }
            }
        }

        private PendingCall getNext() {
            for (int i = 0; i < calls.size(); i++) {
                if (calls.get(i).getStatus() == 0) {
                    return calls.get(i);
                }
            }

            return null;
        }

        private List<PendingCall> obtainOrderedList() {
            List<PendingCall> finalList = obtainUniqueCollection();
            Collections.sort(finalList);

            return finalList;
        }

        @Override
        public void run() {
            int elements = 0;

            // Counts non-empty lists, since cleared single tags leave empty lists behind; this
            // read is under the lock.
            synchronized (lock) {
                for (List<PendingCall> pendingCallList : pendingCalls.values()) {
                    if (pendingCallList.size() > 0) {
                        elements++;
                    }
                }
            }

            // Nothing to retry: check again in 15 000 ms.
            if (elements == 0) {
                if (handler != null) {
                    handler.postDelayed(new Executor(), 1000 * 15);
                }
                return;
            }

            calls = obtainOrderedList();
            executeCalls();
        }
    }
}

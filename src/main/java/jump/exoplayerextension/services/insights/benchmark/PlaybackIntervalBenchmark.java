package jump.exoplayerextension.services.insights.benchmark;

/**
 * Tracks one playback interval at a time; the interval exists only while media is both ready and
 * playing.
 */
public class PlaybackIntervalBenchmark {
    private IntervalBenchmark currentDelay = null;

    public long duration(){
        long seconds;
        if (currentDelay == null) {
            seconds = 0;
        } else {
            // Calling stop does not clear the interval, so repeated calls keep growing from the
            // same start; integer division drops partial seconds, e.g. 2999 ms gives 2.
            seconds = currentDelay.stop() / 1000;
        }
        return seconds;
    }

    /**
     * Updates the Insights' Playbackbenchmark.
     * By default, it starts the playback benchmark for a new playback interval IF it is not on an interval.
     */
    public void update(){
        boolean isPlaying = true;
        boolean isReady = true;
        update(isReady, isPlaying);
    }

    /**
     * Updates the Insights' Playbackbenchmark.
     * It starts the playback benchmark for a new playback interval IF it is not on an interval and we are playing-ready.
     * Otherwise, if not playing-ready, the current interval is discarded.
     *
     * @param isReady - indicates if the media is ready to play.
     * @param isPlaying - indicates if the media is playing.
     */
    public void update(boolean isReady, boolean isPlaying){
        // An interval already running is kept, so repeated ready-and-playing updates do not reset
        // the start time.
        if (isReady && isPlaying && currentDelay == null) {
            currentDelay = new IntervalBenchmark();
        }

        // Any pause or loss of readiness drops the interval, so duration() returns 0 until
        // playback resumes.
        if (isReady == false || isPlaying == false) {
            currentDelay = null;
        }
    }
}

package jump.exoplayerextension.services.insights.benchmark;

import java.util.Date;

/**
 * Used to get the time an event takes from the begining to the end of the event
 */
public class IntervalBenchmark {
    private Date startTime = null;

    private Date endTime;

    public  IntervalBenchmark(){
        startTime = new Date();
    }

    /**
     * Returns 0 until stop() has set the end time, so the duration is never negative from a
     * missing end.
     */
    private long duration(){
        if (endTime != null)
            return endTime.getTime() - startTime.getTime();
        else {
            return 0;
        }
    }

    /**
     * Stops the actual benchmark and calculates the interval between the start and end time
     *
     * @return the milliseconds passed between start and end.
     */
    public long stop(){
        // Each call overwrites the end time, so repeated stops measure from the same start to the
        // latest call.
        endTime = new Date();
        return duration();
    }
}

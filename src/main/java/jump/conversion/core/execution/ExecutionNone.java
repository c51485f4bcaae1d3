/*
 * Mode that tracks nothing: both lookups return null, trackGoal and assignVariant do nothing, and
 * the two setters ignore their argument and return new empty objects. Callers can use it like the
 * other modes but must handle null from getDynamicVariable and getGoal.
 */
package jump.conversion.core.execution;

import android.content.Context;

import jump.conversion.models.api.experiments.Experiment;
import jump.conversion.models.api.experiments.ExperimentResponse;
import jump.conversion.models.core.CoreGoal;
import jump.conversion.models.core.CoreVariable;

/**
 * Implementation that tracks nothing and returns no variables or goals.
 */

public class ExecutionNone implements ExecutionInterface {

    @Override
    public ExperimentResponse setCurrentExperimentResponse(ExperimentResponse experimentResponse) {
        // A new empty response is returned, so nothing passed in is kept.
        return new ExperimentResponse();
    }

    @Override
    public Experiment setLiveExperimentResponse(Experiment liveExperiment) {
        return new Experiment();
    }

    @Override
    public CoreVariable getDynamicVariable(String variableName) {
        return null;
    }

    @Override
    public CoreGoal getGoal(String goalName, Double value) {
        return null;
    }

    @Override
    public void trackGoal(Context context, CoreGoal goal, String optionalTag, Double value) {

    }

    @Override
    public void assignVariant(Context context, CoreVariable variable) {

    }

}

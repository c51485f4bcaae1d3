/*
 * Contract for one execution mode. Callers hand it experiment responses and ask it for variables
 * and goals, which it then tracks or assigns.
 */
package jump.conversion.core.execution;

import android.content.Context;

import jump.conversion.models.api.experiments.Experiment;
import jump.conversion.models.api.experiments.ExperimentResponse;
import jump.conversion.models.core.CoreGoal;
import jump.conversion.models.core.CoreVariable;

/**
 * How variables, goals and experiment responses are handled in one execution mode.
 */
public interface ExecutionInterface {
    ExperimentResponse setCurrentExperimentResponse(ExperimentResponse experimentResponse);

    Experiment setLiveExperimentResponse(Experiment liveExperiment);

    CoreVariable getDynamicVariable(String variableName);

    CoreGoal getGoal(String goalName, Double value);

    /**
     * value is a boxed Double, so it may be null. optionalTag and value travel along with the
     * goal.
     */
    void trackGoal(Context context, CoreGoal coreGoal, String optionalTag, Double value);

    void assignVariant(Context context, CoreVariable variable);
}

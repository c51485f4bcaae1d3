/*
 * Release mode resolves variables and goals against the current ExperimentResponse held by
 * JumpConversionPrivate and queues visits and goal hits in the database through DatabaseManager
 * for later sending. Variables are looked up among running experiments first, then finished ones;
 * goals only among running ones. setCurrentExperimentResponse returns its argument unchanged,
 * while setLiveExperimentResponse discards the live experiment.
 */
package jump.conversion.core.execution;

import android.content.Context;

import jump.conversion.bdd.DatabaseManager;
import jump.conversion.core.JumpConversionPrivate;
import jump.conversion.models.api.experiments.Experiment;
import jump.conversion.models.api.experiments.ExperimentResponse;
import jump.conversion.models.api.experiments.Goal;
import jump.conversion.models.core.CoreGoal;
import jump.conversion.models.core.CoreVariable;

/**
 * Implementation for production/release mode: visits and goal events are inserted in the database
 * to be sent later to the service.
 */
public class ExecutionRelease extends ExecutionBase {

    @Override
    public void assignVariant(Context context, CoreVariable variable) {
        DatabaseManager.getInstance(context).insertVariant(variable);
    }

    @Override
    public CoreVariable getDynamicVariable(String variableName) {
        CoreVariable coreVariable = new CoreVariable();
        Experiment experiment = null;

        if (JumpConversionPrivate.getInstance().getCurrentExperimentResponse() != null) {
            // Running experiments are searched first, so if a variable name appears in both lists
            // the running experiment wins.
            experiment = findExperimentByVariable(JumpConversionPrivate.getInstance().getCurrentExperimentResponse().getRunning(), variableName);
        }

        // Finished experiments are only a fallback, searched when no running experiment declares
        // the variable.
        if (experiment == null && JumpConversionPrivate.getInstance().getCurrentExperimentResponse() != null) {
            experiment = findExperimentByVariable(JumpConversionPrivate.getInstance().getCurrentExperimentResponse().getFinished(), variableName);
        }

        // Returns null when no experiment declares the variable or the matched experiment has no
        // variant.
        if (experiment != null && experiment.getVariant() != null) {
            coreVariable.setExperiment(experiment);
            coreVariable.setVariant(experiment.getVariant());
            coreVariable.extractValue(variableName);
        } else {
            return null;
        }

        return coreVariable;
    }

    @Override
    public CoreGoal getGoal(String goalName, Double value) {
        CoreGoal coreGoal = new CoreGoal();
        // Requires a current experiment response to be set; only running experiments are searched,
        // so goals of finished experiments give null.
        Experiment experiment = findExperimentByGoal(JumpConversionPrivate.getInstance().getCurrentExperimentResponse().getRunning(), goalName);

        if (experiment != null) {
            for (Goal g : experiment.getGoals()) {
                // No break, so the last case-insensitive match is kept.
                if (g.getName().equalsIgnoreCase(goalName)) {
                    coreGoal.setGoal(g);
                }
            }
        }

        if (coreGoal.getGoal() == null) {
            return null;
        }

        if (experiment != null && experiment.getVariant() != null) {
            coreGoal.setExperiment(experiment);
            coreGoal.setVariant(experiment.getVariant());

            // The caller's value is stored only for quantity goals.
            if (coreGoal.getGoal().getGoalType().equals(CoreGoal.GoalType.QUANTITY.getTypeValue())) {
                coreGoal.setValue(value);
            }
        } else {
            return null;
        }

        return coreGoal;
    }

    @Override
    public ExperimentResponse setCurrentExperimentResponse(ExperimentResponse experimentResponse) {
        // The response is returned unchanged.
        return experimentResponse;
    }

    @Override
    public Experiment setLiveExperimentResponse(Experiment liveExperiment) {
        return new Experiment();
    }

    @Override
    public void trackGoal(Context context, CoreGoal coreGoal, String optionalTag, Double value) {
        // optionalTag and value are not used here; a quantity value already sits on coreGoal from
        // getGoal.
        DatabaseManager.getInstance(context).insertGoal(coreGoal);
    }
}

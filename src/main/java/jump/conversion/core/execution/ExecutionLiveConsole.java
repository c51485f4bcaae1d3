/*
 * Live Console mode resolves variables and goals only against the single live experiment held by
 * JumpConversionPrivate, and reports visits, goal hits and experiment receipt as WebSocketManager
 * messages instead of storing them. getDynamicVariable and getGoal wrap that experiment in a
 * one-element list so the shared finders from ExecutionBase can be reused.
 * setCurrentExperimentResponse discards its argument, so this mode never keeps a regular
 * experiment response.
 */
package jump.conversion.core.execution;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jump.conversion.core.JumpConversionPrivate;
import jump.conversion.models.api.experiments.Experiment;
import jump.conversion.models.api.experiments.ExperimentResponse;
import jump.conversion.models.api.experiments.Goal;
import jump.conversion.models.core.CoreGoal;
import jump.conversion.models.core.CoreVariable;
import jump.conversion.network.websocket.LiveConsoleSocket;
import jump.conversion.network.websocket.WebSocketManager;
import jump.utilities.Logger;

/**
 * Implementation specific for Live Console mode: visits and goal events are sent using a websocket
 * connection with the Live Console.
 */
public class ExecutionLiveConsole extends ExecutionBase {

    @Override
    public void assignVariant(Context context, CoreVariable variable) {
        // Only the variable's name and value are sent; the Context is not used in this mode.
        WebSocketManager.getInstance().sendMessage(LiveConsoleSocket.getVisitVariableJSON(
                variable.getVariable().getName(),
                variable.getVariable().getValue()),
                LiveConsoleSocket.Action.VISIT_VARIABLE);
    }

    @Override
    public CoreVariable getDynamicVariable(String variableName) {
        CoreVariable coreVariable = new CoreVariable();
        List<Experiment> experiments = new ArrayList<>();
        experiments.add(JumpConversionPrivate.getInstance().getLiveExperimentResponse());

        Experiment experiment = findExperimentByVariable(experiments, variableName);

        // Returns null both when no live experiment declares the variable and when the matched
        // experiment has no variant assigned yet.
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
        List<Experiment> experiments = new ArrayList<>();
        experiments.add(JumpConversionPrivate.getInstance().getLiveExperimentResponse());

        Experiment experiment = findExperimentByGoal(experiments, goalName);

        if (experiment != null) {
            // The loop does not break, so if several goals match case-insensitively the last one
            // wins.
            for (Goal g : experiment.getGoals()) {
                if (g.getName().equalsIgnoreCase(goalName)) {
                    coreGoal.setGoal(g);
                }
            }
        }

        if (coreGoal.getGoal() == null) {
            return null;
        }

        // A goal without a variant cannot be attributed to a variant, so the lookup returns null
        // even though the goal name matched.
        if (experiment != null && experiment.getVariant() != null) {
            coreGoal.setExperiment(experiment);
            coreGoal.setVariant(experiment.getVariant());

            // Only quantity goals carry the caller's value; for any other goal type the value is
            // left as CoreGoal sets it by default.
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
        // Returns a fresh empty response rather than the argument.
        return new ExperimentResponse();
    }

    @Override
    public Experiment setLiveExperimentResponse(Experiment liveExperiment) {
        // Both liveExperiment and its variant are dereferenced here, so the caller must pass an
        // experiment that already has a variant.
        WebSocketManager.getInstance().sendMessage(
                LiveConsoleSocket.getExperimentReceivedJSON(
                        liveExperiment.getVariant().getName(),
                        liveExperiment.getName()),
                LiveConsoleSocket.Action.EXPERIMENT_RECEIVED);

        Logger.log(Logger.Section.LIVECONSOLE, "Variant " + liveExperiment.getVariant().getName() +
                " for experiment " + liveExperiment.getName() + " received.", Logger.LogType.PUBLIC);
        return liveExperiment;
    }

    @Override
    public void trackGoal(Context context, CoreGoal coreGoal, String optionalTag, Double value) {
        // Only the goal name is sent; optionalTag and value are not part of the Live Console
        // message.
        WebSocketManager.getInstance().sendMessage(LiveConsoleSocket.getVisitGoalJSON(coreGoal.getGoal().getName()),
                LiveConsoleSocket.Action.VISIT_GOAL);
    }

}

package jump.conversion.core.execution;

import java.util.List;

import jump.conversion.models.api.experiments.Experiment;
import jump.conversion.models.api.experiments.Goal;
import jump.conversion.models.api.experiments.Variable;

/**
 * Implementation shared by different mode executions
 */
public abstract class ExecutionBase implements ExecutionInterface {

    /**
     * Find an experiment where one of its goals matches that provided
     *
     * @param experiments a list of running/finished experiments
     * @param goalName    a string containing the goal name to find
     * @return the experiment associated to the goal name provided
     */
    protected Experiment findExperimentByGoal(List<Experiment> experiments, String goalName) {
        // Stays null when no experiment has a goal of that name, so callers must null-check the
        // result.
        Experiment experiment = null;
        for (Experiment e : experiments) {
            for (Goal g : e.getGoals()) {
                // Names match ignoring case, and the first experiment in list order wins when
                // several share a goal name.
                if (g.getName().equalsIgnoreCase(goalName)) {
                    experiment = e;
                    break;
                }
            }
            // The inner break only leaves the goal loop; this check stops scanning the remaining
            // experiments.
            if (experiment != null) {
                break;
            }
        }
        return experiment;
    }

    /**
     * Find an experiment where one of its variables matches that provided
     *
     * @param experiments a list of running/finished experiments
     * @param variableName a string containing the variable name to find
     * @return the experiment associated to a variable
     */
    protected Experiment findExperimentByVariable(List<Experiment> experiments, String variableName) {
        // Same search as by goal but over variables: case-insensitive name match, first match in
        // list order, null when none.
        Experiment experiment = null;
        for (Experiment e : experiments) {
            for (Variable v : e.getVariables()) {
                if (v.getName().equalsIgnoreCase(variableName)) {
                    experiment = e;
                    break;
                }
            }
            if (experiment != null) {
                break;
            }
        }
        return experiment;
    }

}

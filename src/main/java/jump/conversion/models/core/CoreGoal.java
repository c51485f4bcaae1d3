/*
 * Holds one goal record for an experiment: the experiment, goal, variant and a numeric value, each
 * set and read through plain setters and getters with no checks, so every field stays null until
 * its setter runs.
 */
package jump.conversion.models.core;

import jump.conversion.models.api.experiments.Experiment;
import jump.conversion.models.api.experiments.Goal;
import jump.conversion.models.api.experiments.Variant;

public class CoreGoal {

    private Experiment experiment;
    private Goal       goal;
    private Double     value;
    private Variant    variant;

    /**
     * Each constant carries a fixed number returned by getTypeValue: EVENT gives 0 and QUANTITY
     * gives 1.
     */
    public enum GoalType {
        EVENT(0),
        QUANTITY(1);

        private Integer value;

        GoalType(int i) {
            this.value = i;
        }
        public Integer getTypeValue() {
            return value;
        }
    }

    public Experiment getExperiment() {
        return experiment;
    }

    public Goal getGoal() {
        return goal;
    }

    public Double getValue() {
        return value;
    }

    public Variant getVariant() {
        return variant;
    }

    public void setExperiment(Experiment experiment) {
        this.experiment = experiment;
    }

    public void setGoal(Goal goal) {
        this.goal = goal;
    }

    public void setValue(Double value) {
        this.value = value;

    }
    public void setVariant(Variant variant) {
        this.variant = variant;
    }
}

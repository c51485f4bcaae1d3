/*
 * Pairs an experiment with a chosen variant and resolves one of the experiment's variables by
 * name; the experiment and variant must be set before extractValue can find anything, and
 * getAssignParameters turns whichever of them is set into request parameters.
 */
package jump.conversion.models.core;

import java.util.HashMap;

import jump.conversion.models.api.experiments.Experiment;
import jump.conversion.models.api.experiments.Variable;
import jump.conversion.models.api.experiments.Variant;

public class CoreVariable {

    Experiment experiment;
    Variant variant;
    Variable variable;

    /**
     * Matching ignores case, so key "color" finds a variable named "Color"; the first match wins,
     * and with no match the earlier variable is kept.
     */
    public void extractValue(String key) {
        if (experiment != null && variant != null) {
            for (Variable var : experiment.getVariables()) {
                if (var.getName().equalsIgnoreCase(key)) {
                    this.variable = var;
                    break;
                }
            }
        }
    }

    /**
     * Returns a new map on each call, empty when neither experiment nor variant is set.
     */
    public HashMap<String, String> getAssignParameters() {
        HashMap<String, String> map = new HashMap<>();

        if(experiment != null) {
            map.put("experiment_id", experiment.getId());
        }
        if(variant != null) {
            map.put("variant_id", variant.getId());
        }

        return map;
    }

    public Experiment getExperiment() {
        return experiment;
    }

    public Variable getVariable() {
        return variable;
    }

    public Variant getVariant() {
        return variant;
    }

    public void setExperiment(Experiment experiment) {
        this.experiment = experiment;
    }

    public void setVariant(Variant variant) {
        this.variant = variant;
    }
}

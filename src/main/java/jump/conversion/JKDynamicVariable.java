/*
 * Returns a typed value for a dynamic variable looked up by key, or the caller's default when the
 * variable is invalid or its value cannot become the requested type. All seven getters follow one
 * path: fetch the CoreVariable from the JumpConversionPrivate singleton, check it with
 * Utilities.variableIsValid, convert the raw value with Utilities.parseValue and cast it, then
 * record the variant through assignVariant and log the experiment name. Any exception inside the
 * try block falls back to the default, so a parse failure never reaches the caller.
 */
package jump.conversion;

import androidx.annotation.NonNull;

import jump.conversion.core.JumpConversionPrivate;
import jump.conversion.models.core.CoreVariable;
import jump.conversion.utilities.Utilities;
import jump.utilities.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe utilitaire pour l'utilisation des Dynamic Variables.
 */
public class JKDynamicVariable {

    /**
     * The variant is assigned only after parsing and casting succeed, so a lookup that falls back
     * to the default records no variant.
     */
    public static Boolean Boolean(String key,
                                  @NonNull Boolean defaultValue) {
        CoreVariable coreVariable = JumpConversionPrivate.getInstance().getDynamicVariable(key);

        // A false result short-circuits before any parsing or variant assignment.
        if (!Utilities.variableIsValid(key, coreVariable)) {
            return defaultValue;
        }

        try {
            Boolean actualBoolean =
                    (Boolean) Utilities.parseValue(defaultValue, coreVariable.getVariable().getValue());
            JumpConversionPrivate.getInstance().assignVariant(coreVariable);

            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " found in Experiment " + coreVariable.getExperiment().getName(),
                    Logger.LogType.PUBLIC
            );
            return actualBoolean;
        } catch (Exception e) {
            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " cannot be cast to " + String.valueOf(defaultValue.getClass()), Logger.LogType.PUBLIC
            );
            return defaultValue;
        }
    }

    /**
     * If parseValue yields an object of a class other than Double, the cast throws
     * ClassCastException and the catch returns the default; for example, a default of 1.5 comes
     * back as 1.5.
     */
    public static Double Double(String key,
                                @NonNull Double defaultValue) {
        CoreVariable coreVariable = JumpConversionPrivate.getInstance().getDynamicVariable(key);
        if (!Utilities.variableIsValid(key, coreVariable)) {
            return defaultValue;
        }

        try {
            Double actualDouble =
                    (Double) Utilities.parseValue(defaultValue, coreVariable.getVariable().getValue());
            JumpConversionPrivate.getInstance().assignVariant(coreVariable);

            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " found in Experiment " + coreVariable.getExperiment().getName(),
                    Logger.LogType.PUBLIC
            );
            return actualDouble;
        } catch (Exception e) {
            // This catch calls defaultValue.getClass(), which is why the default must not be null:
            // a null default would throw NullPointerException from inside the catch block.
            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " cannot be cast to " + String.valueOf(defaultValue.getClass()), Logger.LogType.PUBLIC
            );
            return defaultValue;
        }
    }

    /**
     * Float and Double are separate boxed types, so a value that parseValue returns as a Double
     * fails the Float cast and yields the default.
     */
    public static Float Float(String key,
                              @NonNull Float defaultValue) {
        CoreVariable coreVariable = JumpConversionPrivate.getInstance().getDynamicVariable(key);
        if (!Utilities.variableIsValid(key, coreVariable)) {
            return defaultValue;
        }

        try {
            Float actualFloat =
                    (Float) Utilities.parseValue(defaultValue, coreVariable.getVariable().getValue());
            JumpConversionPrivate.getInstance().assignVariant(coreVariable);

            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " found in Experiment " + coreVariable.getExperiment().getName(),
                    Logger.LogType.PUBLIC
            );
            return actualFloat;
        } catch (Exception e) {
            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " cannot be cast to " + String.valueOf(defaultValue.getClass()), Logger.LogType.PUBLIC
            );
            return defaultValue;
        }
    }

    /**
     * The cast to Integer does no narrowing: a Long or Double from parseValue fails it and falls
     * back to the default.
     */
    public static Integer Integer(String key,
                                  @NonNull Integer defaultValue) {
        CoreVariable coreVariable = JumpConversionPrivate.getInstance().getDynamicVariable(key);

        if (!Utilities.variableIsValid(key, coreVariable)) {
            return defaultValue;
        }

        try {
            Integer actualInteger = (Integer) Utilities.parseValue(defaultValue, coreVariable.getVariable().getValue());
            JumpConversionPrivate.getInstance().assignVariant(coreVariable);

            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " found in Experiment " + coreVariable.getExperiment().getName(),
                    Logger.LogType.PUBLIC
            );

            return actualInteger;
        } catch (Exception e) {
            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " cannot be cast to " + String.valueOf(defaultValue.getClass()), Logger.LogType.PUBLIC
            );
            return defaultValue;
        }
    }

    /**
     * The result is either the instance produced by parseValue or the caller's own default
     * instance, so a caller that mutates the result may be mutating the default it passed in.
     */
    public static JSONArray JSONArray(String key,
                                      @NonNull JSONArray defaultValue) {
        CoreVariable coreVariable = JumpConversionPrivate.getInstance().getDynamicVariable(key);
        if (!Utilities.variableIsValid(key, coreVariable)) {
            return defaultValue;
        }

        try {
            JSONArray jsonArray =
                    (JSONArray) Utilities.parseValue(defaultValue, coreVariable.getVariable().getValue());
            JumpConversionPrivate.getInstance().assignVariant(coreVariable);

            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " found in Experiment " + coreVariable.getExperiment().getName(),
                    Logger.LogType.PUBLIC
            );
            return jsonArray;
        } catch (Exception e) {
            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " cannot be cast to " + String.valueOf(defaultValue.getClass()), Logger.LogType.PUBLIC
            );
            return defaultValue;
        }
    }

    /**
     * The result is the parsed object only when parseValue returns a JSONObject; any other class
     * triggers the fallback.
     */
    public static JSONObject JSONObject(String key, @NonNull JSONObject defaultValue) {
        CoreVariable coreVariable = JumpConversionPrivate.getInstance().getDynamicVariable(key);
        if (!Utilities.variableIsValid(key, coreVariable)) {
            return defaultValue;
        }

        try {
            JSONObject jsonObject =
                    (JSONObject) Utilities.parseValue(defaultValue, coreVariable.getVariable().getValue());
            JumpConversionPrivate.getInstance().assignVariant(coreVariable);

            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " found in Experiment " + coreVariable.getExperiment().getName(),
                    Logger.LogType.PUBLIC
            );
            return jsonObject;
        } catch (Exception e) {
            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " cannot be cast to " + String.valueOf(defaultValue.getClass()), Logger.LogType.PUBLIC
            );
            return defaultValue;
        }
    }

    /**
     * Java keeps method and type names apart, so String in type positions here still means
     * java.lang.String; callers write JKDynamicVariable.String(key, default).
     */
    public static String String(String key,
                                @NonNull String defaultValue) {
        CoreVariable coreVariable = JumpConversionPrivate.getInstance().getDynamicVariable(key);

        if (!Utilities.variableIsValid(key, coreVariable)) {
            return defaultValue;
        }

        try {
            String actualString =
                    (String) Utilities.parseValue(defaultValue, coreVariable.getVariable().getValue());
            JumpConversionPrivate.getInstance().assignVariant(coreVariable);

            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " found in Experiment " + coreVariable.getExperiment().getName(),
                    Logger.LogType.PUBLIC
            );

            return actualString;
        } catch (Exception e) {
            Logger.log(
                    Logger.Section.VARIABLE,
                    "Variable " + key + " cannot be cast to " + String.valueOf(defaultValue.getClass()), Logger.LogType.PUBLIC
            );
            return defaultValue;
        }
    }
}

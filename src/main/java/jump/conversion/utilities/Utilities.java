package jump.conversion.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jump.conversion.models.api.device.DeviceInfo;
import jump.conversion.models.core.CoreVariable;
import jump.insights.models.contextinformation.JKDeviceInfo;
import com.google.gson.internal.LinkedTreeMap;
import jump.utilities.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
    //CONSTANTS
    private static final String SPJUMP = "CONVERSION";
    private static final String DEVICE_ID = "uuid";
    private static final String INTERVENTION = "intervention";

    /**
     * Converts a Map<String, Object> to JSONObject
     *
     * @param types
     * @return
     */
    public static JSONObject convertKeyValueToJSON(LinkedTreeMap<String, Object> types) {
        JSONObject returnValue = new JSONObject();
        // Copies the entries to an array first, so the map is read once and then walked by index.
        Object[] entrySet = types.entrySet().toArray();
        for (int c = 0; c < entrySet.length; c++) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) entrySet[c];
            try {
                // Nested maps are converted recursively
                if (entry.getValue() instanceof LinkedTreeMap)
                    returnValue.put(entry.getKey().toString(), convertKeyValueToJSON((LinkedTreeMap<String, Object>)entry.getValue()));
                else if (entry.getValue() instanceof List)
                    returnValue.put(entry.getKey().toString(), new JSONArray((List) entry.getValue()));
                else
                    returnValue.put(entry.getKey().toString(), entry.getValue());
            } catch (JSONException e) {
                // A failed entry is skipped and logged; the remaining keys are still converted, so
                // the result may be partial.
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    /**
     * Convert an array of Map<String, Object> to JSONArray
     *
     * @param types
     * @return
     */
    public static JSONArray convertKeyValueToJSONArray(ArrayList<LinkedTreeMap<String, Object>> types) {
        JSONArray returnArray = new JSONArray();
        // Each element must be a LinkedTreeMap; a null list throws before anything is built.
        for (int c = 0; c < types.size(); c++) {
            returnArray.put(convertKeyValueToJSON(types.get(c)));
        }
        return returnArray;
    }

    /**
     * Check if device is already registered
     * @param context
     * @return
     */
    public static boolean deviceIsRegistered(Context context) {
        boolean registered = false;

        // All persisted SDK state lives in the same preferences file, so the key names here must
        // stay distinct.
        SharedPreferences prefs = context.getSharedPreferences(SPJUMP, 0);
        String uuid = prefs.getString(DEVICE_ID, "");

        // An empty stored id counts as unregistered, the same as a missing key.
        if (!uuid.isEmpty())
            registered = true;

        return registered;
    }

    /**
     * Get the app id from sdk client.
     *
     * @return
     */
    public static String getClientAppId(Context context) {
        String packageName = "";
        try {
            packageName = context.getPackageName();
        } catch (Throwable e) {
            // Any failure yields an empty package name instead of propagating.
            Logger.log(Logger.Section.Undefined, "Cannot get PackageName" + e.getMessage(), Logger.LogType.DEBUG);
        }
        return packageName;
    }

    /**
     * Get the device id
     * @param context
     * @return
     */
    public static String getDeviceID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SPJUMP, 0);
        return prefs.getString(DEVICE_ID, "");
    }

    /**
     * Get the device information needed to establish communication with the API
     *
     * @param context
     * @return
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        return new DeviceInfo(context);
    }

    /**
     * Get the device information needed to track events.
     *
     * @param context
     * @return
     */
    public static JKDeviceInfo getDeviceInfoForEvent(Context context) {
        return new JKDeviceInfo(context);
    }

    /**
     * Get the device name
     *
     * @return
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Manufacturer and model joined by "@" and lowercased, e.g. "Acme" and "X1" give
        // "acme@x1".
        return (manufacturer + "@" + model).toLowerCase();
    }

    /**
     * Get the intervention type
     * @param context
     * @return
     */
    public static String getInterventionType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SPJUMP, 0);
        return prefs.getString(INTERVENTION, "");
    }

    /**
     * Get the persistent UUID
     *
     * @param context
     * @return
     */
    public static String getUUID(Context context) {
        // Reads the platform ANDROID_ID, not the id saved by registerDevice.
        return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }

    /**
     * Return if device has been intervented or not
     * @param context
     * @return
     */
    public static boolean hasBeenIntervented(Context context) {
        boolean intervented = false;

        SharedPreferences prefs = context.getSharedPreferences(SPJUMP, 0);
        String state = prefs.getString(INTERVENTION, "");

        // Any non-empty stored intervention type counts as intervened.
        if (!state.isEmpty())
            intervented = true;

        return intervented;
    }

    /**
     * Fetch if the SDK client is using the store version.
     */
    public static boolean isStoreVersion(Context context) {
        boolean storeVersion = false;
        try {
            // getInstallerPackageName can return null for sideloaded apps; the resulting exception
            // is caught and reported as not a store install.
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (installer.equalsIgnoreCase("com.android.vending"))
                storeVersion = true;
        } catch (Throwable e) {
            Logger.log(Logger.Section.Undefined, "Cannot get installer " + e.getMessage(), Logger.LogType.DEBUG);
        }
        return storeVersion;
    }

    /**
     * How the value's types can be. Depends on the value received from the API
     *
     * @param value
     * @param defaultValue
     * @return
     * @throws JSONException
     */
    public static Object parseValue(Object value, Object defaultValue) throws JSONException {
        // The stored default is coerced to the runtime type of the API value, e.g. value 3
        // (Integer) and default "2.7" give 2.
        if (value instanceof Double) {
            // Numeric branches parse the default's string form, so a non-numeric default throws
            // NumberFormatException.
            defaultValue = Double.parseDouble(defaultValue.toString());
        } else if (value instanceof Integer) {
            defaultValue = (int)Double.parseDouble(defaultValue.toString());
        } else if (value instanceof Float) {
            defaultValue = (float)Double.parseDouble(defaultValue.toString());
        } else if (value instanceof Boolean) {
            // A default that is not already a Boolean throws ClassCastException here.
            defaultValue = (Boolean)defaultValue;
        } else if (value instanceof JSONObject) {
            // A string default is parsed as JSON text; otherwise it must be a LinkedTreeMap.
            if (defaultValue instanceof String)
                defaultValue = new JSONObject((String)defaultValue);
            else
                defaultValue = convertKeyValueToJSON((LinkedTreeMap<String, Object>) defaultValue);
        } else if (value instanceof JSONArray) {
            if (defaultValue instanceof String)
                defaultValue = new JSONArray((String)defaultValue);
            else
                defaultValue = convertKeyValueToJSONArray((ArrayList) defaultValue);
        }

        // Values of any other type return the default unchanged.
        return defaultValue;
    }

    /**
     * Register device
     * @param context
     * @param registerData
     */
    public static void registerDevice(Context context, String registerData) {
        SharedPreferences sharedPref = context.getSharedPreferences(SPJUMP, 0);
        // commit() writes synchronously, so a following getDeviceID or deviceIsRegistered sees the
        // new id.
        sharedPref.edit().putString(DEVICE_ID, registerData).commit();
        Logger.log(Logger.Section.Undefined, "Device registered", Logger.LogType.PUBLIC);
    }

    /**
     * Save the intervention type
     *
     * @param context
     * @param interventionType
     */
    public static void setInterventionType(Context context, String interventionType) {
        SharedPreferences sharedPref = context.getSharedPreferences(SPJUMP, 0);
        // Written synchronously so hasBeenIntervented reflects it at once.
        sharedPref.edit().putString(INTERVENTION, interventionType).commit();
    }

    /**
     * Checks if variable is valid
     *
     * @param name
     * @param variable
     * @return
     */
    public static boolean variableIsValid(String name, CoreVariable variable) {
        boolean valid = false;
        // Both the wrapper and its inner variable must be present; otherwise a public "not found"
        // log is emitted.
        if ((variable != null) && (variable.getVariable() != null))
            valid = true;
        else
            Logger.log(Logger.Section.VARIABLE, "Variable " + name + " not found", Logger.LogType.PUBLIC);

        return valid;
    }
}

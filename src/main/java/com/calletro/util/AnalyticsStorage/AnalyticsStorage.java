/*
 * Keeps analytics properties in memory as JSON objects and mirrors them into app preferences. The
 * constructor calls init, which loads the user properties, the standard properties, the set of
 * default-property keys and the distinct ID, falling back to "{}", "[]" and null when nothing is
 * stored. Each setter merges the incoming JSON into the matching in-memory object, persists all
 * state through saveState, and then forwards only the incoming properties to AnalyticsAgentUtil.
 * Default properties are standard properties whose keys are also recorded in the static key set,
 * and the default getters filter the standard properties by that set.
 */
package com.calletro.util.AnalyticsStorage;

import com.calletro.analytics.AnalyticsAgentUtil;
import com.calletro.util.PreferenceUtil;
import com.calletro.util.StringUtil;
import com.calletro.util.serialization.SerializationUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsStorage implements Serializable {

    /*
        Keys String defined
     */

    // Reserved properties
    public static final String FIRST_NAME_KEY = "FirstName";
    public static final String LAST_NAME_KEY = "LastName";
    public static final String EMAIL_KEY = "Email";
    public static final String PHONE_KEY = "Phone";
    public static final String NAME_KEY = "Name";
    public static final String USER_NAME_KEY = "UserName";
    public static final String IDS_KEYS = "ID";
    public static final String SOCIAL_IDS_KEYS = "SocialIDs";

    /**
     * getSpecialPropertiesKeys returns this fixed, ordered group of the reserved keys, excluding
     * ID and SocialIDs.
     */
    private static final String[] specialPropertiesKeys = {NAME_KEY, FIRST_NAME_KEY, LAST_NAME_KEY, USER_NAME_KEY, EMAIL_KEY, PHONE_KEY};
    public static final String ANDROID_TV = "Android TV";
    /**
     * Preference key for the enabled flag; init reads it with a default of true, so analytics
     * counts as enabled until it is switched off.
     */
    private static final String IS_ANALYTICS_ENABLED_KEY = "is_analytics_enabled_key";
    /**
     * DEFAULT_PROPERTIES_KEY, USER_PROPERTIES_KEY and STANDART_PROPERTIES_KEY are the preference
     * slots that saveState writes and init reads back.
     */
    public static final String DEFAULT_PROPERTIES_KEY = "defaultPropertiesKey";
    public static final String USER_PROPERTIES_KEY = "userPropertiesKey";
    public static final String STANDART_PROPERTIES_KEY = "standartPropertiesKey";
    public static final String IP_KEY = "IP Address";
    public static final String PLATFORM_KEY = "Platform";
    public static final String ENVIRONMENT_KEY= "Environment";

    /* Variables */

    public String distinctId;
    /**
     * Holds the last value passed to setScreenView and stays "N/A" until then; saveState does not
     * persist it.
     */
    private String latestScreen = "N/A";

    /**
     * These fields are transient, so Java serialization drops them; a deserialized instance gets
     * them back only when init runs again.
     */
    private transient JSONObject userProperties;
    private transient JSONObject standardProperties;
    private transient boolean isAnalyticsEnabled;

    // Store all default properties key
    private static Set<String> defaultPropertiesKeys;

    /**
     * Loading happens in the constructor, so a new instance already reflects what was last saved.
     */
    public AnalyticsStorage(){
        init();
    }

    // Persist the properties to the preferences
    private void saveState() {
        // Every call rewrites all four preferences, even when only one value changed; distinctId
        // may still be null if setID has not run.
        PreferenceUtil.getInstance().setStringPref(USER_PROPERTIES_KEY, userProperties.toString());
        PreferenceUtil.getInstance().setStringPref(STANDART_PROPERTIES_KEY, standardProperties.toString());
        PreferenceUtil.getInstance().setStringPref(DEFAULT_PROPERTIES_KEY, SerializationUtils.toJson(defaultPropertiesKeys));
        PreferenceUtil.getInstance().setStringPref(IDS_KEYS, distinctId);
    }

    //region Getter and setter

    private void setProperties(JSONObject destinationContainer, JSONObject propertiesHolder) throws JSONException {
        // Shallow merge: keys in the incoming object overwrite the same keys in the destination,
        // and other keys are kept, e.g. {"a":1,"b":2} merged with {"b":3} becomes {"a":1,"b":3}.
        Iterator<String> keys = propertiesHolder.keys();
        String key;
        Object object;

        while (keys.hasNext()){
            key = keys.next();
            object = propertiesHolder.get(key);
            destinationContainer.put(key, object);
        }

        // Persisting after the merge keeps the preferences in step with the in-memory objects.
        saveState();
    }


    public Map<String,String> getDefaultMapProperties() throws JSONException {

        // TreeMap returns the keys in sorted order, and toString turns each value into text, so
        // the number 5 becomes "5".
        Map<String,String> defaultMapProperties = new TreeMap<>();

        for (String key : defaultPropertiesKeys ){
            // A key in the default set that has no standard value is skipped rather than mapped to
            // null.
            if(standardProperties.has(key)){
                defaultMapProperties.put(key, standardProperties.get(key).toString());
            }
        }
        return defaultMapProperties;
    }


    public JSONObject getDefaultProperties() throws JSONException {
        // Same filtering as getDefaultMapProperties, but the values keep their original JSON
        // types.
        JSONObject defaultProperties = new JSONObject();

        for (String key : defaultPropertiesKeys ){
            if(standardProperties.has(key)){
                defaultProperties.put(key, standardProperties.get(key));
            }
        }
        return defaultProperties;
    }

    public void init()
    {
        // Empty-object and empty-array fallbacks apply on first run, before anything has been
        // saved.
        String userPropertiesString = "{}";
        String standartPropertiesString = "{}";
        String defaultPropertiesString = "[]";

        isAnalyticsEnabled = PreferenceUtil.getInstance().getBooleanPref(IS_ANALYTICS_ENABLED_KEY, true);

        userPropertiesString = PreferenceUtil.getInstance().getStringPref(USER_PROPERTIES_KEY, userPropertiesString);
        standartPropertiesString = PreferenceUtil.getInstance().getStringPref(STANDART_PROPERTIES_KEY, standartPropertiesString);
        defaultPropertiesString = PreferenceUtil.getInstance().getStringPref(DEFAULT_PROPERTIES_KEY, defaultPropertiesString);
        // The null default means hasID is false until setID stores a value.
        distinctId = PreferenceUtil.getInstance().getStringPref(IDS_KEYS, null);

        try {

            userProperties = new JSONObject(userPropertiesString);
            standardProperties = new JSONObject(standartPropertiesString);
            // If one of these parse steps throws, the assignments after it are skipped and the
            // exception is only printed.
            defaultPropertiesKeys = SerializationUtils.fromJson(defaultPropertiesString,Set.class);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /*
    Functions
     */

    public void sendAnalyticsProperties() throws JSONException {
        // The getters return copies, so the full current property sets are sent without exposing
        // the stored objects.
        AnalyticsAgentUtil.sendStandartProperties(getStandardProperties());
        AnalyticsAgentUtil.sendUserProperties(getUserProperties());
    }


    public void setAnalyticsEnabled(boolean value) {
        // The preference is written only when the value actually changes.
        if (value != getAnalyticsEnabled()) {
            isAnalyticsEnabled = value;
            PreferenceUtil.getInstance().setBooleanPref(IS_ANALYTICS_ENABLED_KEY, value);
        }
    }


    public void setDefaultProperty(JSONObject defaultProperties) throws JSONException, IllegalAccessException {

        Iterator<String> ketSet = defaultProperties.keys();
        String key;

        while (ketSet.hasNext()) {
            key = ketSet.next();
            // Because this is a set, a key that is already registered is recorded only once; keys
            // are registered before their values are merged.
            defaultPropertiesKeys.add(key);
        }

        setStandardProperties(defaultProperties);
    }


    public void setID(String id) {
        // Only the first ID is kept: setID("a") followed by setID("b") leaves "a" while hasID
        // reports an ID.
        if (!hasID()) {
            distinctId = id;
            saveState();
        }
    }


    /*
    Standard Properties
     */

    public void setStandardProperties(JSONObject properties) throws JSONException, IllegalAccessException {
        setProperties(standardProperties, properties);
        // Only the newly passed properties are sent, not the whole merged set.
        AnalyticsAgentUtil.sendStandartProperties(properties);
    }


    /*
    User Properties
     */

    public void setUserProperties(JSONObject properties) throws JSONException, IllegalAccessException {
        setProperties(userProperties, properties);
        // As with the standard properties, the agent receives only the incoming user properties.
        AnalyticsAgentUtil.sendUserProperties(properties);
    }


    public void setDefaultProperty(String propertyKey, String propertyVal) throws JSONException, IllegalAccessException {
        // The single pair is wrapped in an object so that it follows the same merge, persist and
        // send path as the JSON overload.
        JSONObject defaultProperty = new JSONObject();
        defaultProperty.put(propertyKey, propertyVal);
        defaultPropertiesKeys.add(propertyKey);
        setStandardProperties(defaultProperty);
    }


    // Getter

    public static String[] getSpecialPropertiesKeys() throws JSONException {
        // Returns the shared static array itself, not a copy.
        return specialPropertiesKeys;
    }


    public boolean getAnalyticsEnabled() {
        return isAnalyticsEnabled;
    }


    public String getID() {
        return distinctId;
    }


    public String getLatestScreenView() {
        return latestScreen;
    }


    public JSONObject getStandardProperties() throws JSONException {
        // Round-tripping through a string yields an independent object, so callers can change the
        // result without touching stored state.
        return new JSONObject(standardProperties.toString());
    }


    public JSONObject getUserProperties() throws JSONException {
        return new JSONObject(userProperties.toString());
    }


    public boolean hasID() {
        return StringUtil.isNotEmpty(this.getID());
    }


    public void setScreenView(String onscreenView) {
        this.latestScreen = onscreenView;
    }
    // endregion
}

/*
 * Wraps Android SharedPreferences in cached instances: getInstance() returns one instance backed
 * by the default preferences, and getInstance(String) keeps one instance per file name in a static
 * map. Each instance resolves its SharedPreferences once, in the constructor, from the context
 * AppContext.get() returns. The typed getters then read from that object, and each setter opens a
 * fresh Editor and commits it synchronously. String arrays are stored as a single delimiter-joined
 * string, and Serializable objects as the string SerializationUtils.toJson produces.
 */
package com.calletro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.calletro.util.serialization.SerializationUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PreferenceUtil {
    /**
     * Default delimiter used by the string-array methods that take no delimiter argument.
     */
    public static final String DELIM = ",";
    public static final String FLIP_RTL_BEHAVIOR = "flipRTL";

    /**
     * Instances for named files, keyed by file name. It is only read and written inside the
     * synchronized static getInstance methods.
     */
    private final static HashMap<String, PreferenceUtil> instances = new HashMap<String, PreferenceUtil>();
    private SharedPreferences sharedPreferences = null;
    /**
     * Instance for the default preferences file, created on the first getInstance() call.
     */
    private static PreferenceUtil instance = null;

    /**
     * Null selects the default preferences file, and any other value names a private preferences
     * file.
     */
    private String PREF_FILE;

    private PreferenceUtil() {
        this(null);
    }

    private PreferenceUtil(String prefFile) {
        this.PREF_FILE = prefFile;
        // Resolved once here and reused by every getter and setter, so AppContext.get() must
        // already return a usable context before the first getInstance call.
        sharedPreferences = getSharedPreferences();
    }

    public synchronized static PreferenceUtil getInstance() {
        if (instance == null)
            instance = new PreferenceUtil();
        return instance;
    }

    /**
     * Note: Getting the instance by using this method will set the context parameter in the various preferences methods to be ignored.
     * If this is required - please select getInstance() without a parameter and not getInstance(Context).
     */
    public synchronized static PreferenceUtil getInstance(Context context) {
        return getInstance();
    }

    public synchronized static PreferenceUtil getInstance(String prefFile) {
        // StringUtil.isEmpty treats null, "" and a single space as empty, so those names fall back
        // to the default instance and never create a named file.
        if (StringUtil.isEmpty(prefFile)) {
            return getInstance();
        } else {
            if (instances.get(prefFile) == null) {
                instances.put(prefFile, new PreferenceUtil(prefFile));
            }
            return (PreferenceUtil) instances.get(prefFile);
        }
    }

    public void deleteAllData() {
        // commit() writes synchronously before returning, and its boolean success result is
        // discarded here and in every setter.
        getEditor().clear().commit();
    }

    public void deleteValue(String key) {
        getEditor().remove(key).commit();
    }

    public boolean getBooleanPref(String key, boolean defaultValue) {
        boolean preference = defaultValue;

        preference = sharedPreferences.getBoolean(key, defaultValue);

        return preference;
    }

    public Context getContext() {
        return AppContext.get();
    }

    /**
     * Each call creates a separate Editor, and changes made through it take effect only when that
     * editor is committed.
     */
    public Editor getEditor() {
        return sharedPreferences.edit();
    }

    public float getFloatPref(String key, float defaultValue) {
        float preference = defaultValue;

        preference = sharedPreferences.getFloat(key, defaultValue);

        return preference;
    }

    public int getIntPref(String key, int defaultValue) {
        int preference = defaultValue;

        preference = sharedPreferences.getInt(key, preference);

        return preference;
    }

    public long getLongPref(String key, long defaultValue) {
        long id = defaultValue;
        id = sharedPreferences.getLong(key, defaultValue);

        return id;
    }

    /**
     * A missing key makes this pass "" to fromJson. The cast to T is unchecked, so a wrong type
     * only fails where the caller uses the result.
     */
    public <T extends Serializable> T getSerializableElement(Type type, String key) {
        String jsonArray = getStringPref(key, "");
        return (T) SerializationUtils.fromJson(jsonArray, type);
    }

    public SharedPreferences getSharedPreferences() {
        SharedPreferences sharedPreferences;
        // Uses the name fixed at construction: null means the app's default preferences, otherwise
        // the named file is opened in private mode.
        if (this.PREF_FILE == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        } else {
            sharedPreferences = getContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public String getStringPref(String key, String defaultValue) {
        String preference = defaultValue;
        preference = sharedPreferences.getString(key, preference);

        return preference;
    }

    public String[] getStringArrayPref(String key, String[] defaultValue) {
        return getStringArrayPref(key, defaultValue, DELIM);
    }

    public String[] getStringArrayPref(String key, String[] defaultValue, String delimiter) {
        String[] temp = defaultValue;
        // A null default lets a missing key be told apart from a stored value. Both a missing key
        // and a stored "" return defaultValue.
        String csvStr = getStringPref(key, null);
        if (csvStr != null && csvStr.length() > 0)
            temp = csvStr.split(delimiter);

        return temp;
    }

    public void removePref(String key) {

        Editor editor = getEditor();

        editor.remove(key);

        editor.commit();
    }

    public void setBooleanPref(String key, boolean value) {

        Editor editor = getEditor();

        editor.putBoolean(key, value);

        editor.commit();
    }

    public void setFloatPref(String key, float value) {

        Editor editor = getEditor();

        editor.putFloat(key, value);

        editor.commit();
    }

    public void setIntPref(String key, int value) {

        Editor editor = getEditor();

        editor.putInt(key, value);

        editor.commit();
    }

    public void setLongPref(String key, long value) {

        Editor editor = getEditor();

        editor.putLong(key, value);

        editor.commit();
    }

    public <T extends Serializable> void setSerializableElement(Serializable object, String key) {
        String jsonObject = SerializationUtils.toJson(object);
        setStringPref(key, jsonObject);
    }

    public void setStringPref(String key, String value) {

        Editor editor = getEditor();

        editor.putString(key, value);

        editor.commit();
    }

    public void setStringArrayPref(String key, String[] value) {
        setStringArrayPref(key, value, DELIM);
    }

    public void setStringArrayPref(String key, String[] value, String delimiter) {
        // A null array writes nothing and leaves any existing value in place. An empty array
        // stores "", which reads back as defaultValue.
        if (value != null) {
            String csvStr = "";
            for (int i = 0; i < value.length; i++) {

                if (i > 0) {
                    csvStr += delimiter;
                }

                // Joins without escaping, so ["a","b"] becomes "a,b", and an element that itself
                // contains the delimiter splits into extra items when read back.
                csvStr += value[i];
            }

            setStringPref(key, csvStr);
        }
    }

    public Map<String, ?> getAll() {
        return sharedPreferences.getAll();
    }
}

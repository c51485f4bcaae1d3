/*
 * Turns the stored remote configuration JSON into a flat map from key to text; empty or absent
 * JSON gives an empty map.
 */
package com.calletro.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The remote configuration's values as text, for the analytics agents' matching rules.
 */
public class RemotePropertiesUtil {
    public static Map<String, String> getParametersForMatching() {
        Map<String, String> parameters = new HashMap<>();
        String json = AppData.getRemoteConfigurationJson();
        if (StringUtil.isEmpty(json)) {
            return parameters;
        }
        try {
            JSONObject configuration = new JSONObject(json);
            for (Iterator<String> keys = configuration.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString writes non-string values out as text, so {"a":1,"b":true} gives "1"
                // and "true".
                parameters.put(key, configuration.optString(key));
            }
        } catch (JSONException e) {
            APLogger.error("RemotePropertiesUtil", "Invalid remote configuration", e);
        }
        return parameters;
    }
}

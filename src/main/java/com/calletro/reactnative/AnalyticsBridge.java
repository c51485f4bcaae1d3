/*
 * A React Native module, exposed to JS as "AnalyticsBridge", that forwards analytics events from
 * JS to AnalyticsAgentUtil. Building it also hands the React context to ReactAnalyticsAgent. Each
 * method flattens the JS map into string pairs with convertToMap, logs it at debug level, then
 * forwards it.
 */
package com.calletro.reactnative;

import com.calletro.analytics.AnalyticsAgentUtil;
import com.calletro.analytics.react.ReactAnalyticsAgent;
import com.calletro.util.APLogger;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsBridge extends ReactContextBaseJavaModule {

    public static final String ANALYTICS_BRIDGE = "AnalyticsBridge";

    public AnalyticsBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        // The context is set at construction, so the agent has it before any JS call arrives.
        ReactAnalyticsAgent.setReactContext(reactContext);
    }

    @Override
    public String getName() {
        return ANALYTICS_BRIDGE;
    }

    @ReactMethod
    public void postEvent(String eventName, ReadableMap readableMap) {
        // Plain events with a null map use the overload without data, while timed events always
        // send a map, which is empty when JS passes null.
        if (readableMap == null) {
            APLogger.getLogger().debug(ANALYTICS_BRIDGE, "Event: " + eventName);
            AnalyticsAgentUtil.logEvent(eventName);
        } else {
            Map<String, String> dataMap = convertToMap(readableMap);
            APLogger.getLogger().debug(ANALYTICS_BRIDGE, "Event: " + eventName, Collections.unmodifiableMap(dataMap));
            AnalyticsAgentUtil.logEvent(eventName, dataMap);
        }
    }

    @ReactMethod
    public void postTimedEvent(String eventName, ReadableMap readableMap) {
        Map<String, String> dataMap = convertToMap(readableMap);
        APLogger.getLogger().debug(ANALYTICS_BRIDGE, "Timed event start: " + eventName, Collections.unmodifiableMap(dataMap));
        AnalyticsAgentUtil.logTimedEvent(eventName, dataMap);
    }

    @ReactMethod
    public void endTimedEvent(String eventName, ReadableMap readableMap) {
        Map<String, String> dataMap = convertToMap(readableMap);
        APLogger.getLogger().debug(ANALYTICS_BRIDGE, "Timed event end: " + eventName, Collections.unmodifiableMap(dataMap));
        AnalyticsAgentUtil.endTimedEvent(eventName, dataMap);
    }

    /**
     * Values from toHashMap are turned into text with toString; JS numbers arrive as Double, so
     * {count: 3} becomes "count" -> "3.0".
     */
    private static Map<String, String> convertToMap(ReadableMap readableMap) {
        Map<String, String> stringStringMap = new HashMap<>();
        if (readableMap == null) {
            return stringStringMap;
        }
        for (Map.Entry<String, Object> stringObjectEntry : readableMap.toHashMap().entrySet()) {
            // Null values become an empty string rather than being dropped, so every key sent from
            // JS is kept.
            String value = "";
            if (stringObjectEntry.getValue() != null) {
                value = stringObjectEntry.getValue().toString();
            }
            stringStringMap.put(stringObjectEntry.getKey(), value);
        }
        return stringStringMap;
    }
}

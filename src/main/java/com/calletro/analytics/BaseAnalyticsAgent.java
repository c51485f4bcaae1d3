/*
 * Base class for analytics agents: most hooks are empty so that subclasses override them, while a
 * few logging methods merge the stored default properties into the event's parameter map.
 * initializeAnalyticsAgent must run before those merging methods, because its component injection
 * is what sets storage. setParams reads a raw attribute map to build a lowercase event blacklist,
 * which isNotBlacklisted checks, and it can also install a JSON-driven mapper through
 * createDefaultMapper. getConfiguration returns the raw blacklist string, and getExtraParameters
 * filters the remote matching parameters by a caller-chosen key set.
 */
package com.calletro.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.calletro.analytics.mapper.IMapper;
import com.calletro.analytics.mapper.Mapper;
import com.calletro.analytics.mapper.MapperConfiguration;
import com.calletro.di.component.ComponentHolder;
import com.calletro.util.APLogger;
import com.calletro.util.AnalyticsStorage.AnalyticsStorage;
import com.calletro.util.RemotePropertiesUtil;
import com.calletro.util.StringUtil;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAnalyticsAgent {

    /**
     * These are the attribute keys setParams reads; the blacklist arrives as one string that is
     * split on the delimiter below.
     */
    public static final String BLACKLISTED_EVENTS_KEY = "blacklisted_events";
    public static final String MAPPING_JSON_KEY = "events_mapper";
    public static final String BLACKLISTED_EVENTS_DELIMITER = ";";
    /**
     * Set by the component injection in initializeAnalyticsAgent; the default-merging methods
     * dereference it, so calling them earlier throws NullPointerException.
     */
    @Inject
    public AnalyticsStorage storage;

    /**
     * Lowercased blacklist; it stays null until setParams sees the blacklist key, and while it is
     * null every event passes isNotBlacklisted.
     */
    public Set<String> blackListEvents;
    /**
     * Raw blacklist string as received, kept so getConfiguration can hand it back unchanged.
     */
    public String originalsListEvents;
    /**
     * Runtime subclass name, used as the log tag.
     */
    public String clazz = this.getClass().getName();

    /**
     * Stays null until setMapper runs or createDefaultMapper gets a config with rules.
     */
    private IMapper mapper;

    /**
     * Copies into a new TreeMap, so getExtraParameters iterates in sorted key order and never
     * changes the source map.
     */
    private Map<String, String> getParamsForMatch() {
        Map<String, String> params_for_match = new TreeMap<String, String>();
        params_for_match.putAll(RemotePropertiesUtil.getParametersForMatching());
        return params_for_match;
    }

    /**
     * Merges the storage defaults into the caller's map in place; a null argument is swapped for a
     * local map the caller never sees. If getDefaultMapProperties throws, the map is left as it
     * was.
     */
    public void endTimedEvent(String event_name, TreeMap<String, String> timedEventParams) {
        if (timedEventParams == null) {
            timedEventParams = new TreeMap<String, String>();
        }

        try {
            timedEventParams.putAll(storage.getDefaultMapProperties());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the defaults in place the same way as endTimedEvent.
     */
    public void generalPlayerInfoEvent(Map<String, String> mapProperties) {
        if (mapProperties == null) {
            mapProperties = new TreeMap<String, String>();
        }

        try {
            mapProperties.putAll(storage.getDefaultMapProperties());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handlePlayerError(String reason) {
    }

    /**
     * Merges the defaults in place the same way as endTimedEvent.
     */
    public void logEvent(String name, TreeMap<String, String> extraParams) {
        if (extraParams == null) {
            extraParams = new TreeMap<String, String>();
        }

        try {
            extraParams.putAll(storage.getDefaultMapProperties());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logEvent(String name) {
    }

    public void startTrackingSession(Context context) {
    }

    public void stopTrackingSession(Context context) {
    }

    public void sendUserID(String userId) {
    }

    public void sendUserProperties(JSONObject properties) throws JSONException {

    }

    public void sendStandardProperties(JSONObject properties) {

    }

    public void trackCampaignParamsFromUrl(String url) {

    }

    public void analyticsSwitch(boolean enable) {

    }

    public void endTimedEvent(String event_name) {
    }

    public void startTimedEvent(String event_name) {
    }

    /**
     * Merges the defaults in place the same way as endTimedEvent.
     */
    public void startTimedEvent(String event_name, TreeMap<String, String> timedEventParams) {

        if (timedEventParams == null) {
            timedEventParams = new TreeMap<String, String>();
        }

        try {
            timedEventParams.putAll(storage.getDefaultMapProperties());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logRealTimeInteractionEvent(String interactionName) {
    }

    public void logRealTimeInteractionEvent(String interactionName, Map<String, String> data) {
    }

    /**
     * send screen view event
     *
     * @param activity
     * @param name     of the activity
     */
    public void setScreenView(Activity activity, String name) {
    }

    /**
     * add event to log
     *
     * @param name
     * @param data with extra params for the event
     */
    public void logVideoEvent(String name, TreeMap<String, String> data) {
    }

    /**
     * @param playheadPosition - time of video playback from start
     */
    public void logPlayEvent(long playheadPosition) {
    }

    /**
     * @param playheadPosition - time of video playback from start
     */
    public void logPauseEvent(long playheadPosition) {
    }

    /**
     * @param playheadPosition - time of video playback from start
     */
    public void logStopEvent(long playheadPosition) {
    }

    /**
     * @param playheadPosition - time of video playback from start when seek start
     */
    public void logSeekStartEvent(long playheadPosition) {
    }

    /**
     * @param playheadPosition - time of video playback from start when seek end
     */
    public void logSeekEndEvent(int playheadPosition) {
    }

    /**
     * @param playheadPosition - time of video playback from start when video end
     */
    public void logVideoEndEvent(long playheadPosition) {
    }

    public void logBufferingStartEvent() {

    }

    public void logBufferingEndEvent() {
    }

    public void logPlayerEnterBackground() {

    }

    public void createTracking(Context context) {

    }

    /**
     * Must run before endTimedEvent, logEvent, startTimedEvent or generalPlayerInfoEvent with
     * parameters, because this injection is what sets storage.
     */
    public void initializeAnalyticsAgent(Context context) {
        ComponentHolder.getInstance().getComponent().inject(this);
    }

    public void flushEvents(Context context) {
    }

    public void pauseTracking(Context context) {
    }

    public void resumeTracking(Context context) {
    }

    public void logResumeButtonPressed() {
    }

    public void logPauseButtonPressed() {
    }

    public void logFullscreenPressed(int fullscreenState) {
    }

    public void setParams(Map attrs) {

        // A null map returns at once and leaves the blacklist and the mapper untouched.
        if (attrs == null) {
            return;
        }

        if (attrs.containsKey(BLACKLISTED_EVENTS_KEY)) {
            // Replaces any earlier blacklist. For example, "Play;SEEK" becomes {"play","seek"} if
            // StringUtil.toArray splits on ";", which makes the lookup in isNotBlacklisted
            // case-insensitive.
            originalsListEvents = attrs.get(BLACKLISTED_EVENTS_KEY).toString();
            String[] blacklist = StringUtil.toArray(originalsListEvents, BLACKLISTED_EVENTS_DELIMITER);
            blackListEvents = new HashSet<>(listToLowercase(Arrays.asList(blacklist)));
        }

        if (attrs.containsKey(MAPPING_JSON_KEY)) {
            // Any failure while parsing or building the mapper is logged, and the previous mapper
            // is kept.
            try {
                String json = attrs.get(MAPPING_JSON_KEY).toString();

                // An empty JSON string is skipped, so the current mapper stays.
                if (!TextUtils.isEmpty(json)) {
                    createDefaultMapper(json);
                }
            } catch (Exception e) {
                APLogger.error(clazz, "Failed to initialize analytics mapper", e);
            }
        }
    }

    /**
     * Parses the JSON into a MapperConfiguration with Gson. A config with null or empty rules only
     * logs a warning and keeps the current mapper; otherwise a new Mapper replaces it. Parse
     * errors propagate to the caller, and setParams catches them.
     */
    public void createDefaultMapper(String json) {
        MapperConfiguration config = new GsonBuilder()
                .create()
                .fromJson(json, MapperConfiguration.class);
        if (config.getRules() == null || config.getRules().isEmpty()) {
            APLogger.getLogger().warn(clazz, "Invalid or empty mapper config json provided", new HashMap<String, Object>() {{
                put("json", json);
            }});
        } else {
            Mapper mapper = new Mapper();
            mapper.setConfiguration(config);
            setMapper(mapper);
            APLogger.debug(clazz, "Initialized default analytics mapper");
        }
    }

    /**
     * Holds only the blacklist, under the same key setParams reads, so passing the result back
     * into setParams rebuilds the same set; the map is empty when no blacklist was set.
     */
    public Map<String, String> getConfiguration() {
        Map<String, String> config = new HashMap<>();
        if (StringUtil.isNotEmpty(originalsListEvents))
            config.put(BLACKLISTED_EVENTS_KEY, originalsListEvents);
        return config;
    }

    public boolean isNotBlacklisted(String event) {
        // True when no blacklist exists, when the event fails StringUtil.isNotEmpty, or when its
        // lowercase form is not in the set. With blacklist {"play"}, "PLAY" gives false and
        // "pause" gives true.
        return blackListEvents == null || !StringUtil.isNotEmpty(event) || !blackListEvents.contains(event.toLowerCase());
    }

    public List<String> listToLowercase(List<String> list) {
        // Builds a new list and leaves the input unchanged; a null item throws
        // NullPointerException.
        List<String> loweredList = new ArrayList<>();

        for (String item : list) {
            loweredList.add(item.toLowerCase());
        }

        return loweredList;
    }

    /**
     * Keeps only the matching parameters whose keys are in the given set, and a null set yields an
     * empty map. For example, parameters {a=1, b=2} with the set {b, c} give {b=2}.
     */
    public Map<String, String> getExtraParameters(final Set<String> additionalParamsForCheck) {
        Map<String, String> extraParameters = new TreeMap<>();
        final Map<String, String> parametersForMatch = getParamsForMatch();

        for (String parameter : parametersForMatch.keySet()) {
            if (additionalParamsForCheck != null && additionalParamsForCheck.contains(parameter)) {
                extraParameters.put(parameter, parametersForMatch.get(parameter));
            }
        }

        return extraParameters;
    }

    public IMapper getMapper() {
        return mapper;
    }

    /**
     * Overrides any mapper built by setParams, and a later valid setParams call replaces this one
     * in turn.
     */
    public void setMapper(IMapper mapper) {
        this.mapper = mapper;
    }
}

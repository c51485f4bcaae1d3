/*
 * Fans analytics calls out to a list of plugin-provided agents, held by a singleton that is
 * created on first use. The list is built the first time it is needed, if analytics storage
 * reports analytics as enabled. onAnalyticsDataLoaded and setAnalyticsEnabled rebuild it. A build
 * stops the old agents, loads the ANALYTICS plugins, initializes them, starts sessions and sends
 * standard properties. Each public logging method gets the list from getAnalyticsAgentsList, calls
 * the matching agent method inside its own try/catch so that one throwing agent never stops the
 * rest, and then reports to APDebugUtil. Event maps become sorted copies in which empty values
 * read "N/A", and some calls are skipped by the agent blacklist or by the video filter flag.
 */
package com.calletro.analytics;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.calletro.analytics.mapper.AnalyticsEvent;
import com.calletro.analytics.mapper.IMapper;
import com.calletro.di.component.ComponentHolder;
import com.calletro.plugin_manager.Plugin;
import com.calletro.plugin_manager.PluginManager;
import com.calletro.util.APDebugUtil;
import com.calletro.util.APLogger;
import com.calletro.util.AnalyticsStorage.AnalyticsStorage;
import com.calletro.util.AppContext;
import com.calletro.util.PreferenceUtil;
import com.calletro.util.StringUtil;
import com.calletro.util.server.ServerUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the agent list, the injected storage, the video filter flag and the toast level. Most
 * members are static and reach this state through getInstance, so every caller shares one agent
 * list and one screen history.
 */
public class AnalyticsAgentUtil {

    public static String TAG = "AnalyticsAgentUtil";

    /**
     * Assigned once by getInstance under the class lock; every static method reads shared state
     * through it.
     */
    private static AnalyticsAgentUtil instance;
    /**
     * Null until the first build. clearAgents replaces it with an empty list rather than null, so
     * after a clear getAnalyticsAgentsList no longer builds agents on demand; only
     * createAnalyticsAgents brings them back.
     */
    private List<BaseAnalyticsAgent> analyticsAgentList;

    private static String ANALYTICS_SETTINGS_MODEL_KEY = "analytics_settings_model_key";

    /**
     * When true, play, pause, stop, player background, session start and pauseTracking calls skip
     * every agent. It is kept only in memory, so a new instance starts at false.
     */
    private boolean filterVideoEvents = false;

    /**
     * The screen that was current before the most recent setScreenView, read back by
     * popScreenView; it holds a single level of history.
     */
    private static String preScreenView = "N/A";
    /**
     * Preference key under which setToastLevel stores the ToastLevel constant name and the
     * constructor reads it back.
     */
    private static final String ANALYTICS_TOAST_LEVEL = "analytics_toast_key";

    /**
     * Set by the component injection at the start of the constructor; holds the latest screen
     * view, the enabled flag and the standard properties.
     */
    @Inject
    public AnalyticsStorage analyticsStorage;
    /**
     * Defaults to none, which shows no toasts until a stored or set level says otherwise.
     */
    private ToastLevel toastLevel = ToastLevel.none;

    /**
     * Injects dependencies, then restores the toast level from preferences. A stored name that
     * matches no ToastLevel constant makes valueOf throw IllegalArgumentException; the error is
     * logged, the bad preference is deleted and the level stays none, so the next start reads the
     * default.
     */
    private AnalyticsAgentUtil() {
        ComponentHolder.getInstance().getComponent().inject(this);

        String levelAsString = PreferenceUtil.getInstance().getStringPref(ANALYTICS_TOAST_LEVEL, ToastLevel.none.name());

        // An empty stored string skips parsing entirely and leaves the level at none.
        if (StringUtil.isNotEmpty(levelAsString)) {
            try {
                toastLevel = ToastLevel.valueOf(levelAsString);
            } catch (IllegalArgumentException e) {
                APLogger.error(TAG, "Failed to parse toast level " + levelAsString, e);
                PreferenceUtil.getInstance().deleteValue(ANALYTICS_TOAST_LEVEL);
            }
        }
    }

    /**
     * Checks once without the lock for the common path and again inside it, so two threads racing
     * on the first call still build a single instance, and the injection and preference read in
     * the constructor run only once.
     */
    public static AnalyticsAgentUtil getInstance() {
        if (instance == null) {
            synchronized (AnalyticsAgentUtil.class) {
                if (instance == null) {
                    instance = new AnalyticsAgentUtil();
                }
            }
        }

        return instance;
    }

    /**
     * Turns each initiated ANALYTICS plugin into an agent with its configuration applied, keeping
     * plugin order. If reading the plugin list fails, the result is an empty list. A plugin whose
     * instance is not a BaseAnalyticsAgent, or whose setParams throws, is logged and left out
     * while the others are kept.
     */
    private List<BaseAnalyticsAgent> getPluginsAgents() {

        List<BaseAnalyticsAgent> defs = new LinkedList<>();
        List<PluginManager.InitiatedPlugin> plugins = null;

        try {
            plugins = PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.ANALYTICS);
        } catch (Exception e) {
            APLogger.error(TAG, "fail to read analytic plugins list", e);
        }

        if (plugins != null) {

            for (PluginManager.InitiatedPlugin plugin : plugins) {

                try {
                    BaseAnalyticsAgent base = (BaseAnalyticsAgent) plugin.instance;
                    // Params are applied before the agent joins the list, so each agent has its
                    // configuration by the time initializeAgents runs.
                    base.setParams(plugin.configuration);
                    defs.add(base);
                } catch (Exception e) {
                    APLogger.error(TAG, "fail to add analytic agent", e);
                }
            }
        }

        return defs;
    }

    public ToastLevel getToastLevel() {
        return toastLevel;
    }

    /**
     * Labels passed to APDebugUtil to classify each reported call; they do not change what agents
     * receive.
     */
    public enum DataTypes {
        EVENT,
        TIME_EVENT_START,
        TIME_EVENT_END,
        PLAYER_EVENT,
        SCREEN_VIEW,
        USER_PROPERTY,
        STANDART_PROPERTIES,
        REAL_TIME_EVENT
    }

    /**
     * Asks every agent to create tracking for the context. Fetching the list may first build the
     * agents, if none were built yet and analytics is enabled.
     */
    public static void createTracking(Context context) {
        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.createTracking(context);
            }catch (Throwable t){
                handleException(t);
            }
        }
        APDebugUtil.logAnalyticsEventData(AnalyticsAgentUtil.DataTypes.EVENT, analyticsAgents, "createTracking", "createTracking");
    }

    /**
     * Rebuilds the agent list in a fixed order: stop and drop the old agents, load the plugin
     * agents, publish the new list, initialize each agent, start sessions, then have storage set
     * and send standard properties. The list must be published before initializeAgents and
     * startActivityTrackingSessions, because both read it back through getAnalyticsAgentsList.
     * Before that point they would find only the empty list left by clearAgents and reach no
     * agent.
     */
    private List<BaseAnalyticsAgent> createAnalyticsAgents(Context context) {

        clearAgents(context);
        List<BaseAnalyticsAgent> analyticsAgents = new LinkedList<>();

        analyticsAgents.addAll(getPluginsAgents());
        setAnalyticsAgentsList(analyticsAgents);

        initializeAgents(context);
        startActivityTrackingSessions(context);

        // Standard properties are sent only after sessions have started. A JSONException or
        // IllegalAccessException is logged, and the new list is still returned.
        JSONObject properties = new JSONObject();

        try {
            analyticsStorage.setStandardProperties(properties);
            analyticsStorage.sendAnalyticsProperties();
        } catch (JSONException | IllegalAccessException e) {
            APLogger.error(TAG, "fail to update providers", e);
        }

        return analyticsAgents;
    }

    /**
     * Replaces any value StringUtil.isEmpty reports as empty with the placeholder. For example, ""
     * becomes "N/A", while "Sports" is returned unchanged.
     */
    public static String getAnalyticsString(String value) {
        String analyticsString = value;
        if (StringUtil.isEmpty(analyticsString)) {
            analyticsString = "N/A";
        }
        return analyticsString;
    }
    /**
     * Calls initializeAnalyticsAgent on each agent in list order; a throwing agent is logged and
     * the remaining agents are still initialized.
     */
    private static void initializeAgents(Context context) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.initializeAnalyticsAgent(context);
            }catch (Throwable t){
                handleException(t);
            }
        }
        APDebugUtil.logAnalyticsEventData(AnalyticsAgentUtil.DataTypes.EVENT, analyticsAgents,
                "initializeAnalyticsAgent", "initializeAnalyticsAgent");
    }

    /**
     * Shared catch handler for every agent call. It logs the throwable's simple class name, its
     * message and the stack. For example, a NullPointerException without a message logs as
     * "Exception NullPointerException null".
     */
    private static void handleException(Throwable throwable) {
        String name = throwable.getClass().getSimpleName();
        String message = throwable.getMessage();
        APLogger.error(TAG, "Exception " + name + " " + message, throwable);
    }

    /**
     * Reads the field directly instead of calling getAnalyticsAgentsList, so a list that was never
     * built is skipped rather than built just to be stopped. Each existing agent has its session
     * stopped, the old list (possibly null) is reported, and the field is then set to an empty
     * list.
     */
    private static void clearAgents(Context context) {

        List<BaseAnalyticsAgent> analyticsAgents = AnalyticsAgentUtil.getInstance().analyticsAgentList;

        if (analyticsAgents != null) {
            for (BaseAnalyticsAgent agent : analyticsAgents) {
                try {
                    agent.stopTrackingSession(context);
                }catch (Throwable t){
                    handleException(t);
                }
            }
        }

        APDebugUtil.logAnalyticsEventData(AnalyticsAgentUtil.DataTypes.EVENT, analyticsAgents, "clearAgents", "clearAgents");

        AnalyticsAgentUtil.getInstance().setAnalyticsAgentsList(new LinkedList<BaseAnalyticsAgent>());
    }

    /**
     * Records the new screen in storage, then tells every agent; no blacklist or video filter
     * applies.
     */
    public static void setScreenView(Activity activity, String screenName) {

        try {
            // The previous screen is read before the new one is stored; in the other order
            // preScreenView would equal the new screen. A storage failure is logged and the agents
            // are still notified.
            preScreenView = getInstance().analyticsStorage.getLatestScreenView();
            getInstance().analyticsStorage.setScreenView(screenName);
        } catch (Exception e) {
            APLogger.error(TAG, "can't set screen name", e);
        }

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.setScreenView(activity, screenName);
            }catch (Throwable t){
                handleException(t);
            }
        }

        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.SCREEN_VIEW, analyticsAgents, screenName, "setScreenView");
    }

    /**
     * Joins prefix and suffix with DELIMITER_SIGN. For example, ("Shows", "Drama") gives "Shows -
     * Drama", ("", "Drama") gives "N/A - Drama", and ("Shows", "") gives "Shows".
     */
    public static void setScreenView(Activity activity, String prefix, String suffix) {

        if (StringUtil.isEmpty(prefix)) {
            prefix = "N/A";
        }

        StringBuilder builder = new StringBuilder(prefix);

        if (StringUtil.isNotEmpty(suffix)) {
            builder.append(AnalyticsAgentUtil.DELIMITER_SIGN).append(suffix);
        }

        setScreenView(activity, builder.toString());
    }

    /**
     * Sends the stored previous screen again, then resets it. Tracing setScreenView("Home"), then
     * setScreenView("Settings"): preScreenView is "Home". The pop sends "Home", which briefly sets
     * preScreenView to "Settings" before it becomes "N/A". A second pop therefore sends "N/A".
     */
    public static void popScreenView(Activity activity) {
        setScreenView(activity, preScreenView);
        preScreenView = "N/A";    }

    /**
     * Reads the current screen from storage, not from preScreenView.
     */
    public static String getLatestScreenName() {
        return getInstance().analyticsStorage.getLatestScreenView();
    }

    /**
     * Sends the raw event string to every agent, with no blacklist check and no debug toast.
     */
    public static void logRealTimeInteractionEvent(String event) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.logRealTimeInteractionEvent(event);
            }catch (Throwable t){
                handleException(t);
            }
        }

        APDebugUtil.logAnalyticsEventData(AnalyticsAgentUtil.DataTypes.REAL_TIME_EVENT, analyticsAgents, "logRealTimeInteractionEvent", "logRealTimeInteractionEvent");
    }

    /**
     * The caller's map goes to the agents as it is. It is not turned into the sorted, "N/A"-filled
     * copy that logEvent builds.
     */
    public static void logRealTimeInteractionEvent(String key, Map<String, String> map) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.logRealTimeInteractionEvent(key, map);
            }catch (Throwable t){
                handleException(t);
            }
        }

        APDebugUtil.logAnalyticsEventData(AnalyticsAgentUtil.DataTypes.REAL_TIME_EVENT, analyticsAgents, "logRealTimeInteractionEvent", "logRealTimeInteractionEvent", map);
    }

    /**
     * Delegates with an empty map, so the event still gets the general parameters and still passes
     * through the blacklist and mapper checks.
     */
    public static void logEvent(String key) {
        logEvent(key, new HashMap<String, String>());
    }

    /**
     * Lets a per-agent mapper rewrite or drop an event before it reaches that agent. Mapped params
     * are copied into a new TreeMap, so the agent gets a sorted map of its own; a mapped event
     * with null params is passed on with null.
     */
    private static void logMappedEvent(IMapper mapper, BaseAnalyticsAgent agent, AnalyticsEvent analyticsEvent) {

        AnalyticsEvent event = mapper.map(analyticsEvent);

        if (event == null) {
            // the mapper filtered this event out
            return;
        }

        agent.logEvent(event.getName(), event.getParams() != null ? new TreeMap<>(event.getParams()) : null);
    }

    /**
     * Normalizes the map, merges in the general parameters, and logs and toasts once. It then
     * sends the event to each agent whose blacklist allows the key, either directly or through
     * that agent's mapper.
     */
    public static void logEvent(String key, Map<String, String> map) {

        // A non-null map is copied and normalized, leaving the caller's map untouched. For
        // example, {"b": "", "a": "x"} becomes {"a": "x", "b": "N/A"} in key order.
        TreeMap<String, String> resultMap = map != null ? getAnalyticsMap(map) : new TreeMap<String, String>();

        // General parameters are merged in unless the caller's map already has the "Rivers
        // Configuration ID" key. A null map is treated as an empty one.
        if (!resultMap.containsKey("Rivers Configuration ID")) {
            // putAll overwrites any caller key that has the same name as a general parameter.
            resultMap.putAll(Utility.getGeneralParameters());
        }

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();

        // The debug log and the toast happen once per call, before any agent is called, and show
        // the merged map including the general parameters.
        logEvent(key, "logEvent", resultMap, analyticsAgents);

        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                if (agent.isNotBlacklisted(key)) {

                    IMapper mapper = agent.getMapper();
                    if (mapper == null) {
                        // Agents without a mapper all receive the same resultMap instance, in list
                        // order.
                        agent.logEvent(key, resultMap);
                    } else {
                        // Each agent with a mapper gets its own AnalyticsEvent that wraps the
                        // shared resultMap.
                        logMappedEvent(mapper, agent, new AnalyticsEvent(key, resultMap));
                    }
                }
            }catch (Throwable t){
                handleException(t);
            }
        }
    }

    /**
     * Returns null for a null map; otherwise returns a sorted copy whose empty values are replaced
     * by "N/A". Rewriting values with put inside the entry loop is allowed, because every key
     * already exists, so the TreeMap is not structurally modified. Because the copy uses natural
     * String ordering, a map with a null key throws NullPointerException when it is copied.
     */
    public static TreeMap<String, String> getAnalyticsMap(Map<String, String> map) {
        TreeMap<String, String> resultMap = null;

        if (map != null) {
            resultMap = new TreeMap<>(map);

            for (Map.Entry<String, String> item : resultMap.entrySet()) {
                resultMap.put(item.getKey(), AnalyticsAgentUtil.getAnalyticsString(item.getValue()));
            }
        }
        return resultMap;
    }

    /**
     * Writes the debug log, then shows a short toast on the application context unless the toast
     * level is none. Basic shows "prefix: key". Detailed adds one "name: value" line per param,
     * for example "logEvent: Mute" followed by "Channel name: News". Null params limit even a
     * detailed toast to the first line.
     */
    private static void logEvent(String key, String prefix, Map<String, String> params, List<BaseAnalyticsAgent> agents) {
        String message = prefix + ": " + key;

        APLogger.getLogger().debug(TAG, message, APDebugUtil.getAnalyticsEventData(agents, prefix, params));
        // The level is read on every call, so a setToastLevel change applies to the very next
        // event.
        ToastLevel toastLevel = AnalyticsAgentUtil.getInstance().getToastLevel();
        if(toastLevel != ToastLevel.none){
            final StringBuilder toastMessage = new StringBuilder(message);
            if (toastLevel == ToastLevel.detailed && params != null) {
                for(Map.Entry<String, String> entry : params.entrySet()){
                    toastMessage.append("\n").append(entry.getKey()).append(": ").append(entry.getValue());
                }
            }
            Context context = AppContext.get();
            Toast.makeText(context, toastMessage.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a parameterless timed event on each agent whose blacklist allows the key; the log and
     * toast receive null params.
     */
    public static void logTimedEvent(String key) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();

        logEvent(key, "logTimedEvent", null, analyticsAgents);
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                if (agent.isNotBlacklisted(key)) {
                    agent.startTimedEvent(key);
                }
            }catch (Throwable t){
                handleException(t);
            }
        }
    }

    /**
     * The log and toast show the caller's raw map, while the agents get the normalized copy; a
     * null map reaches the agents as null.
     */
    public static void logTimedEvent(String key, Map<String, String> map) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();

        logEvent(key, "logTimedEvent", map, analyticsAgents);
        TreeMap<String, String> eventMap = getAnalyticsMap(map);
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                if (agent.isNotBlacklisted(key)) {
                    agent.startTimedEvent(key, eventMap);
                }
            }catch (Throwable t){
                handleException(t);
            }
        }
    }

    /**
     * Ends the timed event on each agent that allows the key, then reports it to APDebugUtil as
     * TIME_EVENT_END.
     */
    public static void endTimedEvent(String key) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();

        logEvent(key, "endTimedEvent", null, analyticsAgents);
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                if (agent.isNotBlacklisted(key)) {
                    agent.endTimedEvent(key);
                }
            }catch (Throwable t){
                handleException(t);
            }
        }

        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.TIME_EVENT_END, analyticsAgents, key, "endTimedEvent");
    }

    /**
     * Works like logTimedEvent(String, Map) with agents receiving the normalized copy, but unlike
     * endTimedEvent(String) it makes no APDebugUtil display call.
     */
    public static void endTimedEvent(String key, Map<String, String> map) {
        TreeMap<String, String> eventMap = getAnalyticsMap(map);
        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();

        logEvent(key, "endTimedEvent", map, analyticsAgents);
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                if (agent.isNotBlacklisted(key)) {
                    agent.endTimedEvent(key, eventMap);
                }
            }catch (Throwable t){
                handleException(t);
            }
        }
    }

    /**
     * Stores the given list as it is. Null lets the next getAnalyticsAgentsList build agents again
     * if analytics is enabled; an empty list prevents that.
     */
    public static void setAnalyticsAgentsList(List<BaseAnalyticsAgent> analyticsAgentsList) {
        getInstance().analyticsAgentList = analyticsAgentsList;
    }

    /**
     * Forwards the error text to every agent; neither the blacklist nor the video filter applies.
     */
    public static void handlePlayerError(String message) {
        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.handlePlayerError(message);
            }catch (Throwable t){
                handleException(t);
            }
        }

        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, message, "handlePlayerError");
    }

    /**
     * Agents receive the normalized copy and the debug display receives the raw map; a null map
     * reaches the agents as null.
     */
    public static void generalPlayerInfoEvent(Map<String, String> map) {

            TreeMap<String, String> eventMap = getAnalyticsMap(map);

            List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
            for (BaseAnalyticsAgent agent : analyticsAgents) {
                try {
                    agent.generalPlayerInfoEvent(eventMap);
                }catch (Throwable t){
                    handleException(t);
                }
            }

            APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents,
                    "generalPlayerInfoEvent", "generalPlayerInfoEvent", map);
    }

    /**
     * Passes the int time unchanged to every agent; the video filter does not apply.
     */
    public static void logFullscreenPressed(int time) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.logFullscreenPressed(time);
            }catch (Throwable t){
                handleException(t);
            }
        }

        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logFullscreenPressed", "logFullscreenPressed");
    }

    /**
     * Besides notifying the agents, puts the position into a small map for the debug display only.
     * For example, time 12000 is shown as "position": "12000".
     */
    public static void logSeekStartEvent(long time) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.logSeekStartEvent(time);
            }catch (Throwable t){
                handleException(t);
            }
        }

        Map<String, String> map = new HashMap<>();
        map.put("position", Long.toString(time));

        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logSeekStartEvent", "logSeekStartEvent", map);
    }

    /**
     * Same as the seek-start path, but takes an int position, which Integer.toString formats for
     * the debug map.
     */
    public static void logSeekEndEvent(int time) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.logSeekEndEvent(time);
            }catch (Throwable t){
                handleException(t);
            }
        }

        Map<String, String> map = new HashMap<>();
        map.put("position", Integer.toString(time));

        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logSeekEndEvent", "logSeekEndEvent", map);
    }

    /**
     * Buffering calls are not gated by filterVideoEvents, so they reach the agents even while
     * video events are disabled.
     */
    public static void logBufferingStartEvent() {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.logBufferingStartEvent();
            }catch (Throwable t){
                handleException(t);
            }
        }

        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logBufferingStartEvent", "logBufferingStartEvent");
    }

    public static void logBufferingEndEvent() {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.logBufferingEndEvent();
            }catch (Throwable t){
                handleException(t);
            }
        }
        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logBufferingEndEvent", "logBufferingEndEvent");
    }

    /**
     * Every agent receives the object, even when it is null or empty; only a non-null, non-empty
     * object is reported to APDebugUtil.
     */
    public static void sendStandartProperties(JSONObject jsonObject) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.sendStandardProperties(jsonObject);
            } catch (Throwable t) {
                handleException(t);
            }
        }

        if (jsonObject != null && jsonObject.length() > 0) {
            APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.STANDART_PROPERTIES, analyticsAgents,
                    jsonObject.toString(), "sendStandardProperties");
        }
    }

    /**
     * Same delivery rule as standard properties: the agents always get the object, and the debug
     * display runs only when it has at least one entry.
     */
    public static void sendUserProperties(JSONObject jsonObject) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.sendUserProperties(jsonObject);
            }catch (Throwable t){
                handleException(t);
            }
        }

        if (jsonObject != null && jsonObject.length() > 0) {
            APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.USER_PROPERTY, analyticsAgents,
                    jsonObject.toString(), "sendUserProperties");
        }
    }

    /**
     * Reads the field directly, so flushing never builds agents; a null list skips the loop and is
     * still reported.
     */
    public static void flushEvents(Context context) {

        List<BaseAnalyticsAgent> analyticsAgents = AnalyticsAgentUtil.getInstance().analyticsAgentList;

        if (analyticsAgents != null) {
            for (BaseAnalyticsAgent agent : analyticsAgents) {
                try {
                    agent.flushEvents(context);
                }catch (Throwable t){
                    handleException(t);
                }
            }
        }
        APDebugUtil.logAnalyticsEventData(AnalyticsAgentUtil.DataTypes.EVENT, analyticsAgents,
                "flushEvents", "flushEvents");
    }

    /**
     * Skipped entirely while video events are disabled, including the debug display.
     */
    public static void logPlayEvent(long time) {

        if (!getInstance().filterVideoEvents) {
            List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
            for (BaseAnalyticsAgent agent : analyticsAgents) {
                try {
                    agent.logPlayEvent(time);
                }catch (Throwable t){
                    handleException(t);
                }
            }
            APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logPlayEvent", "logPlayEvent");
        }
    }

    public static void logPauseEvent(long time) {

        if (!getInstance().filterVideoEvents) {
            List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
            for (BaseAnalyticsAgent agent : analyticsAgents) {
                try {
                    agent.logPauseEvent(time);
                }catch (Throwable t){
                    handleException(t);
                }
            }
            APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logPauseEvent", "logPauseEvent");
        }
    }

    public static void logStopEvent(long time) {

        if (!getInstance().filterVideoEvents) {
            List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
            for (BaseAnalyticsAgent agent : analyticsAgents) {
                try {
                    agent.logStopEvent(time);
                }catch (Throwable t){
                    handleException(t);
                }
            }
            APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logStopEvent", "logStopEvent");
        }
    }

    /**
     * Not gated by filterVideoEvents, so a video end still reaches the agents while play, pause
     * and stop are filtered.
     */
    public static void logVideoEndEvent(long time) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.logVideoEndEvent(time);
            }catch (Throwable t){
                handleException(t);
            }
        }

        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logVideoEndEvent", "logVideoEndEvent");
    }

    /**
     * Skipped entirely while video events are disabled.
     */
    public static void logPlayerEnterBackground() {

        if (!getInstance().filterVideoEvents) {
            List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
            for (BaseAnalyticsAgent agent : analyticsAgents) {
                try {
                    agent.logPlayerEnterBackground();
                } catch (Throwable t) {
                    handleException(t);
                }
            }
            APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logPlayerEnterBackground", "logPlayerEnterBackground");
        }
    }

    /**
     * Hands the URL unchanged to every agent; any parsing of campaign params happens in the
     * agents.
     */
    public static void trackCampaignParamsFromUrl(String fromUrl) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.trackCampaignParamsFromUrl(fromUrl);
            } catch (Throwable t) {
                handleException(t);
            }
        }

        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.EVENT, analyticsAgents, "trackCampaignParamsFromUrl", "trackCampaignParamsFromUrl");
    }

    /**
     * Player button calls such as this one ignore both the blacklist and the video filter.
     */
    public static void logResumeButtonPressed() {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.logResumeButtonPressed();
            }catch (Throwable t){
                handleException(t);
            }
        }

        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logResumeButtonPressed", "logResumeButtonPressed");
    }

    /**
     * Same delivery as logResumeButtonPressed, reported as a PLAYER_EVENT.
     */
    public static void logPauseButtonPressed() {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.logPauseButtonPressed();
            }catch (Throwable t){
                handleException(t);
            }
        }

        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, "logPauseButtonPressed", "logPauseButtonPressed");
    }

    /**
     * Gated by filterVideoEvents. Because createAnalyticsAgents calls this method, a rebuild done
     * while video events are disabled starts no tracking sessions.
     */
    public static void startActivityTrackingSessions(Context context) {

        if (!getInstance().filterVideoEvents) {
            List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
            for (BaseAnalyticsAgent agent : analyticsAgents) {
                try {
                    agent.startTrackingSession(context);
                } catch (Throwable t) {
                    handleException(t);
                }
            }

            APDebugUtil.logAnalyticsEventData(AnalyticsAgentUtil.DataTypes.EVENT, analyticsAgents, "startTrackingSession", "startTrackingSession");
        }
    }

    /**
     * Gated by filterVideoEvents, while resumeTracking below is not, so a resume can reach the
     * agents while a pause is filtered.
     */
    public static void pauseTracking(Context context) {

        if (!getInstance().filterVideoEvents) {
            List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
            for (BaseAnalyticsAgent agent : analyticsAgents) {
                try {
                    agent.pauseTracking(context);
                }catch (Throwable t){
                    handleException(t);
                }
            }
            APDebugUtil.logAnalyticsEventData(AnalyticsAgentUtil.DataTypes.EVENT, analyticsAgents, "pauseTracking", "pauseTracking");
        }
    }

    /**
     * Calls resumeTracking on every agent with no video filter check.
     */
    public static void resumeTracking(Context context) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.resumeTracking(context);
            }catch (Throwable t){
                handleException(t);
            }
        }

        APDebugUtil.logAnalyticsEventData(AnalyticsAgentUtil.DataTypes.EVENT, analyticsAgents, "resumeTracking", "resumeTracking");
    }

    /**
     * Returns the configuration of the first agent that is an instance of clazz, in list order, so
     * a subclass agent also matches. It returns null for a null class or when no agent matches,
     * and fetching the list may build the agents first.
     */
    public Map<String, String> getAgentConfiguration(Class<? extends BaseAnalyticsAgent> clazz){
        if(clazz != null){
            for(BaseAnalyticsAgent agent : getAnalyticsAgentsList()){
                if(clazz.isInstance(agent)){
                    return agent.getConfiguration();
                }
            }
        }
        return null;
    }

    /**
     * Adds the host base URL under the "Server URL" key. params must not be null, since put is
     * called on it directly.
     */
    public static void addBasicParams(Map<String, String> params) {
        params.put(SERVER_ENVIRONMENT, ServerUtil.getHostBaseUrl());
    }

    /**
     * Returns the current list, building it first if it was never built and storage reports
     * analytics as enabled. The building runs on AppContext.get().
     */
    public static List<BaseAnalyticsAgent> getAnalyticsAgentsList() {

        AnalyticsAgentUtil mainInstance = getInstance();
        List<BaseAnalyticsAgent> analyticsAgentsList = mainInstance.analyticsAgentList;

        if (analyticsAgentsList == null && mainInstance.getAnalyticsEnabled()) {
            analyticsAgentsList = mainInstance.createAnalyticsAgents(AppContext.get());
        }

        // When analytics is disabled and nothing has been built, a fresh empty list is returned on
        // each call without being stored, so enabling analytics later can still build the agents
        // on first use.
        if (analyticsAgentsList == null) {
            analyticsAgentsList = new LinkedList<>();
        }

        return analyticsAgentsList;
    }

    /**
     * Builds a name from sn and system, then passes categoryID on as the suffix. For example,
     * ("Home", "Live", "12") gives "Home - Live - 12", and ("", "", "12") gives "N/A - 12".
     */
    public static void setScreenView(Activity activity, String sn, String system, String categoryID) {

        if (StringUtil.isEmpty(sn)) {
            sn = "N/A";
        }

        String screenName = sn;
        if (StringUtil.isNotEmpty(system)) {
            screenName = screenName + AnalyticsAgentUtil.DELIMITER_SIGN + system;
        }

        setScreenView(activity, screenName, categoryID);
    }

    /**
     * When analytics is enabled, rebuilds every agent and then logs APPLICATION_STARTED through
     * logEvent, so the launch event carries the general parameters and reaches the freshly
     * initialized agents.
     */
    public void onAnalyticsDataLoaded(Context context) {
        if (getInstance().getAnalyticsEnabled()) {
            AnalyticsAgentUtil.getInstance().createAnalyticsAgents(context);
            AnalyticsAgentUtil.logEvent(AnalyticsAgentUtil.APPLICATION_STARTED);
        }
    }

    /**
     * Turns on the filter that skips play, pause, stop, background, session start and
     * pauseTracking calls.
     */
    public void disableVideoEvents() {
        filterVideoEvents = true;
    }

    /**
     * Clears the filter; calls made while it was set are not replayed.
     */
    public void enableVideoEvents() {
        filterVideoEvents = false;
    }

    /**
     * Acts only when the stored flag actually changes, so repeated calls with the same value do
     * nothing. When enabling, the flag is stored and the agents are rebuilt before
     * analyticsSwitch(true), so the new agents receive it. When disabling, analyticsSwitch(false)
     * runs before clearAgents, so the agents hear it before they are stopped and dropped.
     */
    public void setAnalyticsEnabled(boolean isEnabled, Context context) {
        AnalyticsStorage analyticsStorage = AnalyticsAgentUtil.getInstance().analyticsStorage;
        if (analyticsStorage.getAnalyticsEnabled() != isEnabled) {
            analyticsStorage.setAnalyticsEnabled(isEnabled);
            if (isEnabled) {
                // initialize all agents
                AnalyticsAgentUtil.getInstance().createAnalyticsAgents(context);
                analyticsSwitch(true);
            } else {
                analyticsSwitch(false);
                clearAgents(context);
            }
        }
    }

    /**
     * Tells every current agent whether analytics is on, and reports the value to APDebugUtil as
     * "isEnabled": "true" or "false".
     */
    private static void analyticsSwitch(boolean isEnabled) {

        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();
        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                agent.analyticsSwitch(isEnabled);
            }catch (Throwable t){
                handleException(t);
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("isEnabled", Boolean.toString(isEnabled));
        APDebugUtil.logAnalyticsEventData(AnalyticsAgentUtil.DataTypes.EVENT, analyticsAgents, "analyticsSwitch", "analyticsSwitch", params);
    }

    /**
     * Reads the flag from storage on each call; no copy is kept here.
     */
    public boolean getAnalyticsEnabled() {
        return analyticsStorage.getAnalyticsEnabled();
    }

    /**
     * Updates the in-memory level and persists its name. toastLevel must not be null, since name()
     * is called on it after the field is set.
     */
    public void setToastLevel(ToastLevel toastLevel) {
        this.toastLevel = toastLevel;
        PreferenceUtil.getInstance().setStringPref(ANALYTICS_TOAST_LEVEL, toastLevel.name());
    }

    /**
     * The constant names are what the preferences store. Renaming one makes a stored value fail
     * valueOf on the next start, which resets the level to none.
     */
    public enum ToastLevel {
        none,
        basic,
        detailed
    }

    public static final String PURCHASE_TYPE = "Subscription";
    /**
     * Separator that the screen-view overloads place between name parts.
     */
    public final static String DELIMITER_SIGN = " - ";

    // ATOM content type
    public static final String ATOM_ARTICLE = "ATOM Article";
    public static final String ATOM_AUDIO = "ATOM Audio";
    public static final String FACEBOOK_DIALOG_OPENED = "Facebook Dialog Opened";
    public static final String SHARE_ON_FACEBOOK = "Facebook Share Posted";
    public static final String ATOM_FEED = "ATOM Feed";
    public static final String ATOM_PHOTO_GALLERY = "ATOM Photo Gallery";
    public static final String ATOM_VIDEO_ARTICLE = "ATOM Video Article";
    public static final String ATOM_ENTRY = "ATOM Entry";
    public static final String TAKEOVER_EVENT = "Takeover Event";
    public static final String VIDEO_PREROLL_PLAYED = "Video Preroll Played";

    // Event Name
    public static final String TAKEOVER_ACTIVITY = "Takeover Activity";
    public static String EPG_REMIDER_CLICKED = "EPG Screen: Personal Reminder was Turned On/Off";
    public static final String CHANNEL_SCHEDULE_PROGRAM_CLICKED = "Channel Schedule: Program Clicked";
    public static final String CHANNEL_TAPPED = "Channel tapped";
    public static final String UGC_FORM_SUBMITTED = "UGC From Submitted";
    public static final String LOGOUT = "Logout";

    // Event Property
    public static final String LIVE = "Live";
    public static final String INTERMEDIATE = "Intermediate";
    public static final String GENERIC = "Generic";
    public static final String GENERIC_CATEGORY = "Generic Category";
    public static final String INLINE_PLAYER = "Inline Player";
    public static final String FS_PLAYER = "Full screen Player";
    public static final String SEASON = "Season";
    public static final String RENEWABLE = "Renewable";
    public static final String SUBSCRIPTION_TYPE = "Subscription Type";
    public static final String TLC_CATEGORY = "TLC Category";

    // Event Name
    public static final String PLAY_CHANNEL = "Play Channel";
    public static final String PLAY_VOD_ITEM = "Play VOD Item";

    // Event Name
    public static final String FAVORITES_SCREEN = "Favorites";
    public static final String MUTE = "Mute";
    public static final String UNMUTE = "Unmute";

    public static final String SETTING_SCREEN = "Setting";
    public static final String MULTI_CHANNEL_EPG = "Multichannel EPG";
    public static final String SINGLE_CHANNEL_EPG = "SingleChannel EPG";
    public static final String WEB_VIEW = "WebView";

    // Events and Properties
    public static final String ABOUT_PAGE_OPENED = "About Page Opened";

    public static final String CHANNEL_NAME = "Channel name";
    public static final String ITEM_TITLE = "Item Title";
    public static final String ITEM_DURATION = "Item Duration";

    public static final String KEY_ANALYTICS_CUSTOM_PROPERTIES = "analyticsCustomProperties";

    public static final String VIEW = "View";
    public static final String FB_CHAT_LOGIN_SUCCEEDED = "Facebook chat - fb login succeeded";
    public static final String FB_CHAT_INTRO_SCREEN_NEXT = "Facebook chat - intro screen next";
    public static final String FB_CHAT_CHAT_BUTTON_CLICKED = "Facebook chat - chat button clicks";
    public static final String FB_CHAT_CHAT_BUTTON_CLICKS_PARAM = "chat button clicks params";
    public static final String FB_CHAT_CHAT_CHANGED_TO_ON = "change to on";
    public static final String FB_CHAT_CHAT_CHANGED_TO_OFF = "change to off";
    public static final String FB_CHAT_CHAT_FIRST_TIME = "first time";
    public static final String FB_CHAT_VOD_EVENT = "Facebook Chat - Chat in VOD";
    public static final String FB_CHAT_ID_PARAM = "Video ID";
    public static final String FB_CHAT_HOUR_PARAM = "Hour of Day";
    public static final String FB_CHAT_CHANNEL_EVENT = "Facebook Chat - Chat in Live";
    public static final String FB_CHAT_INVITE_SENT_EVENT = "Facebook Chat - Invite sent";
    public static final String FB_CHAT_INVITE_NUM_PARAM = "Num of friends invited";
    public static final String FB_CHAT_OPEN_INVITE_DIALOG_EVENT = "Facebook Chat - Invite dialog";




    public static final String SUBSCRIBER = "Subscriber";

    // Ad Networks
    public static final String AD_PROVIDER = "Ad Provider";

    // Configuration Modes
    public static final String AD_CONFIGURATION_SOURCE = "Configuration Source";
    public static final String AD_CMS_CONFIGURATION_FIELD = "CMS Configuration Field";

    // Banner constants
    public static final String AD_UNIT_ID = "Ad Unit";
    public static final String AD_VIEWABLE = "Viewable";
    public static final String BANNER_LOCATION = "Banner Location";
    public static final String BANNER_TYPE = "Banner Type";
    public static final String BANNER_TAP = "Tap Banner";
    public static final String BANNER_IMPRESSION = "Banner Impression";
    public static final String AD_BANNER_PRESSED = "Ad Banner Pressed";

    public static final String WATCH_VIDEO_ADVERTISEMENT = "Watch Video Advertisement";
    public static final String COMPLETED = "Completed";
    public static final String VIDEO_LOADING_SCREEN = "Video Loading Screen";

    // Storefront constants
    public static final String STORE_FRONT = "Store Front";
    public static final String LINK_CATEGORY_CLICKED = "Link Category was Clicked";
    public static final String STOREFRONT_EVENT_BUTTON_TAP = "Tap Storefront Button";
    public static final String STOREFRONT_EVENT_UNLOCK_PARENT_LOCK = "Unlock Parent Lock";
    public static final String STOREFRONT_EVENT_VIEW = "View Storefront";
    public static final String STOREFRONT_PROP_ACTION = "Action";
    public static final String STOREFRONT_PROP_BUTTON_NAME = "Button Name";
    public static final String STOREFRONT_PROP_TRIGGER = "Trigger";

    // Pre and Mid roll
    public static final String PREROLL_URL = "PreRoll Video URL";

    // Interstitial constants
    public static final String INTERSTITIAL_IMPRESSION = "Interstitial Impression";
    public static final String INTERSTITIAL_TAP = "Tap Interstitial";
    public static final String INTERSTITIAL_DISMISS = "Dismiss Interstitial";

    public static final String LINK_CATEGORY = "Link Category";
    public static final String APPLICATION_PRELOAD_VIEW = "Application Preload Viewed";
    /**
     * Event name logged by onAnalyticsDataLoaded after the agents are rebuilt.
     */
    public static final String APPLICATION_STARTED = "launch_app";

    public static final String PRODUCT_ID = "Product ID";
    public static final String VOD_ITEM_STOPPED = "Vod Item Stopped";
    public static final String VOD_ITEM_RESTARTED = "Vod Item Restarted";

    public static final String MODEL_TYPE = "Model Type";
    private static final String IS_FB_LOGIN = "Is user logged in to Facebook";
    private static final String IS_TWITTER_LOGIN = "Is user logged in to Twitter";
    private static final String ACCOUNT_ID = "account_id";
    private static final String ACCOUNT_NAME = "account_name";
    private static final String APP_VERSION = "app_version";
    private static final String SDK_VERSION = "sdk_version";
    /**
     * Key under which addBasicParams stores the server host URL.
     */
    private static final String SERVER_ENVIRONMENT = "Server URL";
    public static final String ANALYTICS_SCREEN_NAME = "analytics_screen_name";
    public static final String ANALYTICS_SCREEN_TYPE = "analytics_screen_type";
    public static final String VOD_PLAY_TRIGGERED = "VOD Item: Play was Triggered";

    public static final String CONTACT_US_BUTTON_PRESSED = "Contact us button pressed";
    public static final String WATCHED_PROMO_VIDEO = "Watched promo video";
    public static final String CLOSED_WEB_PAGE = "Open Web Page: Tap Close Button";
    public static final String OPENED_WEB_PAGE = "Open Web Page: View Web Page";
    public static final String VIDEO_SPLASH_IMAGE_DISPLAYED = "Player displayed splash image";
    public static final String PURCHASE_PROCESS_SUCCEEDED = "Purchase Process Succeeded";
    public static final String PURCHASE_PROCESS_VOUCHER_CREATED = "Purchase Process Voucher Created";
    public static final String PURCHASE_RESTORE_SUCCEEDED = "Restore Purchase: Succeeded";
    public static final String PURCHASE_RESTORE_NOT_SUCCEEDED = "Restore Purchase: Did Not Succeed";
    public static final String VOUCHER_CREATION_FAILURE = "Purchase Process Voucher Creation Failed";
    public static final String VOUCHER_CREATION_FALLBACK = "Purchase Process Voucher Creation Fallback";

    public static final String PLAY_BUTTON_PRESSED = "Play button pressed";
    public static final String SUPPORT_EMAIL_OPENED = "Support Email View Opened";
    public static final String EXTERNAL_URL_OPENED = "External URL Opened";
    public static final String VOUCHER_TEMPLATE_ID = "Voucher Template ID";

    // Purchases Properties
    public static final String VOUCHER_TEMPLATE_TYPE = "Voucher Template Type";

    public static final String ORDER_ID = "Order ID";
    public static final String PURCHASE_STARTED = "purchase started";
    public static final String COMPLETE_PERCHASE = "Complete Purchase";
    public static final String CANCEL_PURCHASE = "Cancel Purchase";
    public static final String ERROR_PURCHASE = "Receive Error in Purchase Process";

    public static final String MOST_VIEWED_PAGE_OPENED = "Most Viewed Items Page Opened";
    public static final String NEW_ITEMS_PAGE_OPENED = "New Items Viewed";

    // Notification
    public static final String TAP_NOTIFICATION = "Tap Notification";

    // Analytics Preferences
    public static final String ANALYTICS_MIDROLL_OP = "Midroll Op";
    public static final String ANALYTICS_PREROLL_OP = "Preroll Op";

    // Exception details
    public static final String EXCEPTION = "Exception";
    public static final String EXCEPTION_MESSAGE = "Message";
    public static final String EXCEPTION_CLASS = "Type";

    // Twitter/Facebook
    public static final String TWITTER_BUTTON_CLICKED = "Twitter button clicks";
    public static final String FB_SP_SHARE = "Social Player - Share Button Clicked";
    public static final String TWEET_SENT = "Tweets sent";

    // Facebook Social Player
    public static final String FB_OPENGRAPH_ACTION = "Social Player - Post Action";
    public static final String FB_OPENGRAPH_WATCH = "Social Player - Watch Action Sent";
    public static final String FB_OPENGRAPH_OPTIN = "Social Player - Opt In";
    public static final String FB_OPENGRAPH_OPTOUT = "Social Player - Opt Out";

    public static final String FB_LOGIN_STARTED = "Facebook Login Started";
    public static final String FB_LOGIN_SUCCEEDED = "Facebook Login Succeeded";
    public static final String FB_LOGIN_FAILED = "Facebook Login Failed";

    // Capture a moment
    public static final String CAPTURE_NUM_OF_CLICKS_BTN = "VOD Moment Share: Record Button Clicks";
    public static final String CAPTURE_NUM_OF_TWITTER_SHARES = "VOD moment share: tweets";
    public static final String CAPTURE_NUM_OF_ITEMS_PLAYED = "Capture a Moment Played";
    public static final String CAPTURE_NUM_OF_FB_SHARES = "VOD moment share: facebook shares";
    public static final String CAPTURE_NUM_OF_MAILS_SHARES = "VOD moment share: mail share";

    // Events sequence
    public static final String SQ_CLOSE_BTN = "Events sequence - Close button";
    public static final String SQ_NEXT_EVENT_BTN = "Events sequence - New button";
    public static final String SQ_SESSION_DURATION = "Events sequence - Timeline session duration";
    public static final String SQ_SESSION_NUM_OF_EVENTS_PARAM = "Number of events";
    public static final String SQ_SESSION_SEQUENCE_ID_PARAM = "Event sequence";
    public static final String SQ_SESSION_NAME_PARAM = "Name";



    // Overlay menu
    public static final String OVERLAY_EMAIL_OPENED = "Overlay Email Opened";
    public static final String OVERLAY_AD_PRESSED = "Overlay Ad Pressed";
    public static final String OVERLAY_FAVORITE_ITEM_ADDED = "Overlay Favorite Item Added";
    public static final String OVERLAY_FAVORITE_ITEM_REMOVED = "Overlay Favorite Item Removed";
    public static final String OVERLAY_SMS_OPENED = "Overlay SMS Opened";
    public static final String OVERLAY_TWITTER_OPENED = "Overlay Twitter Opened";
    public static final String OVERLAY_TWITTER_SENT = "Overlay Twitter Sent";

    public static final String CHARACTER_NAME = "Character Name";
    public static final String SHOW = "Show";

    // Share screen
    public static final String ACTION_NAME = "Action Name";
    public static final String FB_ACTION_NAME = "Facebook Action Name";
    public static final String FB_URL = "Public Page URL";
    // Take over
    public static final String ID = "ID";

    public static final String SPLASH_IMAGE_URL = "Splash Image URL";

    public static final String CATEGORY_ID = "Category ID";
    public static final String CATEGORY_NAME = "Category Name";

    // Sync Button
    public static final String SYNC_BTN_EXPOSURE = "Sync Button Exposure";
    public static final String SYNC_BTN_CLICKED = "Sync Button Clicked";
    public static final String SYNC_BTN_CLOSED = "Sync Button Closed";

    // Social events
    public static final String LIKE_ITEM = "Like Item";
    public static final String DISLIKE_ITEM = "Dislike Item";
    public static final String UNFOLLOW_TAG = "Unfollow Tag";
    public static final String FOLLOW_TAG = "Follow Tag";

    public static final String FAVORITE_ITEM_ADDED = "Favorite Item Added";
    /**
     * This value differs from FAVORITE_ITEM_ADDED, so the two events can be told apart by name.
     */
    public static final String FAVORITE_ITEM_REMOVED = "Favorite Item Removed";

    // Login
    public static final String AUTH_STARTED = "Launch Authentication";
    public static final String AUTH_SUCCESS = "Authentication Success";
    public static final String AUTH_FAILED = "Authentication Failure";
    public static final String AUTH_PROVIDER_NAME = "provider";
    public static final String AUTH_PROVIDER_CLIENT_NAME = "provider_type";
    public static final String AUTH_TRIGERED_CLASS = "trigger";
    public static final String LOGIN_SUCCESS = "Login success";
    public static final String LOGIN_FAILURE = "Login failure";
    public static final String AUTH_PROVIDER_URL = "url";
    public static final String AUTH_ERROR_MEGSAGE = "valdiation_error";

    public static final String URL_SCHEME = "UrlScheme";
    public static final String URL = "URL";
    public static final String URL_PATH = "URL Path";

    public static final String BANNER_SIZE_DIMENSIONS = "Banner Size Dimensions";
    public static final String BANNER_SIZE_NAME = "Banner Size Name";
    public static final String BANNER_SIZING_TYPE = "Banner Sizing Type";

    // Is Free
    public static final String IS_FREE_VIDEO = "Free or Paid Video";
    public static final String IS_FREE_CHANNEL = "Free or Paid Channel";

    public static final String SHOW_ID = "Show ID";
    public static final String EVENT_ID = "EventId";
    /**
     * Same text as the "N/A" placeholder that getAnalyticsString and the screen-view methods write
     * as a literal.
     */
    public static final String TYPE_NA = "N/A";

    /**
     * Sends a video event to each agent whose blacklist allows the key, with the normalized map;
     * it ignores filterVideoEvents.
     */
    public static void logVideoEvent(String key, Map<String, String> map) {

        TreeMap<String, String> eventMap = getAnalyticsMap(map);
        List<BaseAnalyticsAgent> analyticsAgents = getAnalyticsAgentsList();

        for (BaseAnalyticsAgent agent : analyticsAgents) {
            try {
                if (agent.isNotBlacklisted(key)) {
                    agent.logVideoEvent(key, eventMap);
                }
            }catch (Throwable t){
                handleException(t);
            }
        }

        // The debug display receives the caller's raw map, not the normalized copy the agents got.
        APDebugUtil.displayAnalyticsEventData(AnalyticsAgentUtil.DataTypes.PLAYER_EVENT, analyticsAgents, key, "logVideoEvent", map);
    }
}

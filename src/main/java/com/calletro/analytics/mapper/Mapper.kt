package com.calletro.analytics.mapper

import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import org.json.JSONObject

/**
 * Class that implements [IMapper] interface and allows to map events to configured.
 *
 * The Mapper internally keeps [MapperConfiguration] object, that is the configuration to be used by the mapping process.
 * One can configure it by making a call to [setConfiguration] method.
 *
 * [AnalyticsEvent] should contain only static type string values inside its [AnalyticsEvent.params] structure.
 * Assuming the desired mapping configuration is as follows:
 * {
 *     "rules": [
 *        {
 *        "event": "carousel_displayed",
 *        "rename": "home_scroll",
 *        "params": {
 *            "user_id": {
 *            "optional": false,
 *            "source": "analyticsCustomProperties/user_id"
 *            },
 *            "category": { "source": "carouselTitle" },
 *            "user_type": { "source": "ctx/calletro.roku.is_paid" }
 *        }
 *      }
 *   ]
 *  }
 *
 *  One should initialize mapper class:
 *  mapper = Mapper()
 *  mapper.setConfiguration(<configuration above>)
 *
 *  Then, call the [map] method with the event, which looks something like this:
 *
 *  var event = AnalyticsEvent(
 *  eventName = "carousel_displayed",
 *  trackersToExclude = listOf(),
 *  params = mapOf(
 *  "carouselTitle" to "Home channel",
 *  "analyticsCustomProperties" to JSONObject {
 *                                  "user_id" to "uuid"
 *                                  }.toString()
 *  )
 *  mapper.map(event)
 *
 *  , where event is of type [AnalyticsEvent]. Given this configuration,
 *  the output will be:
 *  {
 *  eventName = "home_scroll",
 *  trackersToExclude = listOf(),
 *  params = mapOf(
 *  "category" to "Home channel",
 *  "user_type" to "non-paid,"
 *  "user_id" to "uuid"
 *  )
 *  }
 *
 * It should be noted that the params that no custom mapping exists for, i.e. keys, will be kept or
 * stripped from the output depending on the [Strategy] defined within the configuration.
 */

class Mapper : IMapper {

    /**
     * Private member of [MapperConfiguration] type, which contains mapping rules
     */
    private var configuration: MapperConfiguration? = null

    /**
     * Applies event rule to the given event and returns a copy of it afterwards
     * @param rule: Rule to be used to match the event
     * @param event: [AnalyticsEvent] to be matched. Can not contain nested data structures
     * @param matcher: [IMatcher] object that allows for extracting parts of the name of the event
     * @return: modified copy of the original event
     */
    private fun applyEventRule(rule: EventRule, event: AnalyticsEvent, matcher: IMatcher? = null): AnalyticsEvent? {
        // An ignore rule drops the event outright, and because it is the first match, later rules
        // never see that event.
        if (rule.ignore == true) {
            return null
        }
        // Initialize State Holder
        val holder = StateHolder(event)

        // Fill up string map for the output AnalyticsEvent
        val newParams: MutableMap<String, String> = mutableMapOf()

        // Remove all excluded parameters
        rule.excludeParams?.let { exclude ->
            holder.originalParams.keys.removeAll(exclude)
        }

        // Apply suggested rules to event parameters
        rule.params?.forEach {
            // Rule order matters: each source without a prefix removes its key from
            // holder.originalParams, so a later rule naming the same key gets null and logs "used
            // twice" when not optional.
            val newValue = applyParamRule(it.key, it.value, holder)
            if (newValue != null) {
                newParams[it.key] = newValue
            }
        }

        // Add all params that were not matched already
        if (holder.originalParams.isNotEmpty()) {
            // Only params no rule consumed reach this point; excluded params were removed earlier,
            // so even allowUnlisted never passes them through.
            when (rule.strategy) {
                Strategy.allowUnlisted -> {
                    // putAll runs after rule params are set, so an unconsumed original key with
                    // the same name as a renamed output overwrites the mapped value.
                    newParams.putAll(holder.originalParams)
                }
                Strategy.warnUnlisted -> {
                    APLogger.warn(
                        AnalyticsAgentUtil.TAG,
                        "Event ${event.name} has excess params ${holder.originalParams}"
                    )
                    newParams.putAll(holder.originalParams)
                }
                else -> {/* for blockUnlisted or null strategy ignore other params silently */}
            }
        }
        // Return renamed properly event
        return if (rule.rename.isNullOrEmpty()) {
            // The result is built from name and params only, so any other fields of the original
            // event, such as trackersToExclude, are not carried over here.
            AnalyticsEvent(
                event.name,
                newParams
            )
        } else {
            if (matcher != null) {
                // replaceAll is called on a matcher that has already matched; groups in rename
                // such as "$1" are substituted from the event name.
                AnalyticsEvent(
                    matcher.replaceAll(rule.rename!!),
                    newParams
                )
            } else {
                AnalyticsEvent(rule.rename!!, newParams)
            }
        }
    }

    /**
     * Applies [ParamRule] to this particular event and its particular parameter
     * @param key param name to be mapped
     * @param rule [ParamRule] to be applied to the param
     * @param holder [StateHolder] object
     * @return String value of the key-value pair that was matched with the given [ParamRule]
     */
    private fun applyParamRule(key: String, rule: ParamRule, holder: StateHolder): String? {
        return if (rule.source == null) {
            // Errors are logged only when optional is explicitly false; a null optional behaves
            // like true and stays silent.
            holder.popValue(key, rule.optional == false)
        } else {
            holder.resolveSource(rule.source!!, rule.optional == false)
        }
    }

    /**
     * Apply current mapper configuration to the incoming [event]
     * @param event: [AnalyticsEvent] to be matched and renamed. Can not contain nested data structures
     * @return [AnalyticsEvent] copy, mapped to the appropriate event with the renamed params map
     */
    override fun map(event: AnalyticsEvent): AnalyticsEvent? {
        // map and setConfiguration lock on the same instance, so a configuration swap never
        // happens in the middle of mapping one event.
        synchronized(this) {
            configuration?.let { configuration ->
                // go through all event rules
                configuration.rules.forEach {
                    // Rules are tried in list order and the first match wins; a rule with a regex
                    // ignores its event field.
                    if (it.regex != null) {
                        val matcher = it.regex!!.matcher(event.name)
                        // category-based regex search for event names
                        if (matcher.matches()) return applyEventRule(it, event, matcher)
                    } else {
                        // there are rules for whole events
                        if (it.event == event.name) {
                            return applyEventRule(it, event)
                        }
                    }
                }
                // if by this point there are no rules for events honor defined strategy
                return when (configuration.strategy) {
                    // Unmatched events are returned unchanged, params included; the strategy
                    // applies to the event as a whole, not to its params.
                    Strategy.allowUnlisted -> event
                    Strategy.warnUnlisted -> {
                        APLogger.warn(AnalyticsAgentUtil.TAG, "Unlisted event ${event.name}")
                        event
                    }
                    Strategy.blockUnlisted -> null
                }
            }
            // With no configuration set, every event passes through unmapped.
            return event
        }
    }

    /**
     * Method that allows to set configurable object for the Mapper
     * @param config: [MapperConfiguration] object to be used as configuration
     */
    fun setConfiguration(config: MapperConfiguration) {
        synchronized(this) {
            configuration = config
        }
    }

    companion object {
        /**
         * Delimiter used by the mapper internally
         */
        const val CTX_DELIM = "/"
    }

    /**
     * It is internal class [StateHolder] with one instance per event mapper processor that
     * determines mapper state during the processing of each anaylytics event.
     * @param event: Specific [AnalyticsEvent] that needs to be mapped
     */
    class StateHolder(private val event: AnalyticsEvent) {
        // This is a copy of initial parameters map. Mapper will modify that map freely
        val originalParams: MutableMap<String, String> =
            event.params?.toMutableMap() ?: mutableMapOf()

        // Contents of analyticsCustomProperties
        private val acp by lazy {
            // Reading acp removes analyticsCustomProperties from originalParams, so the raw JSON
            // string is never passed on as an unlisted param once any rule reads from it. If no
            // rule touches it, it stays in originalParams and the strategy decides its fate.
            val strValue = originalParams.remove("analyticsCustomProperties")
            if (strValue == null) {
                null
            } else {
                // A string that is not a JSON object makes this throw on first access, and the
                // exception propagates out of map.
                JSONObject(strValue)
            }
        }

        // Convenience variable for error logging
        private val eventName
            get() = event.name

        /**
         * resolves the event parameter from analyticsCustomProperties
         * @param key name of the parameter to resolve
         * @param logErrors whether to log any errors
         * @return String representation of the resolved parameter
         */
        private fun resolveACP(key: String, logErrors: Boolean): String? {
            // A key present in the JSON with an explicit null yields the string form of
            // JSONObject.NULL rather than null, so it is returned as a value and not logged.
            val value = acp?.opt(key)?.toString()
            if (value == null && logErrors) {
                APLogger.error(
                    AnalyticsAgentUtil.TAG,
                    "Event $eventName failed to resolve analyticsCustomProperties key $key"
                )
                return null
            }
            return value
        }

        /**
         * Resolve the event parameter from local or session storage
         * @param key key, optionally prefixed with a namespace followed by '.'
         * @param logErrors whether to log any errors
         * @return String representation of the resolved parameter
         */
        private fun resolveStorage(key: String, logErrors: Boolean): String? {
            // We first must resolve namespace
            val (namespace, nsKey) = if (key.contains(".")) {
                val ind = key.indexOf(".")
                // Splits at the first dot only, so "calletro.roku.is_paid" gives namespace
                // "calletro" and key "roku.is_paid".
                key.substring(0, ind) to key.substring(ind + 1)
            } else {
                null to key
            }

            // Check Session Storage
            val sessionStorageValue = SessionStorage.get(nsKey, namespace ?: "calletro.v2")
            if (sessionStorageValue != null) {
                return sessionStorageValue
            }

            // Check Local Storage
            val localStorageValue = LocalStorage.get(nsKey, namespace ?: "calletro.v2")
            return if (localStorageValue != null) {
                localStorageValue
            } else {
                if (logErrors) {
                    APLogger.error(
                        AnalyticsAgentUtil.TAG,
                        "Event $eventName failed to resolve storage parameter $key"
                    )
                }
                null
            }
        }

        /**
         * Method that resolves value for parameter given strategy
         * @param sourceType: ValueSourceType
         * @param key: local parameter name
         * @param logErrors: flag to log errors
         * @return [String] if resolved or null otherwise
         */
        private fun resolveValue(sourceType: String, key: String, logErrors: Boolean): String? {
            when {
                // analyticsCustomProperties
                sourceType == ValueSourceType.analyticsCustomProperties.prefix -> {
                    return resolveACP(key, logErrors)
                }
                // Storage
                sourceType == ValueSourceType.ctx.prefix -> {
                    return resolveStorage(key, logErrors)
                }
                // Other value sources like other params not supported
                else -> {
                    // This logs even when logErrors is false, since an unknown prefix is a
                    // configuration error rather than a missing optional value.
                    APLogger.error(
                        AnalyticsAgentUtil.TAG,
                        "Event $eventName failed to resolve parameter $key, unsupported source type $sourceType"
                    )
                }
            }
            return null
        }

        /**
         * Method that resolves value of event parameter from the original params
         * Also removes the corresponding value from the map
         * @param key: [String] type parameter key
         * @param logErrors: flag to log errors
         * @return [String] if resolved or null otherwise
         */
        fun popValue(key: String, logErrors: Boolean): String? {
            val value = originalParams.remove(key)
            if (value == null && logErrors) {
                APLogger.error(
                    AnalyticsAgentUtil.TAG,
                    "Event $eventName has missing parameter $key or it was used twice"
                )
            }
            return value
        }

        /**
         * Method that resolves value of event parameter from source string that may have custom format
         * @param source: [String]
         * @param logErrors: flag to log errors
         * @return [String] if resolved or null otherwise
         */
        fun resolveSource(source: String, logErrors: Boolean): String? {
            return if (source.contains(Mapper.CTX_DELIM)) {
                // Splits at the first "/", so "analyticsCustomProperties/a/b" looks up the key
                // "a/b" in the custom properties.
                val ind = source.indexOf(Mapper.CTX_DELIM)
                val field = source.substring(0, ind)
                val rest = source.substring(ind + Mapper.CTX_DELIM.length)
                resolveValue(field, rest, logErrors)
            } else {
                // A source with no "/" names another event param, and popping it removes it so it
                // is not also copied as unlisted.
                popValue(source, logErrors)
            }
        }
    }
}

/*
 * OkHttp interceptor that rewrites request URLs using regex rules read from the "redirect" debug
 * string. The rules are parsed lazily into one list shared through the companion. That list is
 * rebuilt whenever a local storage event reports the key changed or removed in the debug_tools
 * namespace. For each request, intercept takes the first rule whose pattern matches the URL, swaps
 * in the replaced URL and proceeds. Lookups and reloads both synchronize on that list, so a
 * request never sees a partly rebuilt rule set.
 */
package com.calletro.plugin.xray.network

import com.calletro.analytics.mapper.IMatcher
import com.calletro.analytics.mapper.IPattern
import com.calletro.debugging.DebugFeatures
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.KeyChanged
import com.calletro.storage.api.events.KeyRemoved
import com.calletro.util.APLogger
import events.subscribeObject
import okhttp3.Interceptor
import okhttp3.Response

class RequestManipulator : Interceptor {
    data class RewriteRule(val matcher: String, var rewrite: String)
    /**
     * The pattern is compiled once here. A compile failure throws out of the constructor and is
     * caught by parseRedirectRules.
     */
    class CompiledRule(rule: RewriteRule) {
        val pattern: IPattern = IPattern.compile(rule.matcher)
        val replacement: String = rule.rewrite
    }

    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()
        val url = request.url.toString()

        // Rules are tried in file order, so the first match wins and later rules for the same URL
        // are never used.
        val rule = findMatchingRule(url)
        if (rule != null) {
            val (compiledRule, matcher) = rule
            val newUrl = matcher.replaceAll(compiledRule.replacement)
            APLogger.getLogger().debug("RequestManipulator", "Rewrite rule ${compiledRule.pattern.pattern()} triggered", mapOf<String, Any>("url" to url, "rewritten" to newUrl))
            val newRequest = request.newBuilder()
                    .url(newUrl)
                    .build()
            // Later interceptors and the network see only the rewritten request.
            return chain.proceed(newRequest)
        }
        return chain.proceed(request)
    }

    companion object {
        const val RedirectRulesKey = "redirect"

        private val whitespacePattern  = "\\s".toRegex()
        /**
         * The first access parses the stored rules. After that the same list object is mutated in
         * place by reloadRulesFromDebug.
         */
        private val matchers: MutableList<CompiledRule> by lazy {
            parseRedirectRules()
        }
        /**
         * Returns the same list object every time, so synchronized(rules) locks one monitor in
         * both findMatchingRule and reloadRulesFromDebug.
         */
        private val rules
            get() = matchers

        init {
            // Registers the companion with the bus so the @Subscribe handlers below receive local
            // storage events.
            EventBus.instance.subscribeObject(this, "StorageEvents/${Storages.StorageType.local.id}")
        }

        private fun findMatchingRule(url: String): Pair<CompiledRule, IMatcher>? {
            synchronized(rules) {
                rules.forEach {
                    val matcher = it.pattern.matcher(url)
                    if (matcher.matches()) {
                        return Pair(it, matcher)
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun reloadRules() = reloadRulesFromDebug()

        /**
         * Each non-blank line not starting with # must split on single whitespace characters into
         * exactly pattern and replacement. "a  b" splits into ["a", "", "b"] and is logged as
         * invalid. Any exception while compiling, such as a bad regex, discards every rule and
         * returns an empty list.
         */
        internal fun parseRedirectRules(): MutableList<CompiledRule> {
            val redirectRules = DebugFeatures.getStringValue(RedirectRulesKey)
                    ?: return mutableListOf()
            try {
                if (redirectRules.isBlank()) {
                    return mutableListOf()
                }

                return redirectRules.lines()
                        .asSequence()
                        .filterNot {
                            it.isBlank() || it.startsWith("#")
                        }.map {
                            it.split(whitespacePattern)
                        }.mapNotNull {
                            if (it.size == 2) {
                                CompiledRule(RewriteRule(it[0], it[1]))
                            } else {
                                APLogger.error("RequestManipulator", "Invalid rule '$it'")
                                null
                            }
                        }.toMutableList().also {
                            APLogger.getLogger().info("RequestManipulator", "New rules applied", mapOf("rules" to redirectRules))
                        }
            } catch (e: Exception) {
                APLogger.getLogger().error("RequestManipulator", "Failed to parse redirect rules", e, mapOf("rules" to redirectRules))
            }
            return mutableListOf()
        }

        internal fun reloadRulesFromDebug() {
            // Parsing happens outside the lock, and only the clear-and-fill swap holds it, so
            // requests wait just for the swap.
            val parsedRules = parseRedirectRules()
            synchronized(rules) {
                rules.clear()
                if (parsedRules.isNotEmpty()) {
                    rules.addAll(parsedRules)
                } else {
                    APLogger.info("RequestManipulator", "No rules found")
                }
            }
        }

        /**
         * Returns true only if no line is invalid. filterIndexed keeps the failing lines, and
         * onError is called for each with its zero-based line index. Blank input counts as valid.
         */
        fun validateRules(rules: String, onError: (Int, String, String) -> Unit) = if (rules.isBlank()) true else try {
            rules.lines()
                    .asSequence()
                    .filterIndexed { index, rule ->
                        !validateRule(rule, onError, index)
                    }.toList().isEmpty()
        } catch (e: Exception) {
            APLogger.getLogger().error("RequestManipulator", "Failed to parse redirect rules", e, mapOf("rules" to rules))
            false
        }

        /**
         * Same line format as parseRedirectRules, but the regex is compiled per line so a failure
         * is reported against that line.
         */
        fun validateRule(rule: String, onError: (Int, String, String) -> Unit, atLine: Int) = when {
            rule.isBlank() || rule.startsWith("#") -> true
            else -> {
                val parts = rule.split(whitespacePattern)
                when {
                    parts.size != 2 -> {
                        onError(atLine, rule, "Rule must have exactly two parts separated by space")
                        false
                    }
                    else -> {
                        try {
                            IPattern.compile(parts[0])
                            true
                        } catch (e: Exception) {
                            onError(atLine, rule, "Failed to parse regex '${parts[0]}': ${e.message}")
                            false
                        }
                    }
                }
            }
        }

        @Subscribe
        @Suppress("unused")
        fun onKeyChanged(key: KeyChanged) {
            // Only the redirect key in the debug_tools namespace triggers a reload.
            if (key.namespace == "debug_tools" && key.key == RedirectRulesKey) {
                reloadRulesFromDebug()
            }
        }

        @Subscribe
        @Suppress("unused")
        fun onKeyRemoved(key: KeyRemoved) {
            // After removal the stored value is expected to be gone, so parsing yields no rules
            // and the list ends up empty.
            if (key.namespace == "debug_tools" && key.key == RedirectRulesKey) {
                reloadRulesFromDebug()
            }
        }
    }
}

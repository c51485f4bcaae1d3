/*
 * Hides which regex engine compiled a pattern, and exposes only full-string matching and
 * replaceAll through IMatcher. compile picks the system engine above API 26 and the named-regexp
 * library otherwise, and each wrapper adapts its engine's matcher. Gson reads and writes the type
 * through IPatternSerializer.
 */
package com.calletro.analytics.mapper

import android.os.Build
import com.google.code.regexp.Pattern
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(IPatternSerializer::class)
interface IPattern {
	fun matcher(input: String): IMatcher
	fun pattern(): String
	companion object {
		// Newer platforms use the system regex engine, older ones the named-regexp library
		fun compile(pattern: String): IPattern = if (Build.VERSION.SDK_INT > 26) {
			java.util.regex.Pattern.compile(pattern).let {
				SystemPattern(it)
			}
		} else {
			CompatPattern(Pattern.compile(pattern))
		}
	}

	class SystemPattern(private val pattern: java.util.regex.Pattern) : IPattern {
		/**
		 * Each call wraps a fresh matcher, so match state is never shared between callers.
		 */
		override fun matcher(input: String): IMatcher = pattern.matcher(input).let { matcher ->
			object : IMatcher {
				override fun matches(): Boolean = matcher.matches()
				override fun replaceAll(replacement: String): String = matcher.replaceAll(replacement)
			}
		}
		override fun pattern(): String = pattern.pattern()
	}

	class CompatPattern(private val pattern: com.google.code.regexp.Pattern) : IPattern {
		override fun matcher(input: String): IMatcher = pattern.matcher(input).let { matcher ->
			object : IMatcher {
				override fun matches(): Boolean = matcher.matches()
				override fun replaceAll(replacement: String): String = matcher.replaceAll(replacement)
			}
		}
		/**
		 * Returns the source as written, with named groups included, which is the same as what the
		 * system version returns.
		 */
		override fun pattern(): String = pattern.namedPattern()
	}

}

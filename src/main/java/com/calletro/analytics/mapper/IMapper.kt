/*
 * A mapping step: the returned event replaces the input, and null removes it.
 */
package com.calletro.analytics.mapper

/** Maps an analytics event to the one an agent sends, or null to drop it. */
interface IMapper {
    fun map(event: AnalyticsEvent): AnalyticsEvent?
}

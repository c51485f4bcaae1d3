/*
 * The three policies for unlisted items, by name: allow, warn or block.
 */
package com.calletro.analytics.mapper

/** What happens to an event or param that no rule lists. */
enum class Strategy {
    allowUnlisted,
    warnUnlisted,
    blockUnlisted
}

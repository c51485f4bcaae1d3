/*
 * Gives each event the exact attribute text that Jackson matches through its JsonProperty, so an
 * event value such as exitFullscreen maps to EXIT_FULLSCREEN.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The linear tracking events, under the names VAST gives them.
 */
enum class TrackingEventType {
    /**
     * Matching is by exact spelling; VastLoader's mapper reads any other value, including one with
     * different capitalisation, as null.
     */
    @JsonProperty("creativeView") CREATIVE_VIEW,
    @JsonProperty("start") START,
    @JsonProperty("firstQuartile") FIRST_QUARTILE,
    @JsonProperty("midpoint") MIDPOINT,
    @JsonProperty("thirdQuartile") THIRD_QUARTILE,
    @JsonProperty("complete") COMPLETE,
    @JsonProperty("mute") MUTE,
    @JsonProperty("unmute") UNMUTE,
    @JsonProperty("pause") PAUSE,
    @JsonProperty("rewind") REWIND,
    @JsonProperty("resume") RESUME,
    @JsonProperty("fullscreen") FULLSCREEN,
    @JsonProperty("exitFullscreen") EXIT_FULLSCREEN,
    @JsonProperty("playerExpand") PLAYER_EXPAND,
    @JsonProperty("playerCollapse") PLAYER_COLLAPSE,
    @JsonProperty("skip") SKIP,
    @JsonProperty("progress") PROGRESS
}

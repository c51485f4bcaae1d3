/*
 * Feeds playback metadata from a web-side AnalyticsPlaybackInfo into the JumpKit insights SDK and
 * attaches an ExoPlayer to it. The top-level helpers read single JSON properties leniently. They
 * return null for a missing key, a non-primitive value or the wrong primitive kind. The class
 * builds JumpKit context objects (user, content, categories, genres) from those values.
 * setPlaybackInfo starts the SDK once and then pushes user and content info, while setVideoPlayer
 * attaches the player only after that has happened, as tracked by the started and hasContent
 * flags, so setPlaybackInfo must come first.
 */
package com.drabelix.tvbridge.jump

import android.util.Log

import com.google.android.exoplayer2.ExoPlayer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.drabelix.tvbridge.webview.model.AnalyticsPlaybackInfo

import jump.JumpKit
import jump.insights.models.contextinformation.JKContextCategory
import jump.insights.models.contextinformation.JKContextContent
import jump.insights.models.contextinformation.JKContextGenre
import jump.insights.models.contextinformation.JKContextSubcategory
import jump.insights.models.contextinformation.JKUserInfo
import jump.insights.models.contextinformation.JKUserSex
import jump.insights.models.contextinformation.JKUserType
import jump.insights.models.track.events.JKContentType
import jump.insights.models.track.events.JKTransactionType
import com.google.gson.annotations.SerializedName

private const val TAG = "JumpAnalytics"

/**
 * JSON strings are matched by constant name or serialized name, and JSON numbers are read with
 * asInt and matched by code; booleans, objects and arrays give null.
 */
private fun <T : Enum<T>> JsonObject?.parseEnum(property: String, type: Class<T>): T? {
    if (this == null) {
        return null
    }
    val jsonProperty: JsonElement = get(property) ?: return null
    if (!jsonProperty.isJsonPrimitive) {
        return null
    }
    val jsonPrimitive = jsonProperty.asJsonPrimitive
    return when {
        jsonPrimitive.isString -> parseEnum(type, jsonProperty.asString)
        jsonPrimitive.isNumber -> parseEnum(type, jsonProperty.asInt)
        else -> null
    }
}

// Numeric values are resolved through the enum's static "mapper" field (enum constant -> int code)
private fun <T : Enum<T>> parseEnum(type: Class<T>, value: Int): T? {
    @Suppress("UNCHECKED_CAST")
    return try {
        // Reads a static field by reflection with a null receiver; a missing field, an
        // inaccessible field or a non-Map value yields null instead of throwing. If several
        // constants share a code, the first one in the map's iteration order wins.
        val mapper = type.getDeclaredField("mapper").apply { isAccessible = true }.get(null) as Map<T, Int>
        mapper
            .asSequence()
            .find { it.value == value }
            ?.key
    } catch (ex: ClassCastException) {
        null
    } catch (ex: IllegalAccessException) {
        null
    } catch (ex: NoSuchFieldException) {
        null
    }
}

// Matches either the constant name or its @SerializedName value
private fun <T : Enum<T>> parseEnum(type: Class<T>, value: String): T? {
    return try {
        // enumConstants is null for a non-enum class, which gives null. The annotation is read
        // from the public field with the constant's name, so a constant can match through its
        // serialized name even when its Kotlin name differs.
        type.enumConstants?.firstOrNull {
            it.name == value || type.getField(it.name).getAnnotation(SerializedName::class.java)
                ?.value == value
        }
    } catch (ex: NoSuchFieldException) {
        null
    }
}

/**
 * Only numeric primitives are accepted; a quoted number such as "3" returns null instead of 3.
 */
private fun JsonObject?.parseInteger(property: String): Int? {
    if (this == null) {
        return null
    }
    val jsonProperty: JsonElement = get(property) ?: return null
    if (!jsonProperty.isJsonPrimitive) {
        return null
    }
    val jsonPrimitive = jsonProperty.asJsonPrimitive
    return when {
        jsonPrimitive.isNumber -> jsonProperty.asInt
        else -> null
    }
}

private fun JsonObject?.parseString(property: String): String? {
    if (this == null) {
        return null
    }
    // Keys ending in "Id" are also looked up with the "ID" spelling
    val jsonProperty =
        get(property) ?: if (property.endsWith("Id")) get(property.replace("Id", "ID")) else null
    // For example, parseString("contentId") falls back to the "contentID" key, while a key without
    // the Id suffix gets no second lookup.
    if (jsonProperty == null) {
        return null
    }
    if (!jsonProperty.isJsonPrimitive) {
        return null
    }
    val jsonPrimitive = jsonProperty.asJsonPrimitive
    // A number or boolean here returns null; it is not converted to text.
    return when {
        jsonPrimitive.isString -> jsonProperty.asString
        else -> null
    }
}

class JumpAnalytics {
    /**
     * Set by the first setApplicationId call and never reset, so JumpKit.start runs at most once
     * per instance.
     */
    private var started = false
    /**
     * True from the moment content info is sent until a null player is set; it gates attaching a
     * player.
     */
    private var hasContent = false

    private fun JsonObject.parseCategory(): JKContextCategory {
        return JKContextCategory(
            parseString("categoryId"),
            parseString("categoryName")
        )
    }

    /**
     * Null when the receiver is null, the key is absent or the value is not a JSON object; an
     * empty object still gives a category with a null id and a null name.
     */
    private fun JsonObject?.parseCategory(property: String): JKContextCategory? {
        val jsonProperty = this?.get(property) ?: return null
        return if (jsonProperty.isJsonObject) {
            jsonProperty.asJsonObject.parseCategory()
        } else {
            null
        }
    }

    /**
     * The receiver may be null, and then every field is null, because each helper returns null on
     * a null object.
     */
    private fun JsonObject?.parseContentInfo(): JKContextContent {
        return JKContextContent(
            parseString("contentId"),
            parseString("contentTitle"),
            parseString("contentSerieTitle"),
            parseInteger("contentEpisodeNumber"),
            parseInteger("contentSeasonNumber"),
            parseString("contentDescription"),
            parseCategory("contentCategory"),
            parseSubCategory("contentSubCategory"),
            parseGenres("contentGenres"),
            parseString("contentProvider"),
            parseEnum("contentTransactionType", JKTransactionType::class.java),
            parseEnum("contentType", JKContentType::class.java),
            parseString("contentLanguage")
        )
    }

    private fun JsonObject.parseGenre(): JKContextGenre {
        return JKContextGenre(
            parseString("genreId"),
            parseString("genreName"),
            parseCategory("categoryId"),
            parseSubCategory("subCategoryId")
        )
    }

    /**
     * Array elements that are not objects are dropped, so an array holding a number and one object
     * yields one genre. A non-array value gives null, and an empty array gives an empty list.
     */
    private fun JsonObject?.parseGenres(property: String): List<JKContextGenre>? {
        val jsonProperty = this?.get(property) ?: return null
        return if (jsonProperty.isJsonArray) {
            jsonProperty.asJsonArray.mapNotNull {
                if (it.isJsonObject) {
                    it.asJsonObject.parseGenre()
                } else {
                    null
                }
            }
        } else {
            null
        }
    }

    private fun JsonObject.parseSubCategory(): JKContextSubcategory {
        return JKContextSubcategory(
            parseString("subcategoryId"),
            parseString("categoryId"),
            parseString("subcategoryName")
        )
    }

    private fun JsonObject?.parseSubCategory(property: String): JKContextSubcategory? {
        val jsonProperty = this?.get(property) ?: return null
        return if (jsonProperty.isJsonObject) {
            jsonProperty.asJsonObject.parseSubCategory()
        } else {
            null
        }
    }

    /**
     * A missing or unreadable userType defaults to ANONYMOUS, and any ANONYMOUS result throws away
     * the other fields in favour of anonymousInstance(). An exception during parsing or
     * construction also ends in the anonymous instance.
     */
    private fun JsonObject?.parseUserInfo(): JKUserInfo {
        return try {
            val type = parseEnum("userType", JKUserType::class.java) ?: JKUserType.ANONYMOUS
            val userId = parseString("userId")
            val country = parseString("userCountry")
            val birthDate = parseString("userBirthDate")
            val sex = parseEnum("userSex", JKUserSex::class.java) ?: JKUserSex.UNDEFINED
            val profile = parseString("userProfileId")
            val operator = parseString("userOperator")
            if (type == JKUserType.ANONYMOUS) {
                JKUserInfo.anonymousInstance()
            } else {
                JKUserInfo(type, userId, country, birthDate, sex, profile, operator)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Parsing userInfo failed. Falling back to ANONYMOUS", e)
            JKUserInfo.anonymousInstance()
        }
    }

    /**
     * Once started, later ids are ignored even if they differ from the first one. Debug mode is
     * switched off before start.
     */
    private fun setApplicationId(applicationId: String) {
        if (started) {
            return
        }
        started = true
        JumpKit.setDebugMode(false)
        JumpKit.start(applicationId)
    }

    /**
     * Goes through the exoplayerextension JumpKit, the same object that setVideoPlayer uses, and
     * marks content as available.
     */
    private fun JsonObject?.setContentInfo() {
        jump.exoplayerextension.JumpKit.insights.setContentInfo(parseContentInfo())
        hasContent = true
    }

    private fun JsonObject?.setUserInfo() {
        JumpKit.insights.setUserInfo(parseUserInfo())
    }

    /**
     * Without an id nothing is sent and the SDK stays unstarted. User info is sent before content
     * info, and both accept a null JSON object.
     */
    fun setPlaybackInfo(playbackInfo: AnalyticsPlaybackInfo) {
        val safeId = playbackInfo.id ?: return
        setApplicationId(safeId)
        playbackInfo.userInfo.setUserInfo()
        playbackInfo.contentInfo.setContentInfo()
    }

    fun setVideoPlayer(player: ExoPlayer?) {
        // A null player detaches the current player and clears the content flag.
        if (player == null) {
            jump.exoplayerextension.JumpKit.insights.setVideoPlayer(null)
            hasContent = false
            return
        }
        when {
            // Attaching needs both flags. If the SDK is started but has no content, only a warning
            // is logged, and before any start the call does nothing.
            started && hasContent -> jump.exoplayerextension.JumpKit.insights.setVideoPlayer(player)
            started -> Log.w(TAG, "No content data available. Did you call SetPlaybackInfo before SetVideoPath?")
        }
    }
}

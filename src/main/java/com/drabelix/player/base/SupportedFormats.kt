/*
 * Records which manifest types, codecs, DRM systems and modes a player accepts, and answers
 * whether a given format check fits them. A mutable Builder collects SupportedManifest builders,
 * either registered in code or parsed by fromJsonTree. build() turns them into manifests and
 * indexes each one by its mime types, with the native manifest also stored under the null key.
 * isSupported looks up the manifest for the check's type, then tests offline, DRM, video, audio
 * and text in turn, returning false at the first mismatch. toJson writes the keys fromJsonTree
 * reads, and buildUpon copies the state back into a new Builder.
 */
package com.drabelix.player.base

import org.json.JSONArray
import org.json.JSONObject

class SupportedFormats private constructor(builder: Builder) {
    companion object {
        const val MANIFEST_NATIVE = "native"

        /**
         * Only a null input yields null; mime types or codec names that parse to null are dropped
         * by mapNotNull rather than failing the whole parse.
         */
        fun fromJsonTree(json: JSONObject?): SupportedFormats? {
            if (json == null) {
                return null
            }

            val builder = Builder()
            // Each manifest object becomes a SupportedManifest.Builder whose drm array nests
            // SupportedDrm builders; none are built until the constructor runs.
            builder.manifest.addAll(json.getObjectArray("manifest") {
                val manifestBuilder = SupportedManifest.Builder()
                manifestBuilder.name = it.getString("name", null)
                manifestBuilder.mimeTypes = it.getStringArray("mimeTypes").mapNotNullTo(ArrayList()) { MimeType.parse(it) }
                manifestBuilder.offline = it.getBoolean("offline", false)
                manifestBuilder.resolution = it.getStringArray("resolution").toMutableList()
                manifestBuilder.video.addAll(it.getStringArray("video").mapNotNull { Codec.fromName(it) })
                manifestBuilder.audio.addAll(it.getStringArray("audio").mapNotNull { Codec.fromName(it) })
                manifestBuilder.text.addAll(it.getStringArray("text").mapNotNull { Codec.fromName(it) })
                manifestBuilder.drm.addAll(it.getObjectArray("drm") {
                    val drmBuilder = SupportedDrm.Builder()
                    drmBuilder.name = it.getString("name", null)
                    drmBuilder.keySystems = it.getStringArray("keySystems").toMutableList()
                    drmBuilder.providers = it.getStringArray("providers").toMutableList()
                    drmBuilder.offline = it.getBoolean("offline", false)

                    return@getObjectArray drmBuilder
                })

                return@getObjectArray manifestBuilder
            })
            builder.offline = json.getBoolean("offline", false)
            builder.background = json.getBoolean("background", false)

            return builder.build()
        }
    }

    class Builder {
        var manifest: MutableList<SupportedManifest.Builder> = mutableListOf()
        var offline = false
        var background = false

        /**
         * Replaces the manifest list rather than appending to it, so any earlier registrations on
         * this Builder are discarded.
         */
        fun applyFrom(source: SupportedFormats) {
            this.manifest = mutableListOf()
            this.manifest.addAll(source.manifest.map { it.buildUpon() })
            this.offline = source.offline
            this.background = source.background
        }

        /**
         * Matches on the first mime type only: if any existing builder lists it, that builder is
         * returned unchanged and block never runs. For example, registering [a, b] after [a]
         * returns the [a] builder, and b is never added. With an empty list the lookup is for
         * null, which matches only a builder whose list contains null.
         */
        fun registerManifest(name: String?, mimeTypes: List<MimeType>, block: SupportedManifest.Builder.() -> Unit = {}): SupportedManifest.Builder {
            val manifestBuilder = manifest.firstOrNull { it.mimeTypes.contains(mimeTypes.firstOrNull()) }

            if (manifestBuilder != null) {
                return manifestBuilder
            }

            return SupportedManifest.Builder().also {
                it.name = name
                it.mimeTypes.addAll(mimeTypes)
                manifest.add(it)

                // block runs after the builder is already in the list, so it configures the stored
                // instance.
                it.block()
            }
        }

        /**
         * Reuses the last builder named native; otherwise it adds a native manifest with no mime
         * types, which isSupported reaches only for checks with a null type.
         */
        fun registerProgressive(block: SupportedManifest.Builder.() -> Unit = {}) {
            val existing = manifest.lastOrNull { it.name == MANIFEST_NATIVE }
            if (existing != null) {
                existing.block()
                return
            }
            registerManifest(MANIFEST_NATIVE, listOf(), block)
        }

        fun build() = SupportedFormats(this)
    }

    /**
     * When several manifests list the same mime type, the later one overwrites the earlier; the
     * last native manifest owns the null key.
     */
    private val manifestIndex: HashMap<MimeType?, SupportedManifest>
    val manifest: List<SupportedManifest>
    val offline: Boolean
    val background: Boolean

    init {
        this.manifest = builder.manifest.map { it.build() }

        val index = HashMap<MimeType?, SupportedManifest>()
        this.manifest.forEach {
            // The native manifest also serves checks that carry no mime type
            if (it.name == MANIFEST_NATIVE) {
                index[null] = it
            }

            it.mimeTypes.forEach { mimeType ->
                index[mimeType] = it
            }
        }
        this.manifestIndex = index
        this.offline = builder.offline
        this.background = builder.background
    }

    /**
     * A null codec passes; otherwise the manifest must list that exact codec.
     */
    private fun isCodecSupported(codecList: List<Codec>, codec: Codec?): Boolean {
        return codec == null || codecList.contains(codec)
    }

    /**
     * Only the first DRM entry matching by name or key system is considered. Offline checks need
     * that entry to be offline-capable, and a null or "native" provider passes without consulting
     * providers.
     */
    private fun isDrmSupported(manifest: SupportedManifest, keySystem: String?, provider: String?, offline: Boolean): Boolean {
        if (keySystem == null) {
            return true
        }
        val drm = manifest.drm.firstOrNull { it.name == keySystem || it.keySystems.contains(keySystem) } ?: return false
        if (offline && !drm.offline) return false

        return provider == null || (provider == "native") || drm.providers.contains(provider)
    }

    fun buildUpon(): Builder {
        return Builder().also { it.applyFrom(this) }
    }

    override fun equals(other: Any?): Boolean {
        return other is SupportedFormats && (this.manifest == other.manifest) && this.offline == other.offline && this.background == other.background
    }

    /**
     * Hashes only the manifest list; objects that are equal have equal manifests, so equal objects
     * hash alike.
     */
    override fun hashCode(): Int {
        return this.manifest.hashCode()
    }

    fun isSupported(format: SupportedFormatCheck): Boolean {
        // A check with a null type resolves to the native manifest, if one exists.
        val manifest = this.manifestIndex[format.type] ?: return false
        if (format.offline && !manifest.offline) return false

        if (!isDrmSupported(manifest, format.drm, format.provider, format.offline)) {
            return false
        }
        if (!isCodecSupported(manifest.video, format.video)) {
            return false
        }
        if (!isCodecSupported(manifest.audio, format.audio)) {
            return false
        }
        // Text is matched by the mime type of each listed codec, unlike video and audio, which
        // compare whole codecs.
        if (format.text != null && manifest.text.none { it.mimeType == format.text }) {
            return false
        }
        return true
    }

    /**
     * Codecs are written by name and mime types via toString, the forms fromJsonTree passes to
     * Codec.fromName and MimeType.parse.
     */
    fun toJson(): JSONObject {
        return jsonObjectOf(
            "manifest" to JSONArray(manifest.map {
                jsonObjectOf(
                    "name" to it.name,
                    "mimeTypes" to JSONArray(it.mimeTypes.map { it.toString() }),
                    "offline" to it.offline,
                    "resolution" to JSONArray(it.resolution),
                    "video" to JSONArray(it.video.map { it.name }),
                    "audio" to JSONArray(it.audio.map { it.name }),
                    "text" to JSONArray(it.text.map { it.name }),
                    "drm" to JSONArray(it.drm.map { drm ->
                        jsonObjectOf(
                            "name" to drm.name,
                            "keySystems" to JSONArray(drm.keySystems),
                            "providers" to JSONArray(drm.providers),
                            "offline" to drm.offline
                        )
                    })
                )
            }),
            "offline" to offline,
            "background" to background
        )
    }

    override fun toString(): String {
        return toJson().toString()
    }
}

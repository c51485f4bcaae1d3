/*
 * Describes which manifest formats, resolutions, codecs and DRM systems a player supports, as an
 * immutable value built through a mutable Builder. Builder.build passes the builder to the
 * constructor, which copies each list, so later builder changes do not alter built instances.
 * buildUpon goes the other way: applyFrom copies the lists back into fresh mutable ones and turns
 * each DRM entry back into a builder, allowing edit-and-rebuild round trips.
 */
package com.drabelix.player.base

open class SupportedManifest(builder: Builder) {
    companion object {
        const val RESOLUTION_SD = "SD"
        const val RESOLUTION_HD = "HD"
        const val RESOLUTION_FULL_HD = "FullHD"
        const val RESOLUTION_4K = "4K"
        const val HEIGHT_HD = 720
        const val HEIGHT_FULL_HD = 1080
        const val HEIGHT_4K = 2160
    }
    val name = builder.name
    val mimeTypes = builder.mimeTypes.toList()
    val offline = builder.offline
    val resolution = builder.resolution.toList()
    val video = builder.video.toList()
    val audio = builder.audio.toList()
    val text = builder.text.toList()
    /**
     * DRM entries are kept as builders until here, so each is built once, when the manifest is
     * built.
     */
    val drm = builder.drm.map { it.build() }

    open fun buildUpon() = Builder().apply { applyFrom(this@SupportedManifest) }

    open class Builder {
        var name: String? = null
        var mimeTypes: MutableList<MimeType> = mutableListOf()
        var offline: Boolean = false
        var resolution: MutableList<String> = mutableListOf()
        var video: MutableList<Codec> = mutableListOf()
        var audio: MutableList<Codec> = mutableListOf()
        var text: MutableList<Codec> = mutableListOf()
        var drm: MutableList<SupportedDrm.Builder> = mutableListOf()

        open fun applyFrom(source: SupportedManifest) {
            name = source.name
            mimeTypes = source.mimeTypes.toMutableList()
            offline = source.offline
            resolution = source.resolution.toMutableList()
            video = source.video.toMutableList()
            audio = source.audio.toMutableList()
            text = source.text.toMutableList()
            // DRM entries go back to builders so they can be edited before the next build.
            drm = source.drm.map { it.buildUpon() }.toMutableList()
        }

        open fun build() = SupportedManifest(this)

        fun registerDrm(name: String, keySystems: List<String>, block: (SupportedDrm.Builder) -> Unit = {}): SupportedDrm.Builder {
            // An entry counts as already registered when its key systems contain the first key
            // system given.
            var  supportedDrmBuilder = drm.firstOrNull { keySystems.firstOrNull() in it.keySystems }
            if (supportedDrmBuilder == null) {
                supportedDrmBuilder = SupportedDrm.Builder().apply {
                    this.name = name
                    this.keySystems.addAll(keySystems)
                }
                drm.add(supportedDrmBuilder)
                // block only runs for newly created entries; an existing match is returned
                // unchanged.
                block.invoke(supportedDrmBuilder)
            }
            return supportedDrmBuilder
        }

        fun registerResolutions(screenWidth: Int, screenHeight: Int) {
            // The smaller side decides, so 1920x1080 gives 1080 and adds SD, HD and FullHD but not
            // 4K. Entries are appended and existing ones are kept.
            val minRes = minOf(screenWidth, screenHeight)
            resolution.add(RESOLUTION_SD)
            if (minRes >= HEIGHT_HD) resolution.add(RESOLUTION_HD)
            if (minRes >= HEIGHT_FULL_HD) resolution.add(RESOLUTION_FULL_HD)
            if (minRes >= HEIGHT_4K) resolution.add(RESOLUTION_4K)
        }
    }
}

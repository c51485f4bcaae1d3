/*
 * Builds download URLs for JSON resources by matching on the request type: layouts, cell styles or
 * endpoints. A non-empty caller-supplied layout id always wins. Otherwise, tablet settings in
 * AppData pick the id, and layout files and cell styles resolve that id differently.
 */
package com.calletro.ui.loaders.utility

import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.zapp.model.APAppMetaData

class JsonResourceUrlBuilder {

    companion object {
        const val DEFAULT_MOBILE_LAYOUT = "layout"
        const val DEFAULT_TABLET_LAYOUT = "tablet_layout"
    }

    /**
     * Takes the text between "layouts/" and "/cell_styles.json" in the configured URL, so
     * ".../layouts/abc/cell_styles.json" gives "abc". An empty property yields empty text and
     * therefore null.
     */
    private fun parseTabletLayoutIdFromConfig(): String? {
        val tabletCellStylesUrl =
            AppData.getProperty("tablet_cell_styles_url", "")
        return tabletCellStylesUrl
            .substringAfter("layouts/")
            .substringBefore("/cell_styles.json")
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Returns only the fixed tablet name, never the parsed id. It does so only on a tablet that
     * has a tablet cell styles URL configured.
     */
    private fun resolveTabletLayout(): String? {
        if(!OSUtil.isTablet()) return null

        val isTabletLayout =
            AppData.getProperty("tablet_cell_styles_url", "").isNotEmpty()

        return if (isTabletLayout) DEFAULT_TABLET_LAYOUT else null
    }

    fun getDefaultLayoutId(): String =
        if (OSUtil.isTablet()) parseTabletLayoutIdFromConfig()
            ?: AppData.getProperty("riversConfigurationId")
        else
            AppData.getProperty("riversConfigurationId")

    fun getUrl(type: DownloadableJsonResourceUrlType): String {
        return when (type) {
            is LayoutJsonUrl -> {
                val layoutId =
                    if (!type.customLayoutId.isNullOrEmpty()) type.customLayoutId
                    else resolveTabletLayout() ?: DEFAULT_MOBILE_LAYOUT

                APAppMetaData.buildUrl("layouts", "$layoutId.json")
            }
            is CellStylesJsonUrl -> {
                val layoutId = (
                    if (!type.customLayoutId.isNullOrEmpty()) type.customLayoutId
                    else getDefaultLayoutId()
                )
                APAppMetaData.buildCellStylesUrl(layoutId, "cell_styles.json")
            }
            is PipesEndpointJsonUrl -> APAppMetaData.buildPipesEndpointUrl("endpoints.json")
        }
    }
}

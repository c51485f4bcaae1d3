/*
 * Plain Serializable holder of nullable string options; every field starts as null, and callers
 * set only the ones they need.
 */
package com.calletro.reactnative.utils

import java.io.Serializable

class ReactConfigurationOptions: Serializable {
    var identifier: String? = null
    var bundleName: String? = null
    var bundleUrl: String? = null
    var extraProps : String? = null
    var pluginName: String? = null
    var title: String? = null
    var moduleName: String? = null

    // TODO : Check if we really need this option...
    var presentation: String? = null

}

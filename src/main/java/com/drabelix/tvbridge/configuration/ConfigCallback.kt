/*
 * ConfigProvider.load reports the parsed BridgeConfig or an error message here.
 */
package com.drabelix.tvbridge.configuration

interface ConfigCallback {
    fun onConfigLoaded(config: BridgeConfig?)
    fun onConfigError(error: String?)
}

package com.drabelix.tvbridge.global

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import android.view.View

import com.drabelix.tvbridge.configuration.BridgeConfig
import com.drabelix.tvbridge.configuration.ConfigCallback
import com.drabelix.tvbridge.configuration.ConfigProvider
import com.drabelix.tvbridge.global.di.ApplicationComponent
import com.drabelix.tvbridge.global.di.ApplicationModule
import com.drabelix.tvbridge.global.di.DaggerApplicationComponent
import com.drabelix.tvbridge.global.utils.SimpleActivityLifecycleCallback

/**
 * Main "dirty" part of the application - this part is absolutely different from the WebVersion
 * you should stay away from the code below this comment(unless you know what you are doing)
 */

class BaseApplication : Application() {
    /**
     * The component is built lazily on first access and then cached for the life of the process.
     */
    private var component: ApplicationComponent? = null

    /**
     * Starts as defaults so that a missing or unreadable configuration still leaves a usable
     * object.
     */
    private var bridgeConfig: BridgeConfig = BridgeConfig()

    private fun hideSystemUI(decorView: View) {
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * The configuration is captured when the component is first built. Calling this before
     * onCreate loads the config would bake the defaults into the graph for good.
     */
    fun getComponent(): ApplicationComponent? {
        if (component == null) {
            component = DaggerApplicationComponent.builder()
                .applicationModule(ApplicationModule(this, bridgeConfig)).build()
        }
        return component
    }

    override fun onCreate() {
        super.onCreate()

        // Set the fullscreen mode by default, even without the user interaction
        this.registerActivityLifecycleCallbacks(object : SimpleActivityLifecycleCallback() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                val decorView = activity.window.decorView
                // The plain fullscreen flag is set first, then hideSystemUI overwrites it with the
                // full flag set.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                hideSystemUI(decorView)
                val actionBar = activity.actionBar
                // actionBar is null for themes without one, hence the safe call.
                actionBar?.hide()
            }
        })

        // Keep the loaded configuration, or log the error
        val configCallback: ConfigCallback = object : ConfigCallback {
            override fun onConfigLoaded(config: BridgeConfig?) {
                // A null result, as Gson gives for an empty file, falls back to defaults rather
                // than null.
                bridgeConfig = config ?: BridgeConfig()
            }

            override fun onConfigError(error: String?) {
                error?.let {
                    // Errors are only logged, so the app keeps running on the default
                    // BridgeConfig.
                    Log.e("BaseApplication", it)
                }
            }
        }

        // Load the configuration when the app starts
        ConfigProvider.load(this, configCallback)
    }
}

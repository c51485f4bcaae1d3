/*
 * Builds a developer tools screen: onCreateView inflates the layout and wires a timing-logging
 * switch to the XRayPlugin settings, a button that shares the timing file, a spinner for the
 * analytics toast level, a storefront debug deep link, one switch per debug feature flag and a
 * button that opens HttpToolsActivity. btnShareTimings is assigned in onCreateView and read by
 * refreshShareButton, so refreshShareButton may only run after the view is created. The share
 * button is shown only while the TimingSink file exists, and its visibility is rechecked on every
 * resume and every toggle of the timing switch.
 */
package com.calletro.plugin.xray.ui.fragments

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.analytics.AnalyticsAgentUtil.ToastLevel
import com.calletro.debugging.DebugFeatures
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.sinks.TimingSink
import com.calletro.plugin.xray.ui.HttpToolsActivity
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.AppData
import com.calletro.util.OSUtil

import util.IntentUtil
import widgets.onItemSelected
import xray.R

class SettingsToolsFragment : Fragment() {

    companion object {
        const val StorefrontPluginId = "quick-brick-storefront"

        fun create(): SettingsToolsFragment = SettingsToolsFragment()

        @JvmStatic
        fun newInstance() = create()
    }

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var btnShareTimings: View

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout: View = inflater.inflate(R.layout.xray_fragment_settings_tools, container, false)
        layout.setTag(R.id.fragment_title_tag, "Tools")

        // region Timing Logging

        XRayPlugin.getInstance()?.apply plugin@{

            getSettings().also {

                layout.findViewById<SwitchCompat>(R.id.switchTimingLogging).apply {
                    // Comparing with true leaves the switch off for false and also for a null
                    // result, should the getter return one.
                    isChecked = true == it.getTimingLogging()
                    // The listener fetches fresh settings on each toggle instead of reusing the
                    // ones read at inflate time, then writes them back through setSettings on the
                    // plugin captured by the plugin label.
                    setOnCheckedChangeListener { _, isOn ->

                        getSettings().also { settings ->
                            settings.setTimingLogging(isOn)
                            this@plugin.setSettings(settings)
                        }

                        // Whether the share button shows depends only on the file existing, not on
                        // the switch state.
                        refreshShareButton()
                    }
                }
            }
        }

        // endregion

        // region Events Sharing

        btnShareTimings = layout.findViewById(R.id.btn_share_timings)
        btnShareTimings.setOnClickListener {

            val activity = requireActivity()
            val file = TimingSink.getFile()

            // The button is hidden when the file is absent, so this normally runs with an existing
            // file.
            IntentUtil.sendLogReport(activity, file)
        }

        // endregion

        // region Analytics Toasts

        val analytics = AnalyticsAgentUtil.getInstance()

        layout.findViewById<Spinner>(R.id.cb_analytics_toasts).apply {

            adapter = ArrayAdapter.createFromResource(context, R.array.xray_analytics_toasts_levels, android.R.layout.simple_spinner_dropdown_item)
            // Picks the row by enum ordinal, so the resource array must list levels in the same
            // order as ToastLevel.
            setSelection(analytics.getToastLevel().ordinal)

            // An index outside the enum's range, for example from an array longer than ToastLevel,
            // falls back to ToastLevel.none.
            onItemSelected { i ->

                ToastLevel.values()

                    .let { values ->
                        analytics.setToastLevel(
                            if (i in values.indices)
                                values[i] else ToastLevel.none)
                    }
            }
        }

        // endregion

        // region Storefront

        val storefrontDebugLayout: ViewGroup = layout.findViewById(R.id.cnt_dbg_storefront)

        // Flattens every plugin list in pluginsMap and checks whether any plugin carries the
        // storefront identifier.
        val canShowStorefrontDbg =
            PluginManager.getInstance().run { pluginsMap.values.flatten() }
                .any { it.identifier == StorefrontPluginId }

        if (!canShowStorefrontDbg) storefrontDebugLayout.visibility = View.GONE
        else {

            storefrontDebugLayout.visibility = View.VISIBLE

            // Produces a URI such as "<prefix>://quick-brick-storefront?debug=true", where the
            // prefix comes from the url_scheme_prefix app property.
            val debugUri =
                Uri.parse("${AppData.getProperty("url_scheme_prefix")}://$StorefrontPluginId?debug=true")

            storefrontDebugLayout.findViewById<View>(R.id.btn_dbg_storefront).setOnClickListener {

                requireActivity().startActivity(Intent(Intent.ACTION_VIEW, debugUri))
            }
        }

        // endregion

        // region Features

        layout.findViewById<LinearLayout>(R.id.cnt_feature_flags).also { container ->

            container.removeAllViews()

            // Each feature adds two views: a bold switch named by its id and a description line
            // below it.
            for (feature in DebugFeatures.getFeatures()) {

                SwitchCompat(container.context).apply {
                    text = feature.id
                    isChecked = DebugFeatures.isFeatureFlagEnabled(feature.id)
                    setTypeface(null, Typeface.BOLD)
                    setOnCheckedChangeListener { _, isChecked ->
                        DebugFeatures.toggleFeatureFlag(feature.id, isChecked)
                    }

                }.also { container.addView(it) }

                // The description gets 10dp of extra bottom padding on top of its default, which
                // separates one feature's rows from the next.
                TextView(context).apply {
                    text = feature.description
                    setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + OSUtil.convertDPToPixels(10))
                }.also {
                    container.addView(it)
                }
            }
        }


        // endregion

        // region HTTP Monitor

        layout.findViewById<View>(R.id.btn_dbg_http_tools).setOnClickListener {
            startActivity(Intent(context, HttpToolsActivity::class.java))
        }

        // endregion

        return layout
    }

    override
    fun onResume() {
        super.onResume()
        // The timing file may have appeared or been removed while the fragment was paused.
        refreshShareButton()
    }

    fun refreshShareButton() {
        btnShareTimings.visibility =
            if (TimingSink.getFile().exists()) View.VISIBLE else View.GONE
    }

}

/*
 * Builds the logging settings screen and keeps the plugin's settings in step with it. The view is
 * filled from one read of the plugin's effective settings. After that, each switch or spinner
 * change re-reads the settings, changes one field and applies them back. The remote-log and
 * target-URL buttons also observe the plugin's settings stream, so their labels follow changes
 * made through the dialogs. Log-level spinners list every LogLevel plus a final "off" entry, and
 * their positions map to LogLevelSetting values.
 */
package com.calletro.plugin.xray.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.calletro.identityservice.UUIDUtil
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.ui.LogActivity
import com.calletro.xray.core.LogLevel

import config.LogLevelSetting
import config.Settings
import widgets.onItemSelected
import clipboard.ClipboardHelper
import xray.R

class SettingsLoggingFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = SettingsLoggingFragment()

        /**
         * Fills the spinner with the level names in enum order plus "off" at position
         * values().size. A level's own `level` number is used directly as the position, so it must
         * equal that level's index in values() for the right entry to show.
         */
        fun Spinner.bindLogLevel(levelSetting: LogLevelSetting?, listener: (index: Int) -> Unit) {
            adapter = ArrayAdapter(
                context,
                android.R.layout.simple_list_item_1,
                LogLevel.values().map { it.name } + "off"
            )

            // The extra last entry stands for "off"
            val level = levelSetting?.level
            if (level == null) {
                setSelection(LogLevel.values().size)
            } else {
                setSelection(level.level)
            }

            // The selection listener is registered through a posted runnable, so it is attached
            // only after the initial setSelection above has been made.
            post {
                onItemSelected {
                    listener(it)
                }
            }
        }

        /**
         * Reverses the spinner mapping: any index at or past values().size, which includes the
         * appended "off" entry, becomes LogLevelSetting() with no level, while index 0 becomes a
         * setting for the first LogLevel.
         */
        fun Int.toLevelSetting(): LogLevelSetting {
            return if (LogLevel.values().size <= this) {
                LogLevelSetting()
            } else {
                LogLevelSetting(LogLevel.values()[this])
            }
        }

        // WebSocket addresses are kept as they are; others get an http scheme if missing and a trailing slash
        fun normalizeUrl(url: String): String =
            when {
                url.startsWith("http://").not() && url.startsWith("https://").not() -> {
                    if (url.startsWith("ws").not()) {
                        "http://$url"
                    } else {
                        url
                    }
                }
                else -> {
                    url
                }
            }.let {
                if (it.endsWith("/") || it.startsWith("ws")) it else "$it/"
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.xray_fragment_settings_logging, container, false)

        // The tag carries the screen's title string on the root view.
        view.setTag(R.id.fragment_title_tag, "Logging")

        // Without a plugin instance the layout is returned with no values or listeners bound.
        val plugin = XRayPlugin.getInstance() ?: return view

        // Applies a change to the current effective settings and stores them back
        fun XRayPlugin.updateSettings(update: (Settings) -> Unit) {
            // Settings are read again at change time rather than taken from the snapshot below, so
            // each change starts from the latest effective settings.
            val current = getEffectiveSettings()
            update(current)
            applySettings(current)
        }

        // This snapshot only sets the controls' starting states and the first button labels.
        val settings = plugin.getEffectiveSettings()

        with(view.findViewById<SwitchCompat>(R.id.switchNotification)) {
            // Comparing with true treats a null setting as off.
            isChecked = settings.showNotification == true
            setOnCheckedChangeListener { button, isChecked ->
                plugin.updateSettings { it.showNotification = isChecked }
            }
        }

        with(view.findViewById<SwitchCompat>(R.id.switchCrashReporting)) {
            isChecked = settings.crashReporting == true
            setOnCheckedChangeListener { button, isChecked ->
                plugin.updateSettings { it.crashReporting = isChecked }
            }
        }

        with(view.findViewById<SwitchCompat>(R.id.switchShortcut)) {
            isChecked = settings.shortcutEnabled == true
            setOnCheckedChangeListener { button, isChecked ->
                plugin.updateSettings { it.shortcutEnabled = isChecked }
            }
        }

        view.findViewById<Spinner>(R.id.cbAdbLogLevel).bindLogLevel(settings.adbLogLevel) { index ->
            plugin.updateSettings { it.adbLogLevel = index.toLevelSetting() }
        }

        view.findViewById<Spinner>(R.id.cbMemoryLogLevel).bindLogLevel(settings.memoryLogLevel) { index ->
            plugin.updateSettings { it.memoryLogLevel = index.toLevelSetting() }
        }

        view.findViewById<Spinner>(R.id.cbFileLogLevel).bindLogLevel(settings.fileLogLevel) { index ->
            plugin.updateSettings { it.fileLogLevel = index.toLevelSetting() }
        }

        view.findViewById<Spinner>(R.id.cbReactLogLevel).bindLogLevel(settings.reactLogLevel) { index ->
            plugin.updateSettings { it.reactLogLevel = index.toLevelSetting() }
        }

        with(view.findViewById<SwitchCompat>(R.id.switchReactNativeDebugLogging)) {
            isChecked = settings.reactNativeDebugLogging == true
            setOnCheckedChangeListener { button, isChecked ->
                plugin.updateSettings { it.reactNativeDebugLogging = isChecked }
            }
        }


        // The label shows the id from UUIDUtil. Tapping it copies that id to the clipboard under
        // the label "UUID" and shows a confirmation toast.
        with(view.findViewById<ViewGroup>(R.id.cnt_remoteLog).findViewById<TextView>(R.id.lbl_uuid)) {
            text = UUIDUtil.getUUID()
            setOnClickListener {
                ClipboardHelper.copy(context, UUIDUtil.getUUID(), "UUID")
                Toast.makeText(this.context, R.string.msg_uuid_copied, Toast.LENGTH_LONG).show()
            }
        }

        with(view.findViewById<Button>(R.id.btnRemoteLog)) {
            setOnClickListener {
                // The button's label is not changed here; the settings observer below relabels it
                // once new settings are applied.
                toggleRemoteLog(plugin)
            }
            updateRemoteLogButton(this, settings)
            // Observers are bound to viewLifecycleOwner, so they stop when this fragment's view is
            // destroyed.
            plugin.getSettingsObservable().observe(viewLifecycleOwner) {
                updateRemoteLogButton(this, it)
            }
        }

        with(view.findViewById<Button>(R.id.btnIPLog)) {
            updateIpLogButton(this, settings)
            setOnClickListener {
                showTargetIpDialog(plugin)
            }
            plugin.getSettingsObservable().observe(viewLifecycleOwner) {
                updateIpLogButton(this, it)
            }
        }

        return view
    }

    fun updateRemoteLogButton(button: Button, settings: Settings) {
        // A null or empty token picks the first label; any other token picks the second.
        button.text = if (settings.remoteLogToken.isNullOrEmpty()) {
            getString(R.string.btn_xray_remote_zapp_disabled)
        } else {
            getString(R.string.btn_xray_remote_logz_disable)
        }
    }

    fun updateIpLogButton(button: Button, settings: Settings) {
        button.text = if (settings.remoteTargetUrl.isNullOrEmpty()) {
            getString(R.string.btn_xray_remote_zapp_disabled)
        } else {
            // When a target URL is set, the button shows the URL itself as its label.
            settings.remoteTargetUrl
        }
    }

    /**
     * Acts as a toggle on remoteLogToken. If a token is set, the token and remoteLogUrl are
     * cleared and applied. Otherwise the user is asked for a PIN.
     */
    fun toggleRemoteLog(plugin: XRayPlugin) {

        val settings = plugin.getEffectiveSettings()

        if (!settings.remoteLogToken.isNullOrEmpty()) {
            settings.remoteLogToken = null
            settings.remoteLogUrl = null
            plugin.applySettings(settings)
        } else {
            val activity = requireActivity()

            val input = EditText(activity)

            AlertDialog.Builder(activity)
                .setView(input)
                .setTitle("PIN")
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val value = input.text.toString()
                    // An empty PIN does nothing. A non-empty PIN reaches startRemoteLogging only
                    // when the host activity is a LogActivity.
                    if (value.isNotEmpty()) {
                        (activity as? LogActivity)?.startRemoteLogging(value)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    fun showTargetIpDialog(plugin: XRayPlugin) {
        val settings = plugin.getEffectiveSettings()

        val input = EditText(requireActivity())
        // The field is pre-filled with the stored URL so it can be edited in place.
        input.setText(settings.remoteTargetUrl)

        AlertDialog.Builder(requireActivity())
            .setView(input)
            .setTitle(R.string.dlg_xray_remote_target_ip_title)
            .setNeutralButton(R.string.btn_xray_remote_logz_disable) { _, _ ->
                settings.remoteTargetUrl = null
                // The neutral button removes the target by applying a null URL.
                plugin.applySettings(settings)
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val value = input.text.toString()
                if (value != settings.remoteTargetUrl) {
                    settings.remoteTargetUrl = normalizeUrl(value)
                    plugin.applySettings(settings)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }


}

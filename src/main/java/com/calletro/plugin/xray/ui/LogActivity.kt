/*
 * Settings screen with a row of buttons over one fragment container; each button swaps in a fresh
 * fragment of its screen, and the screen extra chooses the first one. startRemoteLogging asks
 * RemoteBucket to activate a bucket and, on success, writes its token and address into the running
 * plug-in's settings; every refusal ends in a logged error and a toast.
 */
package com.calletro.plugin.xray.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.remoteprovision.RemoteBucket
import com.calletro.plugin.xray.ui.fragments.SettingsLoggingFragment
import com.calletro.plugin.xray.ui.fragments.SettingsToolsFragment
import com.calletro.plugin.xray.ui.fragments.StoragesFragment
import com.calletro.util.APLogger
import model.ActivationResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** X-Ray's settings screens (tools, logging, storages), one at a time under their buttons. */
class LogActivity : AppCompatActivity() {
    /**
     * The order fixes the screen extra's index: 0 is Tools, 1 Logging, 2 Storages. These are
     * factories, so each tap builds a new fragment.
     */
    private val screens = listOf<Pair<String, () -> Fragment>>(
        "Tools" to SettingsToolsFragment::newInstance,
        "Logging" to SettingsLoggingFragment::newInstance,
        "Storages" to StoragesFragment::newInstance,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fragment transactions find their container by id, so the container gets a generated one.
        val content = FrameLayout(this).apply { id = View.generateViewId() }
        val tabs = LinearLayout(this)
        screens.forEach { (title, create) ->
            tabs.addView(Button(this).apply {
                text = title
                setOnClickListener { supportFragmentManager.beginTransaction().replace(content.id, create()).commit() }
            })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(tabs)
            addView(content)
        })
        // On recreation the fragment manager restores the shown fragment itself; replacing it here
        // would throw away the user's screen and go back to the extra's.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(content.id, screens[intent.getIntExtra(EXTRA_SCREEN, 0)].second()).commit()
        }
    }

    /** Activates the remote logging bucket of [pin]; its token and address go into the settings. */
    fun startRemoteLogging(pin: String) {
        RemoteBucket.activateBucket(pin).enqueue(object : Callback<ActivationResponse> {
            override fun onResponse(call: Call<ActivationResponse>, response: Response<ActivationResponse>) {
                val activation = response.body()
                val plugin = XRayPlugin.getInstance()
                // A missing body or token, or no running plug-in, goes through onFailure like a
                // network error, with the HTTP status in the message, such as "Activation refused:
                // 403".
                if (activation?.token == null || plugin == null) return onFailure(call, IllegalStateException("Activation refused: ${response.code()}"))
                // The settings object is changed in place by apply and then passed to
                // applySettings.
                plugin.applySettings(plugin.getEffectiveSettings().apply {
                    remoteLogToken = activation.token
                    remoteLogUrl = activation.url
                })
            }

            override fun onFailure(call: Call<ActivationResponse>, t: Throwable) {
                APLogger.error("LogActivity", "Remote logging was not activated", t)
                Toast.makeText(this@LogActivity, t.message, Toast.LENGTH_LONG).show()
            }
        })
    }

    companion object {
        const val EXTRA_SCREEN = "screen"
    }
}

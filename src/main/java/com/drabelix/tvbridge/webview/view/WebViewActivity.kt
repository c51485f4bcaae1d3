/*
 * Hosts a web page and a video view in one screen and relays remote-control keys to the page
 * through the view model, unless the URL editor or its Go button has focus. The activity
 * implements the view interface the view model drives: the view model calls back to load URLs,
 * resize the player, toggle the black curtain, manage audio focus and show messages. onCreate
 * wires the dependency component, the binding and the view model in a fixed order. Lifecycle
 * callbacks forward pause, resume and destroy to the view model's player handling.
 */
package com.drabelix.tvbridge.webview.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.media.AudioManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import com.drabelix.tvbridge.R
import com.drabelix.tvbridge.configuration.BridgeConfig
import com.drabelix.tvbridge.databinding.ActivityWebViewBinding
import com.drabelix.tvbridge.global.BaseApplication
import com.drabelix.tvbridge.global.di.ActivityComponent
import com.drabelix.tvbridge.global.di.ActivityModule
import com.drabelix.tvbridge.global.di.DaggerActivityComponent
import com.drabelix.tvbridge.sound.TouchPlayer
import com.drabelix.tvbridge.webview.viewmodel.WebViewModel
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

class WebViewActivity : AppCompatActivity(), Mainview {
    companion object {
        /**
         * Kept in the companion object, so every instance of this activity shares one manager;
         * onCreate can then compare by identity before installing it as the default.
         */
        private val defaultCookieManager = CookieManager().apply {
            setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        }
    }

    private lateinit var component: ActivityComponent
    private lateinit var config: BridgeConfig
    private lateinit var touchPlayer: TouchPlayer
    private lateinit var viewModel: WebViewModel
    private lateinit var binding: ActivityWebViewBinding
    private lateinit var audioManager: AudioManager

    // Focus changes are ignored
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { }

    /**
     * Toggles focus between the URL editor and the Go button on left or right keys; if neither has
     * focus, nothing changes.
     */
    private fun changeFocus() {
        if (binding.url.hasFocus()) {
            binding.buttonGo.requestFocus()
        } else if (binding.buttonGo.hasFocus()) {
            binding.url.requestFocus()
        }
    }

    /**
     * Centre presses only submit the URL when the Go button is focused; anywhere else they fall
     * through to normal handling.
     */
    private fun goToUrl() {
        if (binding.buttonGo.hasFocus())
            viewModel.onClickGo()
    }

    private fun playTouchSounds(event: KeyEvent) {
        // Key repeats also arrive as ACTION_DOWN, so holding a direction key plays the sound again
        // on each repeat.
        if (KeyEvent.ACTION_DOWN != event.action) {
            return
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER ->
                if (config.isEnabledTouchSound)
                    touchPlayer.play()

        }
    }

    /**
     * Builds a request with the same gain type and listener as requestAudioFocus before abandoning
     * it.
     */
    override fun abandonAudioFocus() {
        AudioManagerCompat.abandonAudioFocusRequest(
            audioManager,
            AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(
                audioFocusListener
            ).build()
        )
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Runs before super, so the sound plays even when a later handler consumes the key.
        playTouchSounds(event)
        return super.dispatchKeyEvent(event)
    }

    override fun exitFullscreen(width: Int, height: Int, left: Int, top: Int) {
        val params = binding.exoplayerView.layoutParams as RelativeLayout.LayoutParams
        params.width = width
        params.height = height
        params.leftMargin = left
        params.topMargin = top
        binding.exoplayerView.layoutParams = params
        // Sets the params for later layout passes and also positions the view at once; for example
        // width 640, height 360, left 100, top 50 gives bounds 100, 50, 740, 410.
        binding.exoplayerView.layout(left, top, left + width, top + height)
    }

    override fun goFullscreen() {
        val params = binding.exoplayerView.layoutParams as RelativeLayout.LayoutParams
        params.width = MATCH_PARENT
        params.height = MATCH_PARENT
        params.leftMargin = 0
        params.topMargin = 0

        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)
        val screenWidth = size.x
        val screenHeight = size.y

        binding.exoplayerView.layoutParams = params
        // MATCH_PARENT covers later layout passes, while this call sizes the view to the display
        // straight away.
        binding.exoplayerView.layout(0, 0, screenWidth, screenHeight)
    }

    override fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) view = View(this)

        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun launchIapPurchase(sku: String) {
        viewModel.launchIapPurchase(this@WebViewActivity, sku)
    }

    override fun loadUrl(url: String?) {
        if (url.isNullOrEmpty())
            return
        binding.webview.visibility = View.VISIBLE
        binding.webview.loadUrl(url)
        // The prefix test also matches https; other schemes load without moving focus to the web
        // view.
        if (url.startsWith("http"))
            binding.webview.requestFocus()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An instance that is not the root of its task finishes before any field is set, which is
        // why onDestroy checks that binding is initialized.
        if (!isTaskRoot) {
            finish()
            return
        }

        // Built first because config, touchPlayer and viewModel all come from this component.
        component = DaggerActivityComponent.builder()
            .applicationComponent((application as BaseApplication).getComponent())
            .activityModule(ActivityModule(this))
            .build()

        config = component.configuration
        touchPlayer = component.touchPlayer
        viewModel = component.viewModelFactory.get()

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Sets the process-wide java.net default, which accepts all cookies; the identity check
        // skips the call when it is already installed.
        if (CookieHandler.getDefault() != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager)
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_web_view)
        binding.viewModel = viewModel
        // The factory is assigned before the player is read from the view and passed to the view
        // model.
        binding.exoplayerView.playerFactory = viewModel.playerFactory
        viewModel.attachView(this)
        viewModel.configureWebView(binding.webview)
        viewModel.setPlayer(binding.exoplayerView.player)

        binding.url.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Sends the full text to the view model on every edit, including the setText call in
            // setUrlToView, so in the customizable case setAppUrl receives baseUrl twice.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.setAppUrl(s.toString())
            }
            override fun afterTextChanged(s: Editable) {}
        })

        val baseUrl = config.baseUrl
        // In customizable mode the editor is prefilled and focused and nothing loads until Go is
        // pressed; otherwise baseUrl loads directly, and a null or empty one leaves the web view
        // as it was.
        if (config.customizableUrl) {
            viewModel.urlSetterVisible = true
            viewModel.setAppUrl(baseUrl)
            setUrlToView(baseUrl)
        } else {
            viewModel.urlSetterVisible = false
            loadUrl(baseUrl)
        }

        // Only logs focus moves, for debugging D-pad navigation.
        binding.root.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
            Log.v("FOCUS", "global focus changed old = $oldFocus")
            Log.v("FOCUS", "global focus changed new = $newFocus")
        }
    }

    override fun onDestroy() {
        if (::binding.isInitialized) {
            // Releases the player only when onCreate got past the task-root check.
            viewModel.releasePlayer()
            binding.unbind()
        }
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Media, menu and back keys, like any unlisted key, go to the page only when the editor
        // and button lack focus; every branch still ends in super.onKeyDown.
        when (event.keyCode) {
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                if (!binding.url.hasFocus() && !binding.buttonGo.hasFocus())
                    viewModel.sendKeyCode(event.keyCode, "keydown")
            }
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                goToUrl()
            }
            // Left and right are kept for moving between editor and button and are not sent to the
            // page on key down.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                changeFocus()
            }
            else -> {
                if (!binding.url.hasFocus() && !binding.buttonGo.hasFocus())
                    viewModel.sendKeyCode(event.keyCode, "keydown")
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        // Reports a long press as "keypress" and consumes it, but only while the page side has
        // focus.
        if (!binding.url.hasFocus() && !binding.buttonGo.hasFocus()) {
            viewModel.sendKeyCode(event.keyCode, "keypress")
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the release, except for BACK, so the framework does not also act
        // on it; with the URL editor focused, the editor gets it instead.
        if (!binding.url.hasFocus() && !binding.buttonGo.hasFocus()) {
            viewModel.sendKeyCode(event.keyCode, "keyup")
            if (keyCode != KeyEvent.KEYCODE_BACK)
                return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onPause() {
        // The player pauses before the framework's onPause runs.
        viewModel.pausePlayer()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // New purchases are checked before playback resumes on each return to the foreground.
        viewModel.checkNewPurchases()
        viewModel.resumePlayer()
    }

    override fun requestAudioFocus(): Int {
        // Returns the focus request result code to the view model; the content type is set to
        // movie.
        return AudioManagerCompat.requestAudioFocus(
            audioManager,
            AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AudioAttributesCompat.Builder().setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE).build())
                .setOnAudioFocusChangeListener(audioFocusListener).build()
        )
    }

    override fun setBlackCurtainVisibility(visibility: Int) {
        // Posts to the main thread so callers on other threads can use it; on the main thread it
        // runs at once.
        runOnUiThread {
            binding.blackCurtain.visibility = visibility
        }
    }

    override fun setUrlToView(urlString: String?) {
        binding.url.requestFocus()
        binding.url.setText(urlString)
        // Puts the caret at the end of the text; a null URL gives position 0.
        binding.url.setSelection(urlString?.length ?: 0)
    }

    override fun showMessage(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}

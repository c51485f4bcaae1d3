/*
 * Plays linear ads with ExoPlayer inside a host view group and reports playback, errors and user
 * actions to AdsManager. The constructor inflates the ad layout into the placeholder, builds the
 * player with a shared bandwidth meter and data source factory, maps playback errors to VAST error
 * types and wires the control buttons. The manager drives it through the AdsPlayerInterface
 * methods. playAd picks a media source by the URL's file extension, displayAdInfo and the
 * show/hide methods update the overlay, and provideAdProgressState samples state, position,
 * duration and on-screen visibility. hideAdsPlayer releases the player, which ends playback for
 * this instance.
 */
package nl.telmelia.vaster.library

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.Util
import com.squareup.picasso.Picasso

import java.net.URL

class AdsPlayer(private val adPlayerLayoutPlaceholder: ViewGroup, private val adsManager: AdsManager) : AdsPlayerInterface {

    /**
     * Holds the placeholder itself, because inflate with a non-null root attaches the layout to
     * that root and returns it; showing or hiding rootView therefore toggles the whole
     * placeholder.
     */
    private val rootView: View
    private val adPlayer: SimpleExoPlayer
    private val bandwidthMeter: BandwidthMeter
    /**
     * Shared by every media source built in buildMediaSource, and reports each transfer to
     * bandwidthMeter.
     */
    private val mediaDataSourceFactory: DefaultDataSourceFactory

    init {
        val context = adsManager.providedContext
        bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
        val userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))
        mediaDataSourceFactory = DefaultDataSourceFactory(context, userAgent, bandwidthMeter as TransferListener)

        rootView = LayoutInflater.from(context).inflate(R.layout.ad_player_layout, adPlayerLayoutPlaceholder)

        // 1. Create a default TrackSelector
        val trackSelector = DefaultTrackSelector(context)
        adPlayer = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context)).setTrackSelector(trackSelector).setLoadControl(DefaultLoadControl()).build()
        adPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Errors that are not ExoPlaybackException give a null type and fall to the
                // general error, as do any types not listed. Source errors, such as a missing or
                // unreachable file, map to file-not-found, and renderer errors map to a problem
                // displaying the media file.
                when ((error as? ExoPlaybackException)?.type) {
                    ExoPlaybackException.TYPE_SOURCE -> adsManager.adPlayFailed(error.message, VastErrorType.LINEAR_ADS_FILE_NOT_FOUND)
                    ExoPlaybackException.TYPE_RENDERER -> adsManager.adPlayFailed(error.message, VastErrorType.LINEAR_ADS_PROBLEM_DISPLAYING_MEDIAFILE)
                    ExoPlaybackException.TYPE_UNEXPECTED -> adsManager.adPlayFailed(error.message, VastErrorType.LINEAR_ADS_GENERAL_ERROR)
                    else -> adsManager.adPlayFailed(error.message, VastErrorType.LINEAR_ADS_GENERAL_ERROR)
                }
            }
        })
        rootView.findViewById<PlayerView>(R.id.ad_player_view).requestFocus()
        val playerView = rootView.findViewById<PlayerView>(R.id.ad_player_view)
        playerView.player = adPlayer
        // Set before any source exists, so nothing plays yet; the first ad prepared in playAd
        // starts as soon as it is ready.
        adPlayer.playWhenReady = true
        setupUi()
    }

    private fun buildMediaSource(source: String): MediaSource {
        val uri = Uri.parse(source)
        val mediaType = Util.inferContentType(uri.lastPathSegment ?: "")
        return when (mediaType) {
            C.CONTENT_TYPE_DASH -> {
                // The chunk factory loads segments through mediaDataSourceFactory, while the
                // second factory fetches the manifest over plain HTTP with its own user agent;
                // SmoothStreaming below is built the same way.
                DashMediaSource.Factory(
                        DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(adsManager.providedContext, "smartexoplayer")))
                        .createMediaSource(MediaItem.fromUri(source))
            }
            C.CONTENT_TYPE_SS -> {
                SsMediaSource.Factory(
                        DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(adsManager.providedContext, "smartexoplayer")))
                        .createMediaSource(MediaItem.fromUri(source))
            }

            C.CONTENT_TYPE_HLS -> HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(source))
            C.CONTENT_TYPE_OTHER -> ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(source))
            else -> ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(source))
        }
    }

    /**
     * Called repeatedly with fresh numbers. The skip label shows the remaining seconds while
     * skipCountdown is above zero, and an arrow label once it reaches zero or goes negative;
     * either way it overwrites the text set by showSkipButton.
     */
    override fun displayAdInfo(adsCount: Int, currentAd: Int, adCountdown: Int, skipCountdown: Int) {
        val context = adsManager.providedContext
        rootView.findViewById<TextView>(R.id.ad_progress).text =
                context.getString(R.string.vaster_skip_multiple_ads_with_countdown, currentAd, adsCount, formatCountdown(adCountdown))

        if (skipCountdown > 0) {
            rootView.findViewById<TextView>(R.id.ad_skip).text = context.getString(R.string.vaster_skip_with_countdown, skipCountdown)
        } else {
            rootView.findViewById<TextView>(R.id.ad_skip).text = context.getString(R.string.vaster_skip_with_arrow)
        }
    }

    override fun setIconParams(width: Int?, height: Int?, xPos: Int?, yPos: Int?) {
        // TODO set correct params based on received paramsset
    }


    override fun hideAdsPlayer() {
        rootView.beInVisible()
        rootView.findViewById<PlayerView>(R.id.ad_player_view).beInVisible()
        // Released last, because a released ExoPlayer cannot be prepared again, so playAd, pauseAd
        // and resumeAd must not follow this call on the same instance.
        adPlayer.release()
    }

    override fun hideIcon() {
        rootView.findViewById<ImageView>(R.id.ad_icon).beGone()
    }

    override fun hideSkipButton() {
        // INVISIBLE keeps the button's space in the layout, unlike the GONE used by hideIcon.
        rootView.findViewById<TextView>(R.id.ad_skip).visibility = View.INVISIBLE
    }

    override fun loadIconFromUrl(url: URL) {
        // Picasso loads asynchronously and sets the bitmap into the icon view when done; the
        // view's visibility is left to showIcon and hideIcon.
        Picasso.with(adsManager.providedContext)
                .load(url.toString())
                .into(rootView.findViewById<ImageView>(R.id.ad_icon))
    }

    override fun pauseAd() {
        // Only changes playWhenReady. The pause and resume buttons and the manager's callbacks are
        // untouched, unlike with the on-screen pause button in setupUi.
        adPlayer.playWhenReady = false
    }

    override fun playAd(url: URL) {
        adPlayer.playWhenReady = true
        // Replaces any previous ad's source. prepare starts loading, and playback begins on
        // reaching the ready state because playWhenReady is already true. Load failures arrive
        // later through the error listener, not as exceptions here.
        adPlayer.setMediaSource(buildMediaSource(url.toString()))
        adPlayer.prepare()
    }

    override fun provideAdProgressState(): PlayerProgressState {
        val view = rootView.findViewById<PlayerView>(R.id.ad_player_view)
        return getPlayerProgressState(adPlayer, view)
    }

    override fun resumeAd() {
        adPlayer.playWhenReady = true
    }

    override fun showAdsPlayer() {
        rootView.beVisible()
        rootView.findViewById<PlayerView>(R.id.ad_player_view).beVisible()
    }

    override fun showIcon() {
        rootView.findViewById<ImageView>(R.id.ad_icon).beVisible()
    }

    override fun showSkipButton() {
        val context = adsManager.providedContext
        rootView.findViewById<TextView>(R.id.ad_skip).text = context.getString(R.string.vaster_skip_default)
        rootView.findViewById<TextView>(R.id.ad_skip).beVisible()
    }

    /**
     * Returns the content progress in a human readable format
     * e.g. 38 -> (0:38)
     */
    private fun formatCountdown(countdown: Int): String {
        val minutes = countdown / 60
        // For example, 125 seconds gives minutes 2 and seconds 05, so the result is (2:05); 600
        // gives (10:00).
        val seconds = String.format("%02d", countdown % 60)
        return "($minutes:$seconds)"
    }

    /**
     * Returns the percentage that this view is visible on screen
     * @param view the view to be checked for visibility
     * @return the Int percent visibility where 0 <= result <= 100 (int)
     */
    private fun getPercentVisibilityOfView(view: View): Int {
        val r = Rect()
        val wouldNotBeVisibleWithNoHeight = !view.getGlobalVisibleRect(r)

        var visibility = 0
        // Divides the visible rectangle's area by one percent of the full area. For example, a
        // 200x100 view with a visible rect of 200x50 gives 10000 / 200 = 50. A view that is not
        // VISIBLE, or is wholly clipped so that getGlobalVisibleRect returns false, stays at 0.
        if (view.visibility == View.VISIBLE && !wouldNotBeVisibleWithNoHeight) {
            visibility = r.width() * r.height() / (view.width * view.height / 100)
        }

        return visibility
    }

    /**
     * Get the ExoPlayer state and position
     * @param player the [SimpleExoPlayer] to be converted into state
     * @param playerView the [PlayerView] that currently contains the player view
     * @return a [PlayerProgressState] object, which captures the current state of the player
     */
    private fun getPlayerProgressState(player: SimpleExoPlayer, playerView: View): PlayerProgressState {
        // STATE_IDLE and any other value map to IDLE.
        val state: PlayerState = when (player.playbackState) {
            Player.STATE_READY -> PlayerState.READY
            Player.STATE_BUFFERING -> PlayerState.BUFFERING
            Player.STATE_ENDED -> PlayerState.ENDED
            else -> PlayerState.IDLE
        }
        // Position and duration are in milliseconds from ExoPlayer; duration is C.TIME_UNSET while
        // unknown, such as before the source has loaded.
        return PlayerProgressState(state,
                player.currentPosition,
                player.duration,
                getPercentVisibilityOfView(playerView))
    }

    /**
     * Each paired button hides itself and shows its partner, so pause/resume, mute/unmute and
     * expand/collapse act as toggles, and each tap also informs the manager.
     */
    private fun setupUi() {
        rootView.findViewById<TextView>(R.id.ad_more).setOnClickListener {
            adsManager.adClicked()
        }
        rootView.findViewById<ImageView>(R.id.ad_icon).setOnClickListener {
            adsManager.adIconClicked()
        }
        rootView.findViewById<TextView>(R.id.ad_skip).setOnClickListener {
            adsManager.adSkipped()
        }
        rootView.findViewById<ImageButton>(R.id.ad_player_pause).setOnClickListener {
            it.beInVisible()
            rootView.findViewById<ImageButton>(R.id.ad_player_resume).beVisible()
            adPlayer.playWhenReady = false
            adsManager.adPaused()
        }
        rootView.findViewById<ImageButton>(R.id.ad_player_resume).setOnClickListener {
            it.beInVisible()
            rootView.findViewById<ImageButton>(R.id.ad_player_pause).beVisible()
            adPlayer.playWhenReady = true
            adsManager.adResumed()
        }
        rootView.findViewById<ImageButton>(R.id.ad_player_rewind).setOnClickListener {
            adsManager.adRewind()
            // The manager is told first, and then the ad restarts from position 0.
            adPlayer.seekTo(0L)
        }
        rootView.findViewById<ImageButton>(R.id.ad_player_mute).setOnClickListener {
            it.beInVisible()
            rootView.findViewById<ImageButton>(R.id.ad_player_unmute).beVisible()
            // Mute silences the player, toggles buttons and informs the manager.
            adPlayer.volume = 0f
            adsManager.adMuted()
        }
        rootView.findViewById<ImageButton>(R.id.ad_player_unmute).setOnClickListener {
            it.beInVisible()
            rootView.findViewById<ImageButton>(R.id.ad_player_mute).beVisible()
            // Restores full volume, not any earlier level.
            adPlayer.volume = 1f
            adsManager.adUnmuted()
        }
        rootView.findViewById<ImageButton>(R.id.ad_player_expand).setOnClickListener {
            it.beInVisible()
            rootView.findViewById<ImageButton>(R.id.ad_player_collapse).beVisible()
            // Only the manager reacts to expand and collapse; the player view's size is not
            // changed here.
            adsManager.adPlayerExpand()
        }
        rootView.findViewById<ImageButton>(R.id.ad_player_collapse).setOnClickListener {
            it.beInVisible()
            rootView.findViewById<ImageButton>(R.id.ad_player_expand).beVisible()
            adsManager.adPlayerCollapse()
        }
    }
}

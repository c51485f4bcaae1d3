/*
 * Chooses which poster image the view shows for the current player source and view size. Events
 * from the attached player and layout changes both call invalidateState, which reads the player's
 * state, decides whether a poster is still allowed and hands the view one URL or null. When
 * several posters exist, imageScorer rates each against the laid-out size and the highest score
 * wins.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.CanPlayEvent
import com.drabelix.player.base.EmptiedEvent
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.LoadStartEvent
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.PlayingEvent
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.ResizeEvent
import java.net.URI

class PosterPresenter(private val view: InternalView) {
    interface InternalView {
        fun setImageUrl(url: URI?)
    }

    /**
     * Moves the event listener from the old player to the new one; assigning the same player again
     * does nothing.
     */
    var player: PlayerBase? = null
        set(value) {
            if (field == value) {
                return
            }

            field?.removeEventListener("", componentListener)
            field = value
            value?.addEventListener("", componentListener)
        }

    var fallbackPlayerState: PlayerState? = null

    private var width: Int = 0
    private var height: Int = 0

    private val componentListener: EventListener = EventListener { event -> onEvent(event) }
    var imageScorer: ImageScorer = DefaultImageScorer(ImageScaleType.FIT)
    /**
     * Once cleared, it stays false until the state is missing or back at HAVE_NOTHING; a playing
     * state with zero video width leaves it unchanged.
     */
    private var allowPoster = true

    fun initialize() {
        invalidateState()
    }

    /**
     * Ignores layouts that keep the same size.
     */
    fun onLayout(width: Int, height: Int) {
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height

        invalidateState()
    }

    private fun invalidateState() {
        val playerState = playerState
        if (playerState == null || playerState.readyState == ReadyState.HAVE_NOTHING) {
            // Make sure poster is shown until proven there is actually something playing
            allowPoster = true
        } else if (playerState.playing && playerState.videoWidth > 0) {
            // Hide poster as soon as video is playing and we have some visible contents
            allowPoster = false
        }

        // Uses the player's source when there is no state or the state carries no source.
        val source = (playerState?.source ?: player?.source)

        val sourcePosters = source?.posters ?: emptyList()
        if (allowPoster && sourcePosters.isNotEmpty()) {
            // Fast-path, ensure poster is shown if there is only one available
            if (sourcePosters.size == 1) {
                // A single poster is shown without scoring, whatever the size.
                view.setImageUrl(sourcePosters[0].url)
                return
            }

            // Slow-path, pick the best scoring poster for the current size
            val scoredImages = ArrayList<ImageScorer.ScoredImage>()
            for (poster in sourcePosters) {
                val posterScore = imageScorer.scoreImage(poster, width, height)
                if (posterScore != null) {
                    scoredImages.add(posterScore)
                }
            }

            // If the scorer rejects every poster, this is null and the view is cleared.
            val bestImage = scoredImages.maxOrNull()
            view.setImageUrl(bestImage?.url)
        } else {
            // Make sure to reset state
            view.setImageUrl(null)
        }
    }

    private val playerState: PlayerState?
        get() {
            val playerState = player?.state
            return playerState ?: fallbackPlayerState
        }

    private fun onEvent(event: Event) {
        if (event is EmptiedEvent || event is LoadStartEvent || event is CanPlayEvent || event is PlayingEvent || event is ResizeEvent) {
            invalidateState()
        }
    }
}

/*
 * Stand-in for ExoPlayer's IMA extension (extension-ima), which no registry serves here. IMA is an
 * ad service and is not rebuilt: this loader requests no ads. It takes the calls the project makes
 * and answers each start with an ad playback state that has no ad groups, so the content plays.
 */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import androidx.annotation.Nullable;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {
  public static final class Builder {
    private final Context context;

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * These setters ignore their argument and only return the builder, while the real builder
     * keeps each setting for the loader it builds.
     */
    public Builder setPlayAdBeforeStartPosition(boolean playAdBeforeStartPosition) {
      return this;
    }

    public Builder setDebugModeEnabled(boolean debugModeEnabled) {
      return this;
    }

    public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
      return this;
    }

    public ImaAdsLoader build() {
      return new ImaAdsLoader();
    }
  }

  @Nullable private Player player;

  @Nullable
  public Player getPlayer() {
    return player;
  }

  @Override
  public void setPlayer(@Nullable Player player) {
    this.player = player;
  }

  @Override
  public void setSupportedContentTypes(int... contentTypes) {}

  @Override
  public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
      AdViewProvider adViewProvider, EventListener eventListener) {
    eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
  }

  @Override
  public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {}

  /**
   * Does nothing here, while the real loader skips the ad that is playing.
   */
  public void skipAd() {}

  @Override
  public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {}

  @Override
  public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
      IOException exception) {}

  @Override
  public void release() {
    player = null;
  }
}

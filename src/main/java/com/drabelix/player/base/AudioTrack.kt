/*
 * AudioTrack adds channel count, bitrate and codec to the Track properties copied from the
 * builder, and its Builder sets kind to TrackKind.MAIN by default. Equality requires all three
 * fields to match and also defers to Track.equals.
 */
package com.drabelix.player.base

open class AudioTrack protected constructor(builder:Builder): com.drabelix.player.base.Track(builder)  {

  val channels: Int  = builder.channels;
  val bitrate: Int  = builder.bitrate;
  val codec: String?  = builder.codec;

  override fun buildUpon(): Builder {
    val builder = Builder();
    builder.applyFrom(this);
    return builder;
  }

  override fun hashCode(): Int {
    return id.hashCode();
  }

  override fun equals(other:Any? ):Boolean {
    if (other is AudioTrack ) {
      return this.channels == other.channels && this.bitrate == other.bitrate && this.codec == other.codec && super.equals(other);
    }
    else {
      return false;
    }
  }

  @Suppress("LeakingThis")
  open class Builder: com.drabelix.player.base.Track.Builder()  {

    var channels: Int  = 0;
    var bitrate: Int  = 0;
    var codec: String?  = null;

    init {
      kind = TrackKind.MAIN;
    }

    override fun build():AudioTrack {
      return AudioTrack(this);
    }

    open fun applyFrom(source:AudioTrack) {
      super.applyFrom(source);
      this.channels = source.channels;
      this.bitrate = source.bitrate;
      this.codec = source.codec;
    }

    /**
     * Dispatches on the runtime type, so an AudioTrack source also copies the audio fields, while
     * any other Track copies only the base fields.
     */
    override fun applyFrom(source:Track) {
      if(source is AudioTrack) applyFrom(source);
      else super.applyFrom(source);
    }
  }
}

/*
 * Holds the audio, text and video track lists with one integer selection for each kind; the
 * selected* methods return those fields.
 */
package com.calletro.kalturaplugin.api

data class PlayerTracksState(
    var listAudio:List<TrackInfo>,
    var listText:List<TrackInfo>,
    var listVideo:List<TrackInfo>,
    var audioSelection:Int,
    var textSelection:Int,
    var videoSelection:Int
) {
    fun selectedAudioTrack() = audioSelection
    fun selectedTextTrack() = textSelection
    fun selectedVideoTrack() = videoSelection
}

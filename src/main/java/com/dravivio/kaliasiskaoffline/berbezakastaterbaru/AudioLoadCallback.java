/*
 * Passes the outcome of loading one track to the given player. A result goes to onAudioLoaded with
 * the stored item, and an error message is recorded on the player's errorMessage field only for
 * the two codes tested below.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

final class AudioLoadCallback implements TrackLoader.PlayerCallback {

  final Audioplayer_1596303554_abd254be78 player;
  final AudioItem item;

  AudioLoadCallback(Audioplayer_1596303554_abd254be78 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult trackResult) {
    player.onAudioLoaded(item, trackResult);
  }

  @Override
  public final void onError(String errorMessage, int errorCode) {
    // Only ERROR_PREPARE and ERROR_OPEN record the message. Any other error code is ignored.
    if (errorCode == TrackLoader.ERROR_PREPARE || errorCode == TrackLoader.ERROR_OPEN) {
      player.errorMessage = errorMessage;
    }
  }
}

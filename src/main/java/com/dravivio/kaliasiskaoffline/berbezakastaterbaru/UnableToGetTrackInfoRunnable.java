/*
 * Removes dialog 3 from the given player and shows a long toast with the unable_to_get_track_info
 * text, using the player as the toast's context.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

  final Audioplayer_1596303554_abd254be78 player;

  UnableToGetTrackInfoRunnable(Audioplayer_1596303554_abd254be78 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}

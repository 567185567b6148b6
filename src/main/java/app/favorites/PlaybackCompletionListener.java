/*
 * Restores a row's play icon when the shared player finishes. It reaches the row through the
 * PlayButtonListener that registered it.
 */
package app.favorites;

import android.media.MediaPlayer;

import com.zalrefen.sing.R;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final PlayButtonListener listener;

    PlaybackCompletionListener(PlayButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // any cleanup on playback completion - change BackgroundResources
        listener.holder.playButton.setBackgroundResource(R.drawable.ic_play_circle_outline_black_24dp);
    }
}

/*
 * Handles a row's play button. If the shared player is playing, it pauses it and shows the play
 * icon. Otherwise it calls startPlayback, shows the pause icon, starts a ProgressUpdater, and
 * attaches a completion listener once a player exists.
 */
package app.favorites;

import android.view.View;

import com.zalrefen.sing.R;

class PlayButtonListener implements View.OnClickListener {
    final FavoritesFragment.FavoritesAdapter adapter;
    final FavoritesFragment.FavoritesAdapter.FavoriteViewHolder holder;

    PlayButtonListener(FavoritesFragment.FavoritesAdapter adapter, FavoritesFragment.FavoritesAdapter.FavoriteViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if((adapter.owner().player != null) && ((adapter.owner().player.isPlaying()) == true)) {
            // toggle operation - paused and play button updated
            adapter.owner().togglePlayback();
            holder.playButton.setBackgroundResource(R.drawable.ic_play_circle_outline_black_24dp);
        } else {
            // startPlayback resumes a paused player without reading holder.file, so a player
            // paused on another row resumes that row's song.
            adapter.owner().startPlayback(holder.file);
            holder.playButton.setBackgroundResource(R.drawable.ic_pause_circle_outline_black_24dp);
            // periodically update the seek bar and elapsed time
            adapter.owner().getActivity().runOnUiThread(new ProgressUpdater(this));
            // the player stays null if preparing the data source failed
            if(adapter.owner().player != null) {
                adapter.owner().player.setOnCompletionListener(new PlaybackCompletionListener(this));
            }
        }
    }
}

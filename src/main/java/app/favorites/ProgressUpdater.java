/*
 * Mirrors the shared player's progress into the row that started it. Each run sets the bar's
 * maximum to the duration, copies the current position into playbackPosition and the bar, and
 * reposts itself after 100 ms on the adapter's handler until the player field is null.
 */
package app.favorites;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class ProgressUpdater implements Runnable {

    final PlayButtonListener listener;

    ProgressUpdater(PlayButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if(listener.adapter.owner().player != null) {
            listener.holder.seekBar.setMax(listener.adapter.owner().player.getDuration());
            listener.adapter.owner().playbackPosition = listener.adapter.owner().player.getCurrentPosition();
            listener.holder.seekBar.setProgress((int) listener.adapter.owner().playbackPosition);
            listener.adapter.handler.postDelayed(this, 100);
            // For 75500 ms this gives 1 minute and 75 − 60 = 15 seconds, shown as "1:15".
            listener.holder.elapsedView.setText(String.format(Locale.US, "%d:%d",
                    TimeUnit.MILLISECONDS.toMinutes((long) listener.adapter.owner().playbackPosition),
                    TimeUnit.MILLISECONDS.toSeconds((long) listener.adapter.owner().playbackPosition) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) listener.adapter.owner().playbackPosition))));
        }
    }
}

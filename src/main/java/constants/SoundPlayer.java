/*
 * Plays one raw sound resource at a time. Each call to play first releases any earlier player, and
 * a completion listener releases the new player when its sound ends, so at most one MediaPlayer is
 * held.
 */
package constants;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundPlayer {
    private MediaPlayer player;

    public void play(Context context, int rawId) {
        release();
        // MediaPlayer.create returns null when it cannot create a player, and the next line would
        // then throw NullPointerException.
        player = MediaPlayer.create(context, rawId);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release();
            }
        });
        player.start();
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}

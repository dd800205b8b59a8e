package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * A music track: the asset file music/&lt;id&gt;.wav in a MediaPlayer, played at the music volume
 * (setting 0, 0..100). A track whose file cannot be opened is silent.
 */
public final class Music {

  /** The player, or null when the file could not be opened. */
  private MediaPlayer player;

  public Music(int id) {
    MediaPlayer opened = new MediaPlayer();
    try {
      AssetFileDescriptor file = GameActivity.context.getAssets().openFd("music/" + id + ".wav");
      opened.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      file.close();
      opened.prepare();
      player = opened;
    } catch (Exception e) {
      android.util.Log.w("robotek", "no music " + id + ": " + e);
      opened.release();
    }
  }

  public final void setLooping(boolean looping) {
    if (player != null) {
      player.setLooping(looping);
    }
  }

  /**
   * Starts or continues the track at the current music volume.
   */
  public final void play() {
    if (player != null) {
      float volume = GameActivity.getSetting(0) / 100f;
      player.setVolume(volume, volume);
      player.start();
      GameActivity.log("music plays at volume " + volume + (player.isLooping() ? ", looping" : ""));
    }
  }

  /**
   * Stops the track and rewinds it to the start.
   */
  public final void stop() {
    if (player != null && player.isPlaying()) {
      player.pause();
      player.seekTo(0);
      GameActivity.log("music stops");
    }
  }
}

package mojo;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

/**
 * A sound effect: the asset file sounds/&lt;id&gt;.wav in a shared SoundPool, played once or
 * looped at the sound volume (setting 1, 0..100). A sound whose file cannot be opened is silent.
 */
public final class Sound {

  private static SoundPool pool;

  /** Sample id in the pool, or 0 when the file could not be loaded. */
  private final int sample;

  /** Stream of the latest playback, or 0. */
  private int stream;

  private boolean looping;

  public Sound(int id) {
    if (pool == null) {
      pool = new SoundPool.Builder().setMaxStreams(8).build();
    }
    int loaded = 0;
    try {
      AssetFileDescriptor file = GameActivity.context.getAssets().openFd("sounds/" + id + ".wav");
      loaded = pool.load(file, 1);
      file.close();
    } catch (Exception e) {
      android.util.Log.w("robotek", "no sound " + id + ": " + e);
    }
    sample = loaded;
  }

  /**
   * Plays the sound once.
   */
  public final void play() {
    start(0);
  }

  /**
   * Starts the sound looping, or stops it.
   */
  public final void setActive(boolean active) {
    if (!active) {
      stop();
    } else if (!looping) {
      looping = true;
      start(-1);
    }
  }

  public final void stop() {
    looping = false;
    if (stream != 0) {
      pool.stop(stream);
      stream = 0;
    }
  }

  private void start(int loop) {
    if (sample != 0) {
      float volume = GameActivity.getSetting(1) / 100f;
      stream = pool.play(sample, volume, volume, 1, loop, 1f);
    }
  }
}

package net.brinevio.robotek.game;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.util.SparseArray;
import java.io.FileDescriptor;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The test host's SoundPool: Robolectric's own shadow, which records every playback, plus loading
 * from an asset file (the game loads sounds/&lt;id&gt;.wav that way), which Robolectric leaves
 * unloaded. A sound loaded from an asset is registered under its asset path (found by the file's start
 * offset in the app's asset package), and each playback is listed in played
 * and printed as the speaker would play it.
 */
@Implements(SoundPool.class)
public class AssetSoundPool extends ShadowSoundPool {
	/** Paths of the sounds played, in order; a test clears it. */
	static final java.util.List<String> played = new java.util.ArrayList<>();
	private final SparseArray<String> paths = new SparseArray<>();

	@Implementation
	protected int _load(FileDescriptor fd, long offset, long length, int priority) {
		String path = "asset@" + offset;
		try {
			AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
			for (String name : assets.list("sounds")) {
				try (AssetFileDescriptor file = assets.openFd("sounds/" + name)) {
					if (file.getStartOffset() == offset) {
						path = "sounds/" + name;
					}
				}
			}
		} catch (IOException e) {
			// keeps the offset as the name
		}
		int id = load(path, priority);
		paths.put(id, path);
		return id;
	}

	@Override
	@Implementation
	protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
		System.out.println("speaker: plays " + paths.get(soundId) + " at volume " + left + (loop != 0 ? ", looping" : ""));
		played.add(paths.get(soundId));
		return super._play(soundId, left, right, priority, loop, rate);
	}
}

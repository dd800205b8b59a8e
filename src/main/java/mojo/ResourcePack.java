package mojo;

import java.io.IOException;
import java.util.HashMap;

/**
 * A named set of files: the asset folder of the same name. load reads every file of the folder
 * into memory, where the loaders of fonts and figure pages find them by name.
 */
public final class ResourcePack {

	private static final HashMap<String, ResourcePack> packs = new HashMap<String, ResourcePack>();

	private final String name;

	/** The files of the folder, once loaded. */
	FileEntry[] entries = new FileEntry[0];

	private ResourcePack(String name) {
		this.name = name;
	}

	/** The pack of the asset folder name; the same object on every call. */
	public static ResourcePack get(String name) {
		ResourcePack pack = packs.get(name);
		if (pack == null) {
			pack = new ResourcePack(name);
			packs.put(name, pack);
		}
		return pack;
	}

	/** Reads every file of the folder; a missing folder gives an empty pack. */
	public void load() {
		String[] files;
		try {
			files = GameActivity.context.getAssets().list(name);
		} catch (IOException e) {
			files = new String[0];
		}
		entries = new FileEntry[files.length];
		for (int i = 0; i < files.length; i++) {
			FileEntry entry = new FileEntry();
			entry.name = files[i];
			entry.path = name + "/" + files[i];
			entry.data = StringTable.readAsset(entry.path);
			entries[i] = entry;
		}
	}

	/** The content of the file fileName of this pack, or null when the pack has none. */
	byte[] find(String fileName) {
		for (FileEntry entry : entries) {
			if (entry.name.equals(fileName)) {
				return entry.data;
			}
		}
		return null;
	}
}

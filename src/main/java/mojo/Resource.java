package mojo;

import net.brinevio.robotek.game.AuthDialogListener;

/**
 * An object read from the game's data. The numbered objects of a pack are kept here by id; copies
 * of an object come from a pool kept by the prototype they are made from.
 *
 * <p>Pack format: int count; int[count + 1] offsets of the records from the end of that table
 * (equal neighbours mean an empty id); then the records, each one object as StringTable.readObject
 * reads it.
 */
public class Resource extends Element {

	/** The numbered objects by id. */
	private static Object[] registry;

	/** Per id: whether its record has been read or is being read. */
	private static boolean[] registryRead;

	/** Record offsets of the pack being read, and where the records begin. */
	private static int[] packOffsets;

	private static int packBase;

	/** The pack while it is being read; records not yet read are read from it on demand. */
	private static StringTable packReader;

	/** The next free copy in this prototype's pool. */
	private Resource poolNext;

	/** The prototype whose pool this copy goes back to on dispose. */
	private Resource poolOwner;

	/** Reads every record of the pack asset name, in id order. */
	public static void load(String name) {
		StringTable t = GameActivity.loadTable(name);
		int count = t.readInt();
		packOffsets = new int[count + 1];
		for (int i = 0; i <= count; i++) {
			packOffsets[i] = t.readInt();
		}
		packBase = t.getPosition();
		registry = new Object[count];
		registryRead = new boolean[count];
		packReader = t;
		for (int id = 0; id < count; id++) {
			get(id);
		}
		packReader = null;
		t.close();
	}

	/** The numbered object id, read first if a record being read refers to it. */
	public static Object get(int id) {
		if (!registryRead[id] && packReader != null) {
			registryRead[id] = true;
			if (packOffsets[id] != packOffsets[id + 1]) {
				int position = packReader.getPosition();
				packReader.seek(packBase + packOffsets[id]);
				registry[id] = readEntry(packReader, id);
				packReader.seek(position);
			}
		}
		return registry[id];
	}

	/** Same as get. */
	public static Object lookup(int id) {
		return get(id);
	}

	/** The numbered object id (the campaign scene is record 'p'); the cached instance, as get. */
	public static Object create(int id) {
		return get(id);
	}

	/**
	 * Reads one object (see StringTable.readObject). A new object made for record id is stored
	 * under it before its read hook runs, so records that refer back to it get the same instance.
	 */
	static Object readEntry(StringTable t, int id) {
		int tag = t.readShort();
		if (tag == 0) {
			return null;
		}
		if (tag == -1) {
			return get(t.readInt());
		}
		Resource r = GameActivity.app.create(tag);
		if (id >= 0) {
			registry[id] = r;
		}
		r.readFrom(t);
		r.load(t);
		r.onCreate(t);
		r.read(t);
		r.readRules(t);
		return r;
	}

	/** Reads the object's fields; subclasses override this or one of the hooks below. */
	public void readFrom(StringTable t) {
	}

	/** The read hook under another name. */
	public void load(StringTable t) {
	}

	/** The read hook under another name. */
	public void onCreate(StringTable t) {
	}

	/** The read hook under another name. */
	public void read(StringTable t) {
	}

	/** The read hook under another name. */
	public void readRules(StringTable t) {
	}

	/** A new empty object of the same class, for the pool. */
	public Resource newInstance() {
		try {
			java.lang.reflect.Constructor<? extends Resource> c = getClass().getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy of this object from its own pool; subclasses name their pool in copy or duplicate. */
	public Resource copy() {
		return duplicate();
	}

	/** Same as copy. */
	public Resource duplicate() {
		return cloneOf(this, this);
	}

	/** Takes over the fields of src; subclasses copy their own and call super. */
	protected void copyFrom(Resource src) {
	}

	/** Gives the object back to the pool it came from, if any. */
	public void dispose() {
		if (poolOwner != null) {
			poolNext = poolOwner.poolNext;
			poolOwner.poolNext = this;
			poolOwner = null;
		}
	}

	/** Same as dispose. */
	public void release() {
		dispose();
	}

	/** A free object from this prototype's pool, or a new one when the pool is empty. */
	public Resource obtain() {
		Resource r = poolNext;
		if (r == null) {
			r = newInstance();
		} else {
			poolNext = r.poolNext;
			r.poolNext = null;
		}
		r.poolOwner = this;
		return r;
	}

	/** An object from the pool of prototype that has taken over the fields of src. */
	protected static Resource cloneOf(Resource prototype, Resource src) {
		Resource r = prototype.obtain();
		r.copyFrom(src);
		return r;
	}

	/** Same as cloneOf. */
	protected static Resource fromPool(Resource prototype, Resource src) {
		return cloneOf(prototype, src);
	}

	/** Same as cloneOf. */
	protected static Resource pool(Resource prototype, Resource src) {
		return cloneOf(prototype, src);
	}

	/** Same as cloneOf. */
	protected static Resource duplicate(Resource prototype, Resource src) {
		return cloneOf(prototype, src);
	}

	/** Same as translate. */
	public static String localize(String key) {
		return translate(key);
	}

	/** A text field of the data in the current language (same as translate). */
	public static String resolveText(String text) {
		return translate(text);
	}

	/** A URL-encoded text field of the data, decoded. */
	public static String urlDecode(String text) {
		return AuthDialogListener.urlDecode(text);
	}

	/** The lines of a text table in the current language (each translated in place). */
	public static String[] readStrings(String[] lines) {
		for (int i = 0; i < lines.length; i++) {
			lines[i] = translate(lines[i]);
		}
		return lines;
	}

	/** The lines of a text block, split at '\n'. */
	public static String[] splitLines(String text) {
		return text.split("\n");
	}
}

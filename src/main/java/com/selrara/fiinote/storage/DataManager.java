package com.selrara.fiinote.storage;

import java.io.File;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The page configurations: the templates found under the template path and the configuration
 * each note or folder uses.
 */
public final class DataManager {
	public static final Object lock = new Object();
	/** The page kind of a plain note. */
	public static final int TYPE_NOTE = 0;
	/** Stands for "no configuration": the app's default page look. */
	public static final NoteConfig NO_CONFIG = new NoteConfig(null);
	private static DataManager instance;

	public final HashMap<String, NoteConfig> notes = new HashMap<String, NoteConfig>();
	public final TreeMap<String, NoteConfig> templates = new TreeMap<String, NoteConfig>();

	public static DataManager getInstance() {
		synchronized (lock) {
			if (instance == null)
				open();
			return instance;
		}
	}

	/** Reads the template list; false when the template directory cannot be made. */
	public static boolean open() {
		synchronized (lock) {
			DataManager dm = new DataManager();
			File dir = new File(StoragePaths.getTemplatePath());
			if (!dir.exists() && !dir.mkdirs())
				return false;
			String[] names = dir.list();
			if (names != null) {
				for (String n : names) {
					if (n.endsWith(".tpl")) {
						String name = n.substring(0, n.length() - 4);
						dm.templates.put(name, new NoteConfig(name));
					}
				}
			}
			instance = dm;
			return true;
		}
	}

	public static void close() {
		synchronized (lock) {
			instance = null;
		}
	}

	/** The configuration of a note or folder path, else the named template, else NO_CONFIG. */
	public final NoteConfig find(String path, String name) {
		synchronized (lock) {
			NoteConfig c = path == null ? null : notes.get(path);
			if (c == null && name != null)
				c = templates.get(name);
			return c == null ? NO_CONFIG : c;
		}
	}

	public final void removeTemplate(String name) {
		synchronized (lock) {
			templates.remove(name);
			com.selrara.fiinote.widgets.ViewUtils.deleteRecursive(new File(StoragePaths.getTemplatePath() + name));
			new File(StoragePaths.getTemplatePath() + name + ".tpl").delete();
		}
	}
}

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
	static {
		// the plain paper colour (BgView's, FiiNoteViewer's): a book made from it takes the book colour
		NO_CONFIG.color = 0xFFF7F7F7;
	}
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

	/** Reads the template list; false when the template directory cannot be made (the list is then empty). */
	public static boolean open() {
		synchronized (lock) {
			DataManager dm = new DataManager();
			instance = dm;
			File dir = new File(StoragePaths.getTemplatePath());
			if (!dir.exists() && !dir.mkdirs())
				return false;
			String[] names = dir.list();
			if (names != null) {
				for (String n : names) {
					if (n.endsWith(".tpl")) {
						String name = n.substring(0, n.length() - 4);
						NoteConfig c = new NoteConfig(name);
						c.title = readTitle(new File(dir, n));
						c.showHint = true;
						readLook(c, new File(dir, name));
						dm.templates.put(name, c);
					}
				}
			}
			return true;
		}
	}

	/**
	 * A template's look is that of the page saved in its folder: paper colour, background picture
	 * (the copy in the template folder), dark theme and font.
	 */
	private static void readLook(NoteConfig c, File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (!f.getName().endsWith(".note"))
				continue;
			NoteItem page = NoteItem.open(null, null, f, -1, false, true);
			if (page == null)
				return;
			c.bgColor = page.bgColor;
			// the colour BgView paints behind a page of the folder (FiiNote.showSelectedNote)
			c.color = page.bgColor;
			c.image = page.bgImage == null ? null : new File(dir, new File(page.bgImage).getName()).getPath();
			// how the picture is laid out behind the folder's pages (BgView's style)
			c.opacity = page.bgStyle;
			c.themeMode = page.dark ? 1 : 0;
			c.typefacePath = page.fontPath;
			return;
		}
	}

	/** A template's .tpl file holds its title as UTF-8 text. */
	private static String readTitle(File f) {
		try {
			byte[] b = new byte[(int) f.length()];
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(f));
			try {
				in.readFully(b);
			} finally {
				in.close();
			}
			String t = new String(b, "UTF-8").trim();
			return t.length() == 0 ? null : t;
		} catch (java.io.IOException e) {
			return null;
		}
	}

	public static void close() {
		synchronized (lock) {
			instance = null;
		}
	}

	/** The default look (NO_CONFIG, no template) first, then the templates in name order. */
	public final NoteConfig[] getTemplates() {
		synchronized (lock) {
			NoteConfig[] all = new NoteConfig[templates.size() + 1];
			all[0] = NO_CONFIG;
			System.arraycopy(templates.values().toArray(new NoteConfig[0]), 0, all, 1, templates.size());
			return all;
		}
	}

	/** Reads the template list again, after templates were saved or removed. */
	public final void reload(android.content.Context c) {
		open();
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

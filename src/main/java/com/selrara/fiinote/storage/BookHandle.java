package com.selrara.fiinote.storage;

import android.content.Context;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.model.FolderEntry;
import com.selrara.fiinote.widgets.BaseNode;
import com.selrara.fiinote.widgets.EntryList;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One store (notes, archive or trash): the index of its pages in list order and its folders.
 * The index is written to <notes dir><dir>pages.idx: int version, int page count, the pages in
 * order, int folder count, the folders.
 */
public final class BookHandle {

	private static final int VERSION = 1;

	/** Clears the sorted listings cached for the browser whenever the store changes. */
	public static final class Loader {
		final HashMap<String, NoteEntry[]> listings = new HashMap<String, NoteEntry[]>();

		public final void reset() {
			listings.clear();
		}
	}

	private final String prefix;
	public final String dir;
	public final HashMap<String, NoteEntry> pages = new HashMap<String, NoteEntry>();
	public final EntryList order = new EntryList();
	public final TreeMap<String, FolderEntry> folders = new TreeMap<String, FolderEntry>();
	public final ArrayList<String> recentFolders = new ArrayList<String>();
	public final Loader loader = new Loader();
	public boolean changed;
	private boolean loaded;

	public BookHandle(String prefix, String dir) {
		this.prefix = prefix;
		this.dir = dir;
	}

	public final String prefix() {
		return prefix;
	}

	private File indexFile() {
		return new File(StoragePaths.getNotesPath() + dir + "pages.idx");
	}

	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Reads the index. A store without an index starts empty; an unreadable index is rebuilt
	 * from the page directories.
	 */
	public final boolean load(Context c) {
		synchronized (NoteStorage.lock) {
			pages.clear();
			order.clear();
			folders.clear();
			loader.reset();
			File dirFile = new File(StoragePaths.getNotesPath() + dir);
			if (!dirFile.exists() && !dirFile.mkdirs())
				return false;
			File f = indexFile();
			if (f.exists() && !readIndex(f)) {
				pages.clear();
				order.clear();
				folders.clear();
				recover(c);
				NoteStorage.dirty = true;
				changed = true;
			}
			rebuildFolders();
			loaded = true;
			return true;
		}
	}

	private boolean readIndex(File f) {
		InputStream is = null;
		byte[] buf = new byte[8];
		try {
			is = new BufferedInputStream(new FileInputStream(f), 8192);
			if (ViewUtils.readInt(is, buf) > VERSION)
				return false;
			int n = ViewUtils.readInt(is, buf);
			for (int i = 0; i < n; ++i) {
				NoteEntry ne = NoteEntry.read(is, buf);
				if (!pages.containsKey(ne.id)) {
					pages.put(ne.id, ne);
					order.add(ne);
				}
			}
			n = ViewUtils.readInt(is, buf);
			for (int i = 0; i < n; ++i) {
				FolderEntry fe = FolderEntry.read(is, buf);
				folders.put(fe.name, fe);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Writes the index to a temporary file first so a failed write keeps the old index. */
	public final boolean saveIndex() {
		synchronized (NoteStorage.lock) {
			File f = indexFile();
			File tmp = new File(f.getPath() + ".tmp");
			f.getParentFile().mkdirs();
			OutputStream os = null;
			byte[] buf = new byte[8];
			try {
				os = new BufferedOutputStream(new FileOutputStream(tmp), 8192);
				ViewUtils.writeInt(os, VERSION, buf);
				ViewUtils.writeInt(os, order.count, buf);
				for (BaseNode n = order.head; n != null; n = n.next)
					((NoteEntry) n).write(os, buf);
				ViewUtils.writeInt(os, folders.size(), buf);
				for (FolderEntry fe : folders.values())
					fe.write(os, buf);
				os.close();
				os = null;
				f.delete();
				if (!tmp.renameTo(f))
					return false;
			} catch (IOException e) {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e1) {
					}
				}
				tmp.delete();
				return false;
			}
			loader.reset();
			return true;
		}
	}

	public final boolean save(Context c) {
		if (saveIndex())
			return true;
		// background tasks report the failure through their result instead
		if (c != null && android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
			Toast.makeText(c, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
		return false;
	}

	/** Takes the entry into the index (putting it in front if new) and writes the index. */
	public final boolean savePage(Context c, NoteEntry ne) {
		synchronized (NoteStorage.lock) {
			if (pages.get(ne.id) != ne) {
				NoteEntry old = pages.put(ne.id, ne);
				if (old != null)
					order.remove(old);
				placeFirst(ne);
			}
			return save(c);
		}
	}

	public final NoteEntry find(String id) {
		return id == null ? null : pages.get(id);
	}

	/** True when the store holds this book (a folder tail such as "##work", or a built-in one) or a page of this id. */
	public final boolean hasPage(String name) {
		return find(name) != null || folders.containsKey(name) || NoteStorage.isBuiltinBook(name);
	}

	/** The page with this id when it lies in the given folder (a tail such as "##work" or "##all"). */
	public final NoteEntry findNote(String folder, String id) {
		NoteEntry ne = find(id);
		if (ne == null || folder == null)
			return ne;
		return NoteStorage.matchesFolder(ne, prefix + folder) ? ne : null;
	}

	/** The first page of the folder in list order, or null. */
	public final NoteEntry getLastNote(String folder) {
		String path = prefix + (folder == null ? NoteStorage.FOLDER_ALL : folder);
		for (BaseNode n = order.head; n != null; n = n.next) {
			NoteEntry ne = (NoteEntry) n;
			if (NoteStorage.matchesFolder(ne, path))
				return ne;
		}
		return null;
	}

	/**
	 * Makes a new page entry in the folder, in front of the list, and writes the index. "##all"
	 * and tags put the page in the unfiled folder (tags are added to it). type is kept as the
	 * entry's style.
	 */
	public final NoteEntry createNote(Context c, String folder, String title, int type) {
		synchronized (NoteStorage.lock) {
			String tail = folder == null ? NoteStorage.FOLDER_ALL : folder;
			NoteEntry ne;
			if (NoteStorage.FOLDER_ALL.equals(tail) || NoteStorage.FOLDER_UNFILED.equals(tail) || NoteStorage.isFolderName(tail)
					|| tail.startsWith("$$")) {
				ne = new NoteEntry(prefix + NoteStorage.FOLDER_UNFILED, NoteEntry.newId(), title);
				// a compound key ("$$a;b") gives the page each of its tags
				if (NoteStorage.isFolderName(tail))
					ne.tags.addAll(Arrays.asList(tail.startsWith("$$") ? ViewUtils.split(tail.substring(2), ';') : new String[] { tail }));
			} else {
				ne = new NoteEntry(prefix + tail, NoteEntry.newId(), title);
			}
			ne.category = type;
			ne.created = System.currentTimeMillis();
			pages.put(ne.id, ne);
			placeFirst(ne);
			saveIndex();
			return ne;
		}
	}

	private void placeFirst(NoteEntry ne) {
		order.addFirst(ne);
		loader.reset();
	}

	/** Links ne (not in the list) right after or before anchor. */
	public final void placeNear(NoteEntry ne, NoteEntry anchor, boolean after) {
		order.insertAfter(after ? anchor : anchor.prev, ne);
		loader.reset();
	}

	/** Puts a page copied into this store in front of the list and remembers its folder. */
	public final void notifyAdded(NoteEntry ne) {
		if (ne.prev == null && order.head != ne)
			placeFirst(ne);
		if (!NoteStorage.isSpecialFolder(ne.folder)) {
			recentFolders.remove(ne.folder);
			recentFolders.add(0, ne.folder);
			while (recentFolders.size() > 5)
				recentFolders.remove(recentFolders.size() - 1);
		}
	}

	/** Adds a page entry; true when the store did not hold it before. map, if given, also gets it. */
	public final boolean addPage(HashMap<String, NoteEntry> map, NoteEntry ne) {
		if (map != null)
			map.put(ne.id, ne);
		NoteEntry old = pages.put(ne.id, ne);
		if (old != null)
			order.remove(old);
		placeFirst(ne);
		return old == null;
	}

	/** Takes a page out of the index and writes it; with notify a failed write is shown. */
	public final NoteEntry removePage(Context c, String id, boolean notify) {
		synchronized (NoteStorage.lock) {
			NoteEntry ne = pages.remove(id);
			if (ne != null) {
				order.remove(ne);
				loader.reset();
				if (notify)
					save(c);
				else
					saveIndex();
			}
			return ne;
		}
	}

	/** Removes every page of the store from disk and index. */
	public final void deleteAll(Context c) {
		synchronized (NoteStorage.lock) {
			for (NoteEntry ne : pages.values())
				ViewUtils.deleteRecursive(new File(NoteItem.dirPath(ne.folder, ne.id)));
			pages.clear();
			order.clear();
			save(c);
		}
	}

	public final NoteEntry setStyle(String id, int color, int style, int mark) {
		NoteEntry ne = find(id);
		if (ne != null) {
			ne.color = color;
			ne.style = style;
			ne.mark = mark;
		}
		return ne;
	}

	public final FolderEntry getFolder(String name) {
		return folders.get(name);
	}

	/** True when the folder is new or its look changed. */
	public final boolean putFolder(FolderEntry entry) {
		FolderEntry old = folders.get(entry.name);
		if (old != null && old.color == entry.color && old.position == entry.position && old.collapsed == entry.collapsed
				&& (old.icon == null ? entry.icon == null : old.icon.equals(entry.icon)))
			return false;
		if (old == null || entry.color != 0 || entry.icon != null || entry.position != -1) {
			folders.put(entry.name, entry);
			return true;
		}
		return false;
	}

	/**
	 * Makes a new folder ("##" name) with its colour and template; false when it exists already
	 * or the index cannot be written.
	 */
	public final boolean createBook(Context c, String folder, int color, String template) {
		if (folder.startsWith(prefix))
			folder = folder.substring(prefix.length());
		synchronized (NoteStorage.lock) {
			if (folders.containsKey(folder))
				return false;
			FolderEntry fe = new FolderEntry(folder, color);
			fe.template = template;
			folders.put(folder, fe);
			notifyFolder(prefix + folder);
			if (!save(c)) {
				folders.remove(folder);
				return false;
			}
			return true;
		}
	}

	/** Pages in a folder ("##notes/##work", or a tail such as "##work", "##all", a tag...). */
	public final int getNoteCount(String path) {
		if (!path.startsWith(prefix))
			path = prefix + path;
		int n = 0;
		synchronized (NoteStorage.lock) {
			// numbers the pages in list order too: the page counter and page bar read index
			for (BaseNode b = order.head; b != null; b = b.next)
				if (NoteStorage.matchesFolder((NoteEntry) b, path))
					((NoteEntry) b).index = ++n;
		}
		return n;
	}

	/** Colour of the sync mark of a folder: the store colour while a page there is not synced, else 0. */
	public final int getSyncColor(String folder) {
		String path = prefix + folder;
		synchronized (NoteStorage.lock) {
			for (NoteEntry ne : pages.values())
				if (!isSynced(ne) && NoteStorage.matchesFolder(ne, path))
					return NoteStorage.folderColor(prefix);
		}
		return 0;
	}

	/**
	 * The page count steps after (before, with back) the page id in the list order of a folder
	 * (path or tail), stopping at the ends; null when the page is not in that folder.
	 */
	public final NoteEntry findNext(String path, String id, boolean back, int count) {
		if (!path.startsWith(prefix))
			path = prefix + path;
		synchronized (NoteStorage.lock) {
			NoteEntry ne = find(id);
			if (ne == null || !NoteStorage.matchesFolder(ne, path))
				return null;
			NoteEntry last = ne;
			BaseNode n = ne;
			while (count > 0 && n != null) {
				n = back ? n.prev : n.next;
				if (n != null && NoteStorage.matchesFolder((NoteEntry) n, path)) {
					last = (NoteEntry) n;
					--count;
				}
			}
			return last;
		}
	}

	/** The page before the page id in the list order of a folder path, null at the start. */
	public final NoteEntry findLeftEntry(String id, String path) {
		return neighbour(id, path, true);
	}

	/** The page after the page id in the list order of a folder path, null at the end. */
	public final NoteEntry findRightEntry(String id, String path) {
		return neighbour(id, path, false);
	}

	private NoteEntry neighbour(String id, String path, boolean back) {
		if (path == null)
			path = prefix + NoteStorage.FOLDER_ALL;
		else if (!path.startsWith(prefix))
			path = prefix + NoteStorage.pathTail(path);
		synchronized (NoteStorage.lock) {
			NoteEntry ne = find(id);
			if (ne == null)
				return null;
			for (BaseNode n = back ? ne.prev : ne.next; n != null; n = back ? n.prev : n.next)
				if (NoteStorage.matchesFolder((NoteEntry) n, path))
					return (NoteEntry) n;
			return null;
		}
	}

	public final void collectAll(ArrayList<NoteEntry> out) {
		for (BaseNode n = order.head; n != null; n = n.next)
			out.add((NoteEntry) n);
	}

	/** Pages locked with a password. */
	public final void collectSecret(ArrayList<NoteEntry> out) {
		for (BaseNode n = order.head; n != null; n = n.next)
			if (((NoteEntry) n).locked)
				out.add((NoteEntry) n);
	}

	/** Pages marked with a colour. */
	public final void collectHighlighted(ArrayList<NoteEntry> out) {
		for (BaseNode n = order.head; n != null; n = n.next)
			if (((NoteEntry) n).color != 0)
				out.add((NoteEntry) n);
	}

	/** Pages of a financial category (1 to 6); category 0 takes every page that has one. */
	public final void collectByCategory(ArrayList<NoteEntry> out, int category) {
		for (BaseNode n = order.head; n != null; n = n.next)
			if (category == 0 ? ((NoteEntry) n).category > 0 : ((NoteEntry) n).category == category)
				out.add((NoteEntry) n);
	}

	/** Sets the template new pages of a folder start from (null: none) and writes the index. */
	public final boolean applyTemplate(Context c, String folder, String template) {
		synchronized (NoteStorage.lock) {
			FolderEntry fe = folders.get(folder);
			if (fe == null) {
				fe = new FolderEntry(folder, 0);
				folders.put(folder, fe);
			}
			fe.template = template;
			return save(c);
		}
	}

	/**
	 * A new page made from a template, placed right after the page id in its folder; null when
	 * that page is not in this store or the new page cannot be written.
	 */
	public final NoteEntry findEntry(Context c, String id, String template) {
		NoteEntry anchor = find(id);
		if (anchor == null)
			return null;
		NoteItem item = new NoteItem(anchor.folder, NoteEntry.newId(), null, null);
		item.template = template;
		NoteConfig config = item.getConfig();
		if (config != DataManager.NO_CONFIG) {
			item.bgColor = config.bgColor;
			item.bgImage = config.image;
		}
		if (!item.save(c, true, false, true))
			return null;
		synchronized (NoteStorage.lock) {
			NoteEntry ne = new NoteEntry(item, true);
			pages.put(ne.id, ne);
			placeNear(ne, anchor, true);
			return savePage(c, ne) ? ne : null;
		}
	}

	/** The group names ("##grp/..." folders) in name order, for the new-folder suggestions. */
	public final String[] getFolders() {
		java.util.TreeSet<String> groups = new java.util.TreeSet<String>();
		for (String key : folders.keySet()) {
			String g = NoteStorage.plainFolder(key);
			if (g != null)
				groups.add(g);
		}
		return groups.toArray(new String[0]);
	}

	/** The folders and tags, in name order. */
	public final FolderEntry[] getBooks() {
		return folders.values().toArray(new FolderEntry[0]);
	}

	/** The folder's place among the folders in name order, -1 when it has none. */
	public final int indexOf(String folder) {
		int i = 0;
		for (String key : folders.keySet()) {
			if (key.equals(folder))
				return i;
			++i;
		}
		return -1;
	}

	/**
	 * Makes sure every folder and tag used by a page has an entry, and drops entries of tags no
	 * page carries any more that have no look of their own (folders stay until removed).
	 */
	public final void rebuildFolders() {
		HashMap<String, Boolean> used = new HashMap<String, Boolean>();
		for (NoteEntry ne : pages.values()) {
			String tail = NoteStorage.pathTail(ne.folder);
			if (!NoteStorage.isSpecialFolder(ne.folder) && !NoteStorage.FOLDER_UNFILED.equals(tail) && !NoteStorage.FOLDER_ALL.equals(tail))
				used.put(tail, Boolean.TRUE);
			for (String tag : ne.tags)
				used.put(tag, Boolean.TRUE);
		}
		java.util.Iterator<Map.Entry<String, FolderEntry>> it = folders.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, FolderEntry> e = it.next();
			FolderEntry fe = e.getValue();
			if (fe.isTag() && !used.containsKey(e.getKey()) && fe.color == 0 && fe.icon == null && fe.position == -1)
				it.remove();
		}
		for (String key : used.keySet())
			if (!folders.containsKey(key))
				folders.put(key, new FolderEntry(key, 0));
	}

	/** A new folder name in this store: base (or the localized "new folder") with a number added when taken. */
	public final String uniqueFolderName(Context c, String base) {
		if (base == null || base.length() == 0)
			base = c.getString(R.string.new_folder);
		String name = base;
		for (int i = 2; folders.containsKey("##" + name) || folders.containsKey(name); ++i)
			name = base + " " + i;
		return name;
	}

	public final com.selrara.fiinote.storage.NoteConfig getConfig(String folder) {
		FolderEntry fe = folders.get(folder);
		return DataManager.getInstance().find(prefix + folder, fe == null ? null : fe.template);
	}

	public final void notifyChanged(Context c, String folder) {
		loader.reset();
		if (folder != null && !NoteStorage.isSpecialFolder(prefix + folder))
			notifyFolder(prefix + NoteStorage.pathTail(prefix + folder));
	}

	private void notifyFolder(String path) {
		recentFolders.remove(path);
		recentFolders.add(0, path);
		while (recentFolders.size() > 5)
			recentFolders.remove(recentFolders.size() - 1);
	}

	/** Pages of a folder (a tail, "##all" or a tag) sorted by mode: see fromSortMode and isDescending. */
	public final NoteEntry[] listPages(String folder, int mode, boolean refresh) {
		String key = folder + "|" + mode;
		NoteEntry[] ret = refresh ? null : loader.listings.get(key);
		if (ret != null)
			return ret;
		ArrayList<NoteEntry> list = new ArrayList<NoteEntry>();
		String path = prefix + (folder == null ? NoteStorage.FOLDER_ALL : folder);
		for (BaseNode n = order.head; n != null; n = n.next) {
			NoteEntry ne = (NoteEntry) n;
			// a group row ("$$$$grp") lists the pages of the group's notebooks
			if (folder != null && folder.startsWith(NoteStorage.FOLDER_NEW_PREFIX) ? NoteStorage.hasFolderPrefix(ne, folder.substring(4)) : NoteStorage.matchesFolder(ne, path))
				list.add(ne);
		}
		ret = list.toArray(new NoteEntry[0]);
		final int field = fromSortMode(mode);
		final boolean desc = isDescending(mode);
		if (field != 0) {
			Arrays.sort(ret, new Comparator<NoteEntry>() {
				@Override
				public int compare(NoteEntry a, NoteEntry b) {
					int r;
					if (field == 1)
						r = a.modified < b.modified ? -1 : (a.modified == b.modified ? 0 : 1);
					else if (field == 2)
						r = a.getCreatedTime() < b.getCreatedTime() ? -1 : (a.getCreatedTime() == b.getCreatedTime() ? 0 : 1);
					else
						r = String.valueOf(a.getTitle(true)).compareToIgnoreCase(String.valueOf(b.getTitle(true)));
					return desc ? -r : r;
				}
			});
		} else if (!desc) {
			for (int i = 0, j = ret.length - 1; i < j; ++i, --j) {
				NoteEntry t = ret[i];
				ret[i] = ret[j];
				ret[j] = t;
			}
		}
		loader.listings.put(key, ret);
		return ret;
	}

	/** Sort field of a sort mode: 0 list order, 1 modified, 2 created, 3 title. */
	public static int fromSortMode(int mode) {
		return (mode >> 1) & 3;
	}

	/** Even sort modes list newest (or list front) first. */
	public static boolean isDescending(int mode) {
		return (mode & 1) == 0;
	}

	public static boolean isSynced(NoteEntry ne) {
		return ne.version != 0;
	}

	public final int pageCount() {
		return pages.size();
	}

	public final int getCount() {
		return order.count;
	}

	public final long lastModified() {
		long t = 0;
		for (NoteEntry ne : pages.values())
			if (ne.modified > t)
				t = ne.modified;
		return t;
	}

	public final long totalSize() {
		return textBytes() + mediaBytes();
	}

	/** Bytes of the note files. */
	public final long textBytes() {
		long n = 0;
		for (NoteEntry ne : pages.values())
			n += new File(NoteItem.filePath(ne.folder, ne.id)).length();
		return n;
	}

	/** Bytes of the attachments and thumbnails. */
	public final long mediaBytes() {
		long n = 0;
		for (NoteEntry ne : pages.values()) {
			File[] files = new File(NoteItem.dirPath(ne.folder, ne.id)).listFiles();
			if (files == null)
				continue;
			for (File f : files) {
				if (f.isDirectory()) {
					File[] att = f.listFiles();
					if (att != null)
						for (File a : att)
							n += a.length();
				} else if (!f.getName().endsWith(".note")) {
					n += f.length();
				}
			}
		}
		return n;
	}

	/** Drops entries whose page directory is gone and takes in page directories the index lacks. */
	public final void refresh(Context c) {
		boolean dirty = false;
		ArrayList<String> gone = new ArrayList<String>();
		for (NoteEntry ne : pages.values())
			if (!new File(NoteItem.dirPath(ne.folder, ne.id)).exists())
				gone.add(ne.id);
		for (String id : gone) {
			removePage(c, id, false);
			dirty = true;
		}
		if (recover(c) > 0)
			dirty = true;
		if (dirty) {
			NoteStorage.dirty = true;
			save(c);
		}
	}

	/**
	 * Adds an entry for every <id>.notz/<id>.note in the store directory that the index lacks,
	 * taken from the page itself. Returns how many were added.
	 */
	public final int recover(Context c) {
		File[] dirs = new File(StoragePaths.getNotesPath() + dir).listFiles();
		if (dirs == null)
			return 0;
		int n = 0;
		for (File d : dirs) {
			String name = d.getName();
			if (!d.isDirectory() || !name.endsWith(".notz"))
				continue;
			String id = name.substring(0, name.length() - 5);
			if (pages.containsKey(id))
				continue;
			File f = new File(d, id + ".note");
			if (!f.exists())
				continue;
			NoteItem item = NoteItem.open(prefix + NoteStorage.FOLDER_UNFILED, id, f, -1, false, false);
			NoteEntry ne;
			if (item != null) {
				if (item.folder == null || !item.folder.startsWith(prefix))
					item.folder = prefix + NoteStorage.pathTail(item.folder == null ? NoteStorage.FOLDER_UNFILED : item.folder);
				ne = new NoteEntry(item, true);
			} else {
				ne = new NoteEntry(prefix + NoteStorage.FOLDER_UNFILED, id, null);
				ne.modified = f.lastModified();
			}
			if (ne.modified == 0)
				ne.modified = f.lastModified();
			pages.put(id, ne);
			order.add(ne);
			++n;
		}
		if (n > 0) {
			rebuildFolders();
			saveIndex();
		}
		return n;
	}
}

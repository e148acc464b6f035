/*
 * Keeps the app's three page stores (notes, trash and archive) in static fields guarded by one
 * shared lock, and prepares storage directories and dependent subsystems in a fixed order before
 * opening them. Folders are strings made of a store root such as "##notes/" followed by a tail;
 * storeRoot and pathTail split them, and many helpers turn them into labels or filter pages.
 * Operations that change pages take the cloud account's lock first and this class's lock second,
 * save the store, and then bump the account's notes, archive or folders timestamp unless the store
 * is the trash. Dialog entry points hand the actual work to tasks run under a progress dialog.
 * After close, the stores are null until init runs again.
 */
package com.selrara.fiinote.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.FolderListener;
import com.selrara.fiinote.category.FolderRules;
import com.selrara.fiinote.category.DrawableSpan;
import com.selrara.fiinote.commonviews.FolderListAdapter;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.search.SearchIndex;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.storage.cloud.SyncEntry;
import com.selrara.fiinote.storage.model.FolderEntry;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.queue.TaskQueue;
import com.selrara.fiinote.sync.SyncState;
import com.selrara.fiinote.text.TextStyles;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.lib.plugins.PluginLoader;
import com.selrara.lib.resources.ResourceLoader;
import com.vendor.lib.startup.LibraryLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class NoteStorage {
	
	/**
	 * Each is null before openStores succeeds for it and again after close; most accessors
	 * dereference them without a null check.
	 */
	private static BookHandle notesStore, trashStore, archiveStore;
	/**
	 * Guards the stores' page maps, folder maps and order; callers that also need the cloud
	 * account lock take account.lock first, as setMarks, reorder and openStores do, so the two
	 * locks are always taken in the same order.
	 */
	public static final Object lock = new Object(); 

	/**
	 * openStores clears this before loading the stores; if it is true once all three are loaded,
	 * cloud entries whose pages are in neither the notes nor the archive store are removed.
	 */
	public static boolean dirty = false;
	
	/**
	 * Returns 0 on a normal start and -1 after a successful first-time setup. Failures return 4
	 * when external storage is not ready, 6 when directories cannot be created or a first install
	 * runs without checkBackups, and 5, 1, 11, 12, 10, 15 or 13 for the subsystem that failed.
	 * openStores adds 7, 9 and 8. Each step runs only after the ones before it succeeded, and
	 * earlier subsystems stay loaded when a later one fails.
	 */
	public static int init(Context context, boolean checkBackups) {
		TextStyles.init(context);
		AppSettings.load(context);

		// A missing home directory marks a first install, and markStorageMode is told whether the
		// home directory exists.
		boolean initialInstall = false;
		File internalStorage = StoragePaths.getHomeDir(context);
		File externalStorage = StoragePaths.getNotesDir();
		if (!internalStorage.exists()) {
			initialInstall = true;
		}
		StoragePaths.markStorageMode(!initialInstall);
		if(initialInstall)
		{
			// On a first install an existing external notes directory still counts as existing
			// data, so setup is skipped.
			initialInstall = !externalStorage.exists();
			if (checkBackups && initialInstall) {//check external storage.
				int _chk=0;
				// While the media state reads "checking", the existence test is repeated at most
				// three times with up to two one-second sleeps. _chk is 0, then 1, then 2, and the
				// third test breaks out. Interrupts are swallowed, so the loop keeps its count.
				while("checking".equals(Environment.getExternalStorageState())) {
					initialInstall = !externalStorage.exists();
					if(!initialInstall || _chk++==2) break;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				// External storage that is still not ready while no notes directory exists ends
				// init with 4, before any subsystem loads.
				if (!ViewUtils.isStorageReady()) {
					initialInstall = !externalStorage.exists();
					if (initialInstall)
						return 4;
				}
			}
		} else {
			// The home directory exists but its "fiinote" subdirectory does not, so it is
			// recreated and the notes path is prepared.
			if (!new File(internalStorage, "fiinote").exists()) {
				new File(internalStorage, "fiinote").mkdirs();
				ViewUtils.prepareDir(new File(StoragePaths.getNotesPath()));
			}
		}

		if (initialInstall) {
			// Without checkBackups a first install is refused with 6 rather than creating
			// directories.
			if (!checkBackups)
				return 6;
			// With no external directory the data goes under the home directory (storage mode
			// true), and a stored storage path equal to the external storage root is cleared.
			// Otherwise the external notes directory is created and storage mode is set to false.
			if (!StoragePaths.externalDir.exists()) {
				if (!new File(internalStorage, "fiinote").mkdirs()) {
					return 6;
				} 
				StoragePaths.markStorageMode(true);
				if(AppSettings.load(null).storagePath!=null && new File(AppSettings.load(null).storagePath).equals(Environment.getExternalStorageDirectory()))
					AppSettings.setStoragePath(null);
				ViewUtils.prepareDir(new File(StoragePaths.getNotesPath()));
			} else {
				if (!externalStorage.mkdirs()) {
					return 6;
				}	
				StoragePaths.markStorageMode(false);
				ViewUtils.prepareDir(new File(StoragePaths.getNotesPath()));
			}
		}
		
		// From here every subsystem needs the directories chosen above, so the order must stay:
		// search index, data manager, date formats, shortcuts, calc, alarms, calendar, cloud
		// account, then the stores.
		SearchIndex.init(context);

		if (!DataManager.open()) {
			return 5;
		}
		
		if(!DateFormats.init(context, false))
		{
			return 1;
		}

		if(!ShortcutStore.load(context))
			return 11;

		if(!CalcStore.load(context))
			return 12;

		if(!AlarmStore.load(context))
			return 10;
		
		if(!CalendarIndex.load(context))
			return 15;
		
		if(!CloudAccount.init(context))
			return 13;
		
		int rc = openStores(context);
		if(rc!=0)
			return rc;
		
		PluginLoader.load(context);
		ResourceLoader.load(context);
		LibraryLoader.load(context);
		// categoryManager.reload runs even when pageScrollFrame is still null.
		if(context instanceof FiiNote)
		{
			if(((FiiNote)context).pageScrollFrame != null) ((FiiNote)context).pageScrollFrame.refresh(true); // null while FiiNote.onCreate opens the stores
			((FiiNote)context).categoryManager.reload();
		}
		ActivityHelper.instance.load(context);
		LabelCache.instance.load(context);
		
		// -1 tells the caller that a fresh install was set up; checkStorage accepts both -1 and 0.
		return initialInstall ? -1 : 0;
	}

	/**
	 * Compares by reference, so only the constant strings themselves match; any other folder,
	 * including an equal string built at run time, gets the default blue.
	 */
	public static final int folderColor(String s) {
		if (s == NoteStorage.FOLDER_ARCHIVE)
			return 0xffff9e00;
		else if (s == NoteStorage.FOLDER_TRASH)
			return 0xffd84b37;
		else
			return 0xff28a1cf;
	}

	/**
	 * Folder strings starting with "##" name roots or built-in folders; tails starting with "$$$$"
	 * mark a "new folder" slot, and "$$" marks a set of tags.
	 */
	public static final String FOLDER_NOTES = "##notes/";

	public static final String FOLDER_TRASH = "##trashbox/";

	public static final String FOLDER_ARCHIVE = "##archive/";

	/**
	 * Throws NullPointerException when the notes store is not open.
	 */
	public static long notesSize() {
		return notesStore.totalSize();
	}

	/**
	 * Sums file lengths recursively. A missing directory, or one whose listing returns null, adds
	 * 0.
	 */
	private static long directorySize(File dir) {
		long ret = 0;
		if (dir.exists()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isFile()) {
						ret += child.length();
					} else {
						ret += directorySize(child);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Same as the three-argument form with the trash searched too.
	 */
	public static NoteEntry findPage(String title, BookHandle bks) {
		return findPage(title, bks, true);
	}

	/**
	 * Searches the given store first, then notes, archive and (optionally) trash, skipping
	 * whichever of them is bks. The first page not marked deleted wins; if all hits are deleted,
	 * the first deleted hit in that order is returned. For example, a title found deleted in notes
	 * and live in archive returns the archive page.
	 */
	public static NoteEntry findPage(String title, BookHandle bks,
			boolean findInTrash) {
		NoteEntry maybeTrash = null;
		if (title == null)
			return null;
		synchronized (lock) {
			NoteEntry ne;
			if (bks != null) {
				ne = bks.pages.get(title);
				if (ne != null) {
					if (ne.isDeleted())
						maybeTrash = ne;
					else
						return ne;
				}
			}
			if (notesStore != null && notesStore != bks) {
				ne = notesStore.pages.get(title);
				if (ne != null) {
					if (ne.isDeleted()) {
						if (maybeTrash == null)
							maybeTrash = ne;
					} else
						return ne;
				}
			}
			if (archiveStore != null && archiveStore != bks) {
				ne = archiveStore.pages.get(title);
				if (ne != null) {
					if (ne.isDeleted()) {
						if (maybeTrash == null)
							maybeTrash = ne;
					} else
						return ne;
				}
			}
			if (findInTrash && trashStore != null && trashStore != bks) {
				ne = trashStore.pages.get(title);
				if (ne != null) {
					if (ne.isDeleted()) {
						if (maybeTrash == null)
							maybeTrash = ne;
					} else
						return ne;
				}
			}
		}
		return maybeTrash;
	}

	/**
	 * Drops any path and the last extension from name, converts it to a file name, lets bb make it
	 * unique, and prefixes "##", so "Work.txt" gives "##Work" when no folder of that name exists
	 * yet.
	 */
	public static String toAddress(Context c, BookHandle bb, String name) {
		return FOLDER_PREFIX
				+ bb.uniqueFolderName(c,
						ViewUtils
								.toFileName(stripExtension(name)));
	}

	/**
	 * Removes encryption from the named pages, using the folder argument as the password for
	 * decrypt. Pages that are not encrypted only lose their locked flag. Returns null if at least
	 * one page was decrypted. If none was, it returns the password hint of the first page that
	 * failed, or "". It also returns "" at once when there is no cloud account or a save fails.
	 */
	public static String copyNotes(Context c, BookHandle bb, String[] names,
			String folder) {
		if (CloudAccount.getInstance() == null)
			return "";

		boolean flag = false;
		String errMsg = null;
		NoteItem nt;
		for (String name : names) {
			NoteEntry ne = bb.find(name);
			if (ne == null)
				continue;

			// The page file is reopened from disk so its encrypted flag and hint are current.
			nt = NoteItem.open(ne.folder, ne.id, new File(NoteItem
					.filePath(ne.folder, ne.id)), -1, false,
					false);
			if (nt == null || !nt.encrypted) {
				if (ne.locked) {
					ne.locked = false;
				}
				continue;
			}

			try {
				nt.decrypt(folder);
			} catch (Exception e) {
				if (errMsg == null)
					errMsg = nt.passwordHint;
				continue;
			}
			flag = true;
			nt.passwordHint = null;
			nt.encrypted = false;
			// Every one of these flags is set so that save writes the header and the content back
			// out unencrypted.
			nt.header.dirty = true;
			nt.contentChanged = true;
			nt.changed = true;
			if (!nt.save(c, false, false, true))
				return "";
		}
		return flag ? null : (errMsg != null ? errMsg : "");
	}

	/**
	 * When the current book is the "##all" view of the same store as the page and differs from the
	 * page's folder, that view is returned; otherwise the page's own folder. For example, current
	 * book "##notes/##all" and page folder "##notes/##Work" give "##notes/##all". The == on
	 * storeRoot works because it always returns one of the constants.
	 */
	public static final String effectiveFolder(NoteEntry ne) {
		return AppSettings.currentBook != null
				&& !AppSettings.currentBook.equals(ne.folder)
				&& storeRoot(ne.folder) == storeRoot(AppSettings.currentBook)
				&& FOLDER_ALL.equals(pathTail(AppSettings.currentBook)) ? AppSettings.currentBook : ne.folder;
	}

	/**
	 * Only strings that are not "##" paths and not "$$$$" slots are tags. A "$$" set such as "$$a;
	 * ;b" becomes "#a;#b", with blank parts skipped after trimming. A single tag "x" becomes "#x".
	 * Anything else gives null.
	 */
	public static String toTag(String str) {
		if (isFolderName(str)) {
			if (str.startsWith("$$")) {
				String[] split = ViewUtils.split(str.substring(2), ';');
				StringBuilder sb = new StringBuilder(str.length() + split.length);
				sb.append('#').append(split[0].trim());
				for (int i = 1; i < split.length; ++i) {
					String t = split[i].trim();
					if (t.length() > 0)
						sb.append(";#").append(t);
				}
				return sb.toString();
			}
			return "#" + str;
		} else
			return null;
	}

	/**
	 * Returns the first path part of a "##" string that contains a '/' after the prefix, trimmed.
	 * "##Work/Ideas" gives "Work", and a store root such as "##notes/" gives "notes". "##/x",
	 * strings without '/', and blank names give null.
	 */
	public static String plainFolder(String str) {
		if (!str.startsWith("##"))
			return null;
		int idx = str.indexOf('/');
		if (idx > 2) {
			str = str.substring(2, idx).trim();
			if (str.length() == 0)
				return null;
			return str;
		}
		return null;
	}

	/**
	 * Resolves labels in this order: "$$$$" slots (bare gives the new-folder text), then tags,
	 * then "##all" and "##unfiled" (localized), then plain "##Name" (the prefix is dropped), and
	 * finally nested folders shown as parent + "/" + leaf.
	 */
	public static String folderLabel(Context c, String str) {
		String label;
		if (str.startsWith(FOLDER_NEW_PREFIX)) {
			if (str.length() == 4)
				return c.getString(R.string.new_folder);
			label = str.substring(4);
		} else {
			label = toTag(str);
			if (label == null) {
				String p = plainFolder(str);
				if (p == null) {
					if (str.equals(FOLDER_ALL))
						label = c.getString(R.string.all);
					else if (str.equals(FOLDER_UNFILED))
						label = c.getString(R.string.unfiled);
					else
						label = str.substring(2);
				} else {
					// The leaf is given the "##" prefix so it can be compared with FOLDER_ALL and
					// FOLDER_UNFILED before the prefix is dropped again.
					String name = "##" + ViewUtils.baseName(str);
					if (name.equals(FOLDER_ALL))
						label = p + "/" + c.getString(R.string.all);
					else if (name.equals(FOLDER_UNFILED))
						label = p + "/" + c.getString(R.string.unfiled);
					else
						label = p + "/" + name.substring(2);
				}
			}
		}
		return label;
	}

	/**
	 * For a store root, returns its localized name; otherwise the last part of the label of the
	 * folder's tail.
	 */
	public static final String displayName(Context c, String str) {
		if (isSpecialFolder(str))
			return displayPath(c, str);
		else
			return ViewUtils.baseName(folderLabel(c, pathTail(str)));
	}

	/**
	 * Matches by reference against the constants. Any string that matches none of them falls
	 * through to the highlight label.
	 */
	public static final String displayPath(Context c, String str) {
		if (str == NoteStorage.FOLDER_NOTES)
			return c.getString(R.string.pub_db);
		else if (str == NoteStorage.FOLDER_ARCHIVE)
			return c.getString(R.string.archive_db);
		else if (str == NoteStorage.FOLDER_TRASH)
			return c.getString(R.string.trashbox_db);
		else if (str == NoteStorage.FOLDER_CALENDAR)
			return c.getString(R.string.calendar);
		else if (str == NoteStorage.FOLDER_SECRET)
			return c.getString(R.string.secret);
		else if (str == NoteStorage.FOLDER_BOOKMARK)
			return c.getString(R.string.bookmark);
		else if (str == NoteStorage.FOLDER_TODO)
			return c.getString(R.string.todo);
		else if (str == NoteStorage.FOLDER_CALC)
			return c.getString(R.string.financial_reports);
		else
			return c.getString(R.string.highlight);
	}

	/**
	 * Joins the localized store name and the label of the tail with "/", for example the notes
	 * name + "/Work" for "##notes/##Work".
	 */
	public static final String displayFullPath(Context c, String str) {
		if (isSpecialFolder(str))
			return displayPath(c, str);
		String root = storeRoot(str);
		String tail = pathTail(str);
		return displayPath(c, root) + "/" + folderLabel(c, tail);
	}

	/**
	 * Notes root followed by the new-folder marker. Its tail is exactly "$$$$", which the move and
	 * copy dialogs label as a new book or new folder.
	 */
	public final static String FOLDER_COMPOSE_NEW = "##notes/$$$$";

	public final static String FOLDER_FAVORITES = "##fav/";

	public final static String FOLDER_BOOKMARK = "##bookmark/";

	public final static String FOLDER_NEW_PREFIX = "$$$$";

	public final static String FOLDER_COMPOSE_ARCHIVE_NEW = "##archive/$$$$";

	public final static String FOLDER_ALL = "##all";

	public final static String FOLDER_UNFILED = "##unfiled";

	private final static String FOLDER_PREFIX = "##";

	public final static String FOLDER_CALENDAR = "##calendar/";

	public final static String FOLDER_SECRET = "##secret/";
	
	public final static String FOLDER_CALC = "##calc/";
	
	public final static String FOLDER_TODO = "##todo/";

	/**
	 * "##all" matches every page. Other "##" tails must equal the tail of the page's folder
	 * exactly, and anything else is looked up in the page's tags.
	 */
	public final static boolean matchesTag(NoteEntry ne, String folder) {
		if (FOLDER_ALL.equals(folder))
			return true;
		if (folder.startsWith(FOLDER_PREFIX))
			return endsWithFolder(ne.folder, folder);
		else
			return ne.tags.contains(folder);
	}
	
	/**
	 * Every tag must be present, so an empty array matches every page.
	 */
	public final static boolean matchesAll(NoteEntry ne, String[] tags) {
		for(String tag : tags)
			if(!ne.tags.contains(tag))
				return false;
		return true;
	}
	
	/**
	 * True when the page's folder is nested under the plain folder, for example folder "Work"
	 * matches tail "##Work/Ideas".
	 */
	public final static boolean hasFolderPrefix(NoteEntry ne, String folder) {
		return pathTail(ne.folder).startsWith(FOLDER_PREFIX + folder + '/');
	}

	/**
	 * Maps a root to its directory under the notes path; anything not in archive or trash goes to
	 * "notes/".
	 */
	public static final String storeDir(String root) {
		if (root.startsWith(FOLDER_ARCHIVE))
			return "archive/";
		if (root.startsWith(FOLDER_TRASH))
			return "trash/";
		return "notes/";
	}

	/**
	 * Uses reference comparison, so it is true only for the root constants themselves, such as the
	 * values storeRoot returns.
	 */
	public final static boolean isSpecialFolder(String folder) {
		return (folder == FOLDER_TRASH || folder == FOLDER_ARCHIVE || folder == FOLDER_NOTES);
	}

	/**
	 * True for tag strings, including "$$" tag sets, and false for "##" folders and "$$$$" slots.
	 */
	public final static boolean isFolderName(String str) {
		return (!str.startsWith(FOLDER_PREFIX) && !str
				.startsWith(FOLDER_NEW_PREFIX));
	}

	/**
	 * Stricter than isFolderName: any "$$" prefix is excluded as well.
	 */
	public final static boolean isPlainFolder(String str) {
		return (!str.startsWith(FOLDER_PREFIX) && !str.startsWith("$$"));
	}

	/**
	 * Case-insensitive check against the localized store and view names and the bare words of
	 * "##all" and "##unfiled", so a user folder cannot take one of those names.
	 */
	public final static boolean isBookDBFolder(Context c, String name) {
		return name.equalsIgnoreCase(c.getString(R.string.pub_db))
				|| name.equalsIgnoreCase(c.getString(R.string.archive_db))
				|| name.equalsIgnoreCase(c.getString(R.string.trashbox_db))
				|| name.equalsIgnoreCase(c.getString(R.string.calendar))
				|| name.equalsIgnoreCase(c.getString(R.string.secret))
				|| name.equalsIgnoreCase(c.getString(R.string.all))
				|| name.equalsIgnoreCase(c.getString(R.string.unfiled))
				|| name.equalsIgnoreCase(FOLDER_ALL.substring(2))
				|| name.equalsIgnoreCase(FOLDER_UNFILED.substring(2));
	}

	public final static boolean isSpecialOrNew(String folder) {
		return isSpecialFolder(folder) ? true : (pathTail(folder)
				.startsWith(NoteStorage.FOLDER_NEW_PREFIX));
	}

	/**
	 * Returns the text after the first '/', or the whole string when there is no '/' or it is
	 * last. "##notes/##Work" gives "##Work", while "##notes/" stays "##notes/".
	 */
	public final static String pathTail(String folder) {
		int idx = folder.indexOf('/');
		return (idx == -1 || idx == folder.length() - 1) ? folder : folder
				.substring(idx + 1);
	}

	public final static boolean isNotesPath(String folder) {
		return folder.startsWith(NoteStorage.FOLDER_NOTES);
	}

	public final static boolean isArchivePath(String folder) {
		return folder.startsWith(NoteStorage.FOLDER_ARCHIVE);
	}

	public final static boolean isTrashPath(String folder) {
		return folder.startsWith(NoteStorage.FOLDER_TRASH);
	}

	/**
	 * Always returns one of the three constants, so callers may compare results with ==. Anything
	 * not under archive or trash counts as notes.
	 */
	public static final String storeRoot(String p) {
		return p.startsWith(FOLDER_ARCHIVE) ? FOLDER_ARCHIVE
				: (p.startsWith(FOLDER_TRASH) ? FOLDER_TRASH : FOLDER_NOTES);
	}

	/**
	 * Requires the same store. Then the second tail matches if it is "##all", a tag (not "##"), or
	 * exactly the first folder's tail.
	 */
	public static final boolean sameFolderAs(String p1, String p2) {
		if (storeRoot(p1) != storeRoot(p2))
			return false;
		p2 = pathTail(p2);
		return FOLDER_ALL.equals(p2) || !p2.startsWith("##")
				|| endsWithFolder(p1, p2);
	}

	/**
	 * The length check makes this an exact tail match rather than a suffix match. For
	 * "##notes/##Work" and "##Work", the '/' is at 7 and 14-7-1 = 6 equals the tag length, so it
	 * matches. "##notes/##MyWork" differs in length and does not.
	 */
	private static boolean endsWithFolder(String folder, String tag) {
		int idx = folder.indexOf('/');
		if (idx == -1 || idx == folder.length() - 1)
			return false;
		return folder.length() - idx - 1 == tag.length() ? folder
				.endsWith(tag) : false;
	}

	/**
	 * A "$$" tail is a tag set that the page must fully carry; any other tail goes through
	 * matchesTag.
	 */
	public static final boolean matchesFolder(NoteEntry ne, String folder) {
		if (storeRoot(ne.folder) != storeRoot(folder))
			return false;
		String tag = pathTail(folder);
		if (tag.startsWith("$$"))
			return matchesAll(ne, ViewUtils
					.split(tag.substring(2), ';'));
		return matchesTag(ne, tag);
	}

	/**
	 * Chooses by prefix; null and any unknown path give the notes store.
	 */
	public static final BookHandle storeFor(String s) {
		if (s != null && s.startsWith(FOLDER_ARCHIVE))
			return archiveStore;
		if (s != null && s.startsWith(FOLDER_TRASH))
			return trashStore;
		return notesStore;
	}

	/**
	 * Chooses by reference, so only the archive and trash constants themselves select those
	 * stores.
	 */
	public static final BookHandle storeById(String s) {
		if (s == FOLDER_ARCHIVE)
			return archiveStore;
		if (s == FOLDER_TRASH)
			return trashStore;
		return notesStore;
	}

	public static BookHandle notesStore() {
		return notesStore;
	}
	
	public static BookHandle archiveStore() {
		return archiveStore;
	}
	
	public static BookHandle trashStore() {
		return trashStore;
	}

	public static int notesPageCount() {
		return notesStore.pageCount();
	}

	/**
	 * The trash store is not taken into account.
	 */
	public static long lastModified() {
		return Math.max(notesStore.lastModified(), archiveStore.lastModified());
	}

	/**
	 * Store roots get their name plus "/". Favourites (matched by reference) replace the first '?'
	 * of the localized text with an object-replacement character carrying the favourites icon.
	 * Other folders become store name + label + "/".
	 */
	public static final CharSequence displaySpanned(Context c, String folder) {
		if (isSpecialFolder(folder))
			return displayPath(c, folder) + "/";

		else if (folder == FOLDER_FAVORITES) {
			SpannableStringBuilder s = new SpannableStringBuilder(c.getString(R.string.jump_page) + "/");
			int start = TextUtils.indexOf(s, '?');
			if (start != -1) {
				s.replace(start, start + 1, "\ufffc");//\ufffc - Imagespan char
				// mutate() on a fresh copy from the constant state keeps the span's bounds and
				// state from changing the shared drawable.
				Drawable d = c.getResources().getDrawable(R.drawable.fav_b).getConstantState().newDrawable().mutate();
				((android.text.Spannable) s).setSpan(new DrawableSpan(d, 0, 0),
						start, start + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return s;
		}

		String root = storeRoot(folder);
		folder = pathTail(folder);

		return displayPath(c, root) + "/" + folderLabel(c, folder) + "/";
	}

	/**
	 * Recent folders are used when a store has any, otherwise its full target list. The list is
	 * copied under the lock and labelled outside it, skipping roots, "##all" and "##unfiled".
	 */
	public static String folderSummary(Context context) {
		String[] all;
		synchronized (lock) {
			ArrayList<String> buffer = new ArrayList<String>();
			if (notesStore.recentFolders.size() > 0)
				buffer.addAll(notesStore.recentFolders);
			else
				buffer.addAll(listTargets(notesStore, null, null, false));
			if (archiveStore.recentFolders.size() > 0)
				buffer.addAll(archiveStore.recentFolders);
			else
				buffer.addAll(listTargets(archiveStore, null, null, false));
			all = buffer.toArray(new String[0]);
		}
		LinkedList<String> names = new LinkedList<String>();
		for (int i = 0; i < all.length; ++i) {
			if (!isSpecialFolder(all[i])) {
				String tail = pathTail(all[i]);
				if (!FOLDER_ALL.equals(tail) && !FOLDER_UNFILED.equals(tail)) {
					names.add(ViewUtils.baseName(folderLabel(context, tail)));
					if (names.size() >= 5)
						break;
				}
			}
		}
		// only four names are shown, a fifth one means there are more
		boolean more = names.size() == 5;
		if (more)
			names.removeLast();
		String s = TextUtils.join(", ", names);
		return more ? s + "..." : s;
	}

	/**
	 * The folder lists are rebuilt first. With no exclusion, the result is the notes targets, a
	 * new notes folder, the archive targets, a new archive folder and the trash. An exclusion
	 * equal to the archive root yields archive targets only, and any other non-null exclusion
	 * yields notes targets only. bb and tag let listTargets leave out the current folder.
	 */
	public static final String[] listMoveTargets(String folder, boolean showNewFolder,
			String exclusion) {
		BookHandle bb = folder == null ? null
				: NoteStorage.storeFor(folder);
		String tag = folder == null ? null : pathTail(folder);
		synchronized (NoteStorage.lock) {
			NoteStorage.rebuildFolders();
			if (exclusion == null) {
				ArrayList<String> buffer = listTargets(notesStore, bb, tag,
						showNewFolder);
				buffer.add(FOLDER_COMPOSE_NEW);
				buffer.addAll(listTargets(archiveStore, bb, tag, showNewFolder));
				buffer.add(FOLDER_COMPOSE_ARCHIVE_NEW);
				buffer.add(FOLDER_TRASH);
				return buffer.toArray(new String[0]);
			} else {
				if (exclusion.equals(FOLDER_ARCHIVE)) {
					ArrayList<String> buffer = listTargets(archiveStore, bb,
							tag, showNewFolder);
					buffer.add(FOLDER_COMPOSE_ARCHIVE_NEW);
					return buffer.toArray(new String[0]);
				} else {
					ArrayList<String> buffer = listTargets(notesStore, bb, tag,
							showNewFolder);
					buffer.add(FOLDER_COMPOSE_NEW);
					return buffer.toArray(new String[0]);
				}
			}
		}
	}

	/**
	 * Collects folder keys, leaving out tags and the current folder val in its own store, and
	 * sorts them. The store root comes first, then top-level folders, then nested folders grouped
	 * under a "$$$$Parent" entry.
	 */
	private static ArrayList<String> listTargets(BookHandle target,
			BookHandle bb, String val, boolean newFolder) {
		String plain = val == null ? null : plainFolder(val);
		ArrayList<String> buffer = new ArrayList<String>();
		
		String prev_ = null;
		for (String key : target.folders.keySet())
			if (!isFolderName(key) && (target != bb || !key.equals(val)))
				buffer.add(key);
		String[] all = buffer.toArray(new String[0]);
		Arrays.sort(all, ViewUtils.nameComparator());
		buffer.clear();

		buffer.add(target.prefix());
		for (int i = 0; i < all.length; ++i) {
			if (plainFolder(all[i]) == null)
				buffer.add(target.prefix() + all[i]);
		}
		for (int i = 0; i < all.length; ++i) {
			String pf = plainFolder(all[i]);
			if (pf != null) {
				// The header is added whenever the parent differs from the previous one, so a
				// parent only gets a single header if the sort keeps its children together.
				if (prev_ == null || !prev_.equals(pf))
					buffer.add(target.prefix() + NoteStorage.FOLDER_NEW_PREFIX
							+ pf);
				// With newFolder set, children are listed only when no folder is current, or when
				// they share the current folder's parent in the same store. A current top-level
				// folder (plain null, val set) hides all children. Without newFolder every child
				// is listed.
				if (!newFolder || (plain == null || target == bb && pf.equals(plain))
						&& (plain != null || val == null))
					buffer.add(target.prefix() + all[i]);
				prev_ = pf;
			}
		}
		return buffer;
	}

	/**
	 * Gives the root plus one "$$$$Parent" entry per parent folder, leaving out the parent named
	 * by exclusion when prefix is this store's own prefix object.
	 */
	private static ArrayList<String> listFolders(BookHandle target,
			String prefix, String exclusion) {

		ArrayList<String> buffer = new ArrayList<String>();

		String prev_ = null;
		for (String key : target.folders.keySet())
			if (!isFolderName(key))
				buffer.add(key);
		String[] all = buffer.toArray(new String[0]);
		Arrays.sort(all, ViewUtils.nameComparator());
		buffer.clear();

		buffer.add(target.prefix());
		for (int i = 0; i < all.length; ++i) {
			String pf = plainFolder(all[i]);
			if (pf != null) {
				if ((prev_ == null || !prev_.equals(pf))
						&& (target.prefix() != prefix || !pf.equals(exclusion)))
					buffer.add(target.prefix() + FOLDER_NEW_PREFIX
							+ pf);
				prev_ = pf;
			}
		}
		return buffer;
	}

	/**
	 * Move destinations for a whole folder: parent slots in notes and archive, plus the trash.
	 */
	private static final String[] candidateNotes(String prefix, String name) {
		synchronized (lock) {
			ArrayList<String> buffer = listFolders(notesStore, prefix, name);
			buffer.addAll(listFolders(archiveStore, prefix, name));
			buffer.add(FOLDER_TRASH);
			return buffer.toArray(new String[0]);
		}
	}

	public static final void showOrderDialog(Activity c,
			final FolderListener parent, final BookHandle fs,
			final String[] files, final String folder) {
		new ProgressDialog<>(c, R.string.prompt_processing, -1,
				new OrderTask(c, files, fs, folder, parent)).show();
	}
	
	public static final void reload(Context c) {
		new ProgressDialog<>(c, R.string.prompt_processing, -1,
				new ReloadTask(c)).show();
	}
	
	/**
	 * Only checks whether a fixed package is installed. getPackageInfo throws when it is not,
	 * which leaves t false.
	 */
	public static final void checkFreeNote(final Context c, final long day) {
		boolean t = false;
		PackageManager pk = c.getPackageManager();
		try {
			t = pk.getPackageInfo("com.suishouxie.freenote",
					0) != null;
		} catch (Exception e) {
		}

		new ProgressDialog<>(c, R.string.prompt_processing, -1,
				new FreeNoteTask(t, day, c)).show();
	}

	public static void emptyTrash(Context c, FolderListener parent) {
		DialogHelper.showConfirmDialog(c, R.string.empty_trash, c.getString(R.string.prompt_empty_trash),
				R.string.yes, new EmptyTrashListener(c, parent));
	}

	public static void showFolderMoveDialog(Context c, FolderListener parent, BookHandle fs, String folder) {
		String[] targets = candidateNotes(fs.prefix(), folder);
		String[] labels = new String[targets.length];
		for (int i = 0; i < targets.length; ++i) {
			labels[i] = displayName(c, targets[i]);
		}
		View view = ViewInflater.inflate(c, R.layout.dlg_move_to_title);
		((TextView) view.findViewById(R.id.title)).setText(R.string.move_to);
		view.findViewById(R.id.right_btn).setVisibility(View.GONE);
		AlertDialog dialog = new AlertDialog.Builder(c).setCustomTitle(view)
				.setAdapter(new FolderListAdapter(c, labels, targets, false),
						new FolderMoveListener(fs, targets, c, folder, parent)).setCancelable(true)
				.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Moving a nested folder onto its own store root lifts it to a top-level folder: for example,
	 * "##notes/##Work/Ideas" to the notes root targets root + "##Ideas" (given baseName yields the
	 * last part). Otherwise a move to the same folder does nothing.
	 */
	public static void moveNotes(Context c, FolderListener parent, BookHandle fs, String from, String to,
			String[] files) {
		String target;
		if (from != null) {
			if (isSpecialFolder(to) && storeFor(from) == storeFor(to) && plainFolder(pathTail(from)) != null) {
				target = to + FOLDER_PREFIX + ViewUtils.baseName(pathTail(from));
			} else {
				if (FolderRules.isSame(from, to)) {
					return;
				}
				target = to;
			}
		} else {
			target = to;
		}
		new ProgressDialog<>(c, R.string.prompt_processing, -1,
				new MoveTask(c, files, fs, target, parent)).show();
	}

	public static void restoreNotes(Context c, FolderListener parent, BookHandle fs, String folder, String[] files) {
		new ProgressDialog<>(c, R.string.prompt_processing, -1,
				new RestoreTask(c, files, fs, parent, folder)).show();
	}

	public static void deleteNotes(Context c, FolderListener parent, BookHandle fs, String[] titles, String[] files,
			int message) {
		// Pages already in the trash need confirmation because deleting them there is final;
		// elsewhere they are moved straight away.
		if (trashStore == fs) {
			ViewUtils.newDialogBuilder(c)
					.setPositiveButton(R.string.delete, new DeleteConfirmListener(c, files, fs, parent, titles))
					.setNegativeButton(android.R.string.cancel, new CancelListener()).setCancelable(true)
					.setTitle(R.string.prompt).setMessage(message).show();
		} else {
			new ProgressDialog<>(c, R.string.prompt_processing, -1,
					new DeleteTask(c, files, fs, parent, titles)).show();
		}
	}

	public static void removeFolder(Context c, FolderListener parent, String folder) {
		new ProgressDialog<>(c, R.string.prompt_processing, -1,
				new RemoveFolderTask(c, folder, parent)).show();
	}

	public static void showMoveDialog(Context c, FolderListener parent, String folder, String[] files,
			boolean newBook, String exclusion) {
		// A non-null parent turns on the collapsed view of nested folders in listTargets.
		String[] targets = listMoveTargets(folder, parent != null, exclusion);
		String[] labels = new String[targets.length];
		for (int i = 0; i < targets.length; ++i) {
			// Bare "$$$$" slots are labelled as new book or new folder. "$$$$Parent" headers go
			// through displayName, which drops the marker.
			if (pathTail(targets[i]).equals(FOLDER_NEW_PREFIX)) {
				labels[i] = newBook ? c.getString(R.string.new_book) + "..."
						: c.getString(R.string.new_folder);
			} else {
				labels[i] = displayName(c, targets[i]);
			}
		}
		View view = ViewInflater.inflate(c, R.layout.dlg_move_to_title);
		((TextView) view.findViewById(R.id.title)).setText(R.string.move_to);
		BookHandle fs = folder == null ? null : storeFor(folder);
		AlertDialog dialog = new AlertDialog.Builder(c).setCustomTitle(view)
				.setAdapter(new FolderListAdapter(c, labels, targets, newBook),
						new MoveDialogListener(targets, newBook, c, parent, fs, folder, files))
				.setCancelable(true).create();
		view.findViewById(R.id.right_btn).setVisibility(View.GONE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public static void copyNotesTo(Context c, String from, String to, String[] files) {
		BookHandle fs = from == null ? null : storeFor(from);
		// Copying within the same folder does nothing unless there is no source folder.
		if (from == null || !FolderRules.isSame(from, to)) {
			new ProgressDialog<>(c, R.string.prompt_processing, -1,
					new CopyTask(c, files, fs, to)).show();
		}
	}

	public static void duplicateNotesAsync(Context c, String folder, String[] files) {
		BookHandle fs = folder == null ? null : storeFor(folder);
		new ProgressDialog<>(c, R.string.prompt_processing, -1,
				new DuplicateTask(c, files, fs, folder)).show();
	}

	public static void showCopyDialog(Context c, String folder, String[] files, String exclusion) {
		String[] targets = listMoveTargets(folder, false, exclusion);
		String[] labels = new String[targets.length];
		for (int i = 0; i < targets.length; ++i) {
			if (pathTail(targets[i]).equals(FOLDER_NEW_PREFIX)) {
				labels[i] = c.getString(R.string.new_book) + "...";
			} else {
				labels[i] = displayName(c, targets[i]);
			}
		}
		View view = ViewInflater.inflate(c, R.layout.dlg_move_to_title);
		((TextView) view.findViewById(R.id.title)).setText(R.string.copy_to);
		AlertDialog dialog = new AlertDialog.Builder(c).setCustomTitle(view)
				.setAdapter(new FolderListAdapter(c, labels, targets, true),
						new CopyDialogListener(targets, c, folder, files))
				.setCancelable(true).create();
		view.findViewById(R.id.right_btn).setVisibility(View.GONE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Deletes each page's directory and its histories under the temp path, then drops it from the
	 * store. Unknown names are skipped.
	 */
	public static void purgeNotes(Context c, String[] files, BookHandle fs) {
		synchronized (lock) {
			for (int i = 0; i < files.length; ++i) {
				NoteEntry ne = fs.find(files[i]);
				if (ne != null) {
					ViewUtils.deleteRecursive(new File(NoteItem.dirPath(ne.folder, ne.id)));
					String id = ne.id;
					ViewUtils.deleteRecursive(new File(StoragePaths.getTempPath() + "histories/" + id));
					fs.removePage(c, ne.id, false);
				}
			}
		}
	}

	public static void syncColor(NoteItem item) {
		BookHandle fs = storeFor(item.folder);
		synchronized (lock) {
			NoteEntry ne = fs.find(item.id);
			if (ne != null) {
				item.color = ne.color;
			}
		}
	}

	/**
	 * Caches and background work stop before the stores are dropped, and subsystems are reset
	 * after. Until init runs again, methods that dereference the stores throw
	 * NullPointerException.
	 */
	public static void close(boolean full) {
		ImageCache.clear();
		DataManager.close();
		TaskQueue.get().stop();
		synchronized (lock) {
			trashStore = null;
			archiveStore = null;
			notesStore = null;
		}
		AppSettings.reset();
		AlarmStore.reset();
		DateFormats.reset();
		ShortcutStore.reset();
		CalcStore.reset();
		CalendarIndex.reset();
		CloudAccount.reset(full);
	}

	/**
	 * Applies the marks to the open page and copies the resulting colour and style back to it. The
	 * cloud timestamp is bumped only when the entry is synced and not in the trash. Returns false
	 * with no account or when the page is not in its store.
	 */
	public static boolean setCurrentMarks(Context c, int color, int style, int mark) {
		BookHandle fs = storeFor(AppSettings.currentNote.folder);
		CloudAccount account = CloudAccount.getInstance();
		if (account == null)
			return false;
		synchronized (account.lock) {
			synchronized (lock) {
				NoteEntry ne = fs.setStyle(AppSettings.currentNote.id, color, style, mark);
				if (ne == null)
					return false;
				AppSettings.currentNote.color = ne.color;
				AppSettings.currentNote.style = ne.style;
				AppSettings.currentNote.changed = true;
				fs.save(c);
				if (BookHandle.isSynced(ne) && fs != trashStore) {
					if (fs == notesStore)
						account.notesTime = System.currentTimeMillis();
					else
						account.archiveTime = System.currentTimeMillis();
					account.save(true);
				}
			}
			return true;
		}
	}

	/**
	 * Also stamps each changed page as modified. The store is saved only if some page changed.
	 * Returns true even when none of the files were found.
	 */
	public static boolean setMarks(Context c, BookHandle fs, String[] files, int color, int style, int mark) {
		CloudAccount account = CloudAccount.getInstance();
		if (account == null)
			return false;
		synchronized (account.lock) {
			synchronized (lock) {
				boolean synced = false;
				boolean changed = false;
				for (String file : files) {
					NoteEntry ne = fs.setStyle(file, color, style, mark);
					if (ne != null) {
						ne.modified = System.currentTimeMillis();
						changed = true;
						if (BookHandle.isSynced(ne))
							synced = true;
					}
				}
				if (changed) {
					fs.save(c);
					if (synced && fs != trashStore) {
						if (fs == notesStore)
							account.notesTime = System.currentTimeMillis();
						else
							account.archiveTime = System.currentTimeMillis();
						account.save(true);
					}
				}
				return true;
			}
		}
	}

	/**
	 * Sets or changes the password on each page. An encrypted page is skipped when oldPassword is
	 * empty or equals newPassword, and counts as failed if it cannot be decrypted. A failed save
	 * returns false at once, leaving pages already saved encrypted. Otherwise the result is false
	 * if any page failed.
	 */
	public static boolean encryptNotes(Context c, BookHandle fs, String[] files, String oldPassword,
			String newPassword, String hint) {
		if (CloudAccount.getInstance() == null)
			return false;
		boolean failed = false;
		for (String file : files) {
			NoteEntry ne = fs.find(file);
			if (ne == null)
				continue;
			NoteItem nt = NoteItem.open(ne.folder, ne.id, new File(NoteItem.filePath(ne.folder, ne.id)), -1,
					false, false);
			if (nt == null)
				continue;
			if (nt.encrypted) {
				if (oldPassword.length() == 0)
					continue;
				try {
					nt.decrypt(oldPassword);
				} catch (Exception e) {
					failed = true;
					continue;
				}
				if (newPassword.equals(oldPassword))
					continue;
			}
			try {
				nt.encrypt(newPassword);
			} catch (Exception e) {
				failed = true;
				continue;
			}
			// Without an explicit title the page's derived title is cleared.
			if (!nt.titleSet)
				nt.title = null;
			nt.passwordHint = hint;
			nt.encrypted = true;
			nt.header.dirty = true;
			nt.contentChanged = true;
			nt.changed = true;
			if (!nt.save(c, true, false, true))
				return false;
			// The old thumbnail is deleted and the thumbnail and page flags set so that views
			// refresh.
			new File(nt.getDir() + "thumbnail.jpg").delete();
			AppSettings.thumbsChanged = true;
			AppSettings.pageChanged = true;
		}
		return !failed;
	}

	/**
	 * Moves each file next to the anchor, before or after it. The anchor is looked up again each
	 * time; a missing anchor, a missing file or the anchor itself is skipped. Unlike setMarks, the
	 * cloud timestamp is bumped for any move outside the trash, synced or not. Returns true
	 * whenever an account exists.
	 */
	public static boolean reorder(Context c, BookHandle fs, String[] files, String anchor, boolean after) {
		CloudAccount account = CloudAccount.getInstance();
		if (account == null)
			return false;
		synchronized (account.lock) {
			synchronized (lock) {
				boolean moved = false;
				for (int i = 0; i < files.length; ++i) {
					String file = files[i];
					NoteEntry anchorEntry = fs.find(anchor);
					NoteEntry ne;
					if (anchorEntry == null) {
						ne = null;
					} else {
						ne = fs.find(file);
						if (ne == null) {
							ne = null;
						} else if (ne == anchorEntry) {
							ne = null;
						} else {
							// The entry is taken out of the order first so that placeNear
							// reinserts it without leaving it twice.
							fs.order.remove(ne);
							fs.placeNear(ne, anchorEntry, after);
						}
					}
					if (ne != null) {
						moved = true;
					}
				}
				if (moved) {
					fs.save(c);
					if (fs != trashStore) {
						if (fs == notesStore)
							account.notesTime = System.currentTimeMillis();
						else
							account.archiveTime = System.currentTimeMillis();
						account.save(true);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Creates or updates the destination folder entry and returns the final folder path. A
	 * "$$$$Parent" destination becomes a nested folder named after the source, so moving
	 * "##notes/##Ideas" to prefix P + "$$$$Work" gives P + "##Work/Ideas". Colour, icon, position
	 * and collapsed state are copied from the source entry when one exists.
	 */
	private static String registerFolder(CloudAccount account, BookHandle target, String from, String to) {
		BookHandle source = storeFor(from);
		String sourceTail = pathTail(from);
		FolderEntry sourceEntry = source.getFolder(sourceTail);
		String tail = pathTail(to);
		FolderEntry entry;
		if (tail.startsWith(FOLDER_NEW_PREFIX)) {
			to = target.prefix() + FOLDER_PREFIX + tail.substring(4) + "/"
					+ ViewUtils.baseName(sourceTail.substring(2));
			entry = new FolderEntry(pathTail(to), 0);
		} else {
			entry = new FolderEntry(tail, 0);
		}
		entry.color = sourceEntry == null ? 0 : sourceEntry.color;
		entry.icon = sourceEntry == null ? null : sourceEntry.icon;
		entry.position = sourceEntry == null ? -1 : sourceEntry.position;
		entry.collapsed = sourceEntry != null ? sourceEntry.collapsed : false;
		if (target.putFolder(entry) && target != trashStore) {
			account.foldersTime = System.currentTimeMillis();
			account.dirty = true;
		}
		return to;
	}

	/**
	 * A null id means the open page. Moving between stores renames the page directory into the
	 * target store before moveEntry updates the index, and renew is requested only then.
	 */
	private static boolean moveNoteFile(Context c, CloudAccount account, BookHandle from, BookHandle to,
			String folder, File dir, String id) {
		if (from != to) {
			String noteId = id == null ? AppSettings.currentNote.id : id;
			File target = new File(StoragePaths.getNotesPath() + to.dir + noteId + ".notz/");
			// When the target store already holds a page with this id, that page's directory and
			// note file are renamed to a new id and re-keyed, so the incoming page can take the
			// old one.
			if (new File(StoragePaths.getNotesPath() + to.dir + noteId + ".notz/" + noteId + ".note").exists()) {
				// the target id is taken, give the existing page a new one
				NoteEntry existing = to.find(noteId);
				if (existing != null) {
					String newId = NoteEntry.newId();
					File renamed = new File(target.getParent(), newId + ".notz/");
					ViewUtils.deleteRecursive(renamed);
					if (target.renameTo(renamed)) {
						new File(renamed, existing.id + ".note").renameTo(new File(renamed, newId + ".note"));
						existing.id = newId;
						to.pages.remove(noteId);
						to.pages.put(newId, existing);
					}
				}
			}
			target.getParentFile().mkdirs();
			// Leftovers at the target are removed because renameTo fails onto an existing
			// directory.
			ViewUtils.deleteRecursive(target);
			if (!dir.renameTo(target))
				return false;
		}
		return moveEntry(c, account, from, to, folder, id, from != to);
	}

	/**
	 * Within one store only the folder changes, and nothing happens when it is already the same.
	 * Across stores the entry is removed from the source and added to the target. If it was
	 * missing, it is rebuilt from the open page or created as a new unfiled entry. With no context
	 * only the index is saved.
	 */
	private static boolean moveEntry(Context c, CloudAccount account, BookHandle from, BookHandle to,
			String folder, String id, boolean renew) {
		String noteId = id == null ? AppSettings.currentNote.id : id;
		if (from == to) {
			NoteEntry ne = from.find(noteId);
			if (ne != null && folder != null) {
				if (FolderRules.isSame(ne.folder, folder))
					return true;
				ne.folder = registerFolder(account, to, ne.folder, folder);
				ne.modified = System.currentTimeMillis();
				return c != null ? to.savePage(c, ne) : to.saveIndex();
			}
			return true;
		}
		NoteEntry ne = from.removePage(c, noteId, false);
		if (ne == null) {
			if (id == null) {
				ne = new NoteEntry(AppSettings.currentNote, true);
				ne.folder = registerFolder(account, to, AppSettings.currentNote.folder,
						folder == null ? to.prefix() + pathTail(AppSettings.currentNote.folder) : folder);
				ne.modified = System.currentTimeMillis();
			} else {
				ne = new NoteEntry(registerFolder(account, to, to.prefix() + FOLDER_UNFILED,
						folder == null ? to.prefix() + FOLDER_UNFILED : folder), noteId, null);
				ne.renew();
				ne.modified = System.currentTimeMillis();
			}
		} else {
			ne.folder = registerFolder(account, to, ne.folder, folder == null ? to.prefix() + pathTail(ne.folder) : folder);
			ne.modified = System.currentTimeMillis();
			if (renew)
				ne.renew();
		}
		// Only an entry that was actually added to the target marks the account as changed.
		if (to.addPage((HashMap) null, ne) && to != trashStore) {
			if (to == notesStore)
				account.notesTime = System.currentTimeMillis();
			else
				account.archiveTime = System.currentTimeMillis();
			account.dirty = true;
		}
		return c != null ? to.savePage(c, ne) : to.saveIndex();
	}

	/**
	 * Copies a page's directory and index entry under a new id. A missing entry counts as success.
	 * Without a target store, the page's own store and folder are used. Pages with no note file
	 * get only an index entry. A failed copy or rename deletes the partial target and returns
	 * false.
	 */
	private static boolean copyEntry(Context c, CloudAccount account, BookHandle from, BookHandle to,
			String folder, String id, boolean sameFolder, boolean pause) {
		NoteEntry ne = from == null ? findPage(id, null, false) : from.find(id);
		if (ne == null)
			return true;
		if (to == null) {
			folder = ne.folder;
			to = storeFor(folder);
		}
		File dir = new File(NoteItem.dirPath(ne.folder, ne.id));
		File noteFile = new File(NoteItem.filePath(ne.folder, ne.id));
		String newId = NoteEntry.newId();
		if (noteFile.exists()) {
			File target = new File(StoragePaths.getNotesPath() + to.dir + newId + ".notz/");
			ViewUtils.deleteRecursive(target);
			try {
				ViewUtils.copyFiles(dir, target, true, null);
				// When requested, a short sleep after each copy except the last spaces the copies
				// out.
				if (pause) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
			} catch (Exception e) {
				ViewUtils.deleteRecursive(target);
				return false;
			}
			if (!new File(StoragePaths.getNotesPath() + to.dir + newId + ".notz/" + ne.id + ".note")
					.renameTo(new File(StoragePaths.getNotesPath() + to.dir + newId + ".notz/" + newId + ".note"))) {
				ViewUtils.deleteRecursive(target);
				return false;
			}
		}
		NoteEntry copy;
		// A copy in the same folder is inserted directly after the original in the order;
		// otherwise it goes through registerFolder and addPage.
		if (sameFolder) {
			copy = ne.copyTo(ne.folder, newId);
			to.pages.put(copy.id, copy);
			to.placeNear(copy, ne, true);
			if (to != trashStore) {
				if (to == notesStore)
					account.notesTime = System.currentTimeMillis();
				else
					account.archiveTime = System.currentTimeMillis();
				account.dirty = true;
			}
		} else {
			copy = ne.copyTo(registerFolder(account, to, ne.folder,
					folder == null ? to.prefix() + pathTail(ne.folder) : folder), newId);
			if (to.addPage((HashMap) null, copy) && to != trashStore) {
				if (to == notesStore)
					account.notesTime = System.currentTimeMillis();
				else
					account.archiveTime = System.currentTimeMillis();
				account.dirty = true;
			}
			to.notifyAdded(copy);
		}
		return to.savePage(c, copy);
	}

	/**
	 * Moves the page to the trash when its note file exists, permanent is false and it is not
	 * already in the trash; otherwise it deletes the directory and the entry. Returns true
	 * whenever an account exists, even if the move to the trash failed.
	 */
	public static boolean deletePage(Context c, String folder, String id, boolean permanent) {
		BookHandle fs = storeFor(folder);
		BookHandle trash = trashStore;
		CloudAccount account = CloudAccount.getInstance();
		if (account == null)
			return false;
		synchronized (account.lock) {
			synchronized (lock) {
				File dir = new File(NoteItem.dirPath(folder, id));
				if (new File(NoteItem.filePath(folder, id)).exists() && !permanent && fs != trash) {
					if (moveNoteFile(c, account, fs, trash, null, dir, id)) {
						if (c != null) {
							// The main activity is handed the id rather than shown a toast.
							if (c instanceof FiiNote)
								((FiiNote) c).currentNoteName = id;
							else
								ViewUtils.toast(c, R.string.prompt_lastpage2trash);
						}
					} else if (c != null) {
						ViewUtils.toast(c, R.string.prompt_save_err);
					}
				} else {
					if (dir.exists())
						ViewUtils.deleteRecursive(dir);
					fs.removePage(c, id, true);
					if (c != null)
						ViewUtils.toast(c, R.string.deleted);
				}
			}
			return true;
		}
	}

	/**
	 * A store root as target keeps each page's own folder tail, and moving to the same root then
	 * does nothing. With fs null, pages are looked up in notes and archive only. Pages already in
	 * the target folder are skipped. An early false leaves the pages before it moved.
	 */
	public static boolean moveNotes(Context c, String[] files, BookHandle fs, String to) {
		BookHandle target = storeFor(to);
		String folder = isSpecialFolder(to) ? null : to;
		if (fs == target && folder == null)
			return true;
		CloudAccount account = CloudAccount.getInstance();
		if (account == null)
			return false;
		synchronized (account.lock) {
			synchronized (lock) {
				try {
					for (int i = 0; i < files.length; ++i) {
						NoteEntry ne = fs == null ? findPage(files[i], null, false) : fs.find(files[i]);
						if (ne != null && (folder == null || !folder.equals(ne.folder))) {
							BookHandle source = fs == null ? storeFor(ne.folder) : fs;
							File dir = new File(NoteItem.dirPath(ne.folder, ne.id));
							if (new File(NoteItem.filePath(ne.folder, ne.id)).exists()) {
								if (!moveNoteFile(c, account, source, target, folder, dir, ne.id))
									return false;
							} else {
								// A page with no note file loses its leftover directory. A target
								// of trash simply drops the entry; otherwise only the index entry
								// is moved.
								if (dir.exists())
									ViewUtils.deleteRecursive(dir);
								if (trashStore == target && source != target)
									source.removePage(c, ne.id, true);
								else if (!moveEntry(c, account, source, target, folder, ne.id, false))
									return false;
							}
						}
					}
					return true;
				} finally {
					// Saved in finally so the account is written even when the loop returns early.
					account.save(false);
				}
			}
		}
	}

	/**
	 * A null target copies each page into its own store and folder. Every copy but the last asks
	 * copyEntry to pause. The first failed copy stops the loop, and the account is still saved.
	 */
	public static boolean duplicateNotes(Context c, String[] files, BookHandle fs, String to, boolean sameFolder) {
		BookHandle target = to == null ? null : storeFor(to);
		String folder = isSpecialFolder(to) ? null : to;
		CloudAccount account = CloudAccount.getInstance();
		if (account == null)
			return false;
		synchronized (account.lock) {
			synchronized (lock) {
				try {
					for (int i = 0; i < files.length; ++i) {
						if (!copyEntry(c, account, fs, target, folder, files[i], sameFolder, i < files.length - 1))
							return false;
					}
					return true;
				} finally {
					account.save(false);
				}
			}
		}
	}

	public static boolean deleteCurrentPage(FiiNote note, boolean permanent) {
		return deletePage(note, AppSettings.currentNote.folder, AppSettings.currentNote.id, permanent);
	}

	public static void refreshAll(Context c) {
		synchronized (lock) {
			notesStore.refresh(c);
			archiveStore.refresh(c);
			trashStore.refresh(c);
		}
	}

	/**
	 * Loaded stores are kept and only their loaders reset; others are created and loaded. A
	 * failure nulls that store and returns 7 for notes, 9 for trash or 8 for archive, leaving
	 * stores opened earlier in place. Returns 0 otherwise.
	 */
	private static int openStores(Context context) {
		synchronized (lock) {
			dirty = false;
			if (notesStore != null && notesStore.isLoaded()) {
				notesStore.loader.reset();
			} else if (!(notesStore = new BookHandle(FOLDER_NOTES, "notes/")).load(context)) {
				notesStore = null;
				return 7;
			}
			if (trashStore != null && trashStore.isLoaded()) {
				trashStore.loader.reset();
			} else if (!(trashStore = new BookHandle(FOLDER_TRASH, "trash/")).load(context)) {
				trashStore = null;
				return 9;
			}
			if (archiveStore != null && archiveStore.isLoaded()) {
				archiveStore.loader.reset();
			} else if (!(archiveStore = new BookHandle(FOLDER_ARCHIVE, "archive/")).load(context)) {
				archiveStore = null;
				return 8;
			}
		}
		if (dirty) {
			// drop cloud entries of pages that no longer exist
			CloudAccount account = CloudAccount.getInstance();
			if (account != null) {
				synchronized (account.lock) {
					boolean removed = false;
					synchronized (lock) {
						// Trash pages are not checked, so a cloud entry whose page is only in the
						// trash is removed as well.
						Iterator<Map.Entry<String, SyncEntry>> iterator = account.entries.entrySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next().getKey();
							if (notesStore.find(key) == null && archiveStore.find(key) == null) {
								iterator.remove();
								removed = true;
							}
						}
					}
					if (removed)
						account.save(true);
				}
			}
		}
		return 0;
	}

	/**
	 * Reads and clears the flags without taking the lock, and needs all three stores open.
	 */
	public static final boolean isChanged() {
		return notesStore.changed || archiveStore.changed || trashStore.changed;
	}

	public static void clearChanged() {
		notesStore.changed = false;
		archiveStore.changed = false;
		trashStore.changed = false;
	}

	/**
	 * Counts the order entries of notes and archive; trash pages are not included.
	 */
	public static int pageCount() {
		synchronized (lock) {
			return notesStore.order.count + archiveStore.order.count;
		}
	}

	public static long totalNoteBytes() {
		synchronized (lock) {
			return notesStore.textBytes() + archiveStore.textBytes() + trashStore.textBytes();
		}
	}

	public static void cleanTemp() {
		// The substrings drop the trailing slash, giving "restore", "clip", "search" and
		// "histories", the names kept when the temp directories are cleaned.
		String[] keep = {"restore/".substring(0, 7), "clip/".substring(0, 4), "search/".substring(0, 6),
				"histories/".substring(0, 9)};
		ViewUtils.clean(StoragePaths.getTempDir(), null, keep);
		ViewUtils.clean(new File(StoragePaths.getTempPath()), null, keep);
		ViewUtils.clean(new File(StoragePaths.getStoragePath() + "fiirecorder"), "record.", null);
	}

	public static long totalFileBytes() {
		synchronized (lock) {
			return notesStore.mediaBytes() + archiveStore.mediaBytes() + trashStore.mediaBytes();
		}
	}

	/**
	 * The temp, notes and third-party paths, absolute and joined with ';'.
	 */
	public static String dataPaths() {
		return new File(StoragePaths.getTempPath()).getAbsolutePath() + ";"
				+ new File(StoragePaths.getNotesPath()).getAbsolutePath() + ";"
				+ new File(StoragePaths.getThirdPartyPath()).getAbsolutePath();
	}

	public static long cacheSize() {
		File temp = StoragePaths.getTempDir();
		File work = new File(StoragePaths.getTempPath());
		File recorder = new File(StoragePaths.getStoragePath() + "fiirecorder");
		long size;
		// When both temp locations are the same directory it is counted once. The recording file
		// record.mp3 is not counted; if it is missing, length() is 0 and nothing is subtracted.
		if (temp.equals(work)) {
			size = directorySize(temp) + directorySize(recorder) - new File(recorder, "record.mp3").length();
		} else {
			long tempSize = directorySize(temp);
			size = directorySize(work) + tempSize + directorySize(recorder)
					- new File(recorder, "record.mp3").length();
		}
		return size;
	}

	/**
	 * "notes.v2.txt" gives "notes.v2". A name whose only dot is first, such as ".hidden", is kept
	 * whole because idx must be greater than 0.
	 */
	public static String stripExtension(String name) {
		String base = ViewUtils.baseName(name);
		int idx = base.lastIndexOf('.');
		return idx > 0 ? base.substring(0, idx) : base;
	}

	public static void clearCache() {
		ViewUtils.deleteRecursive(StoragePaths.getTempDir());
		ViewUtils.deleteRecursive(new File(StoragePaths.getTempPath()));
		ViewUtils.clean(new File(StoragePaths.getStoragePath() + "fiirecorder"), "record.", null);
	}

	public static void refresh() {
		// Only closes everything; the next checkStorage or init reopens it.
		close(true);
	}

	public static void rebuildFolders() {
		synchronized (lock) {
			// Folder lists are left as they are while a sync is running, and rebuilt only when
			// there is no sync or it has finished.
			if (SyncState.current == null || SyncState.current.done) {
				notesStore.rebuildFolders();
				archiveStore.rebuildFolders();
			}
		}
	}

	static void prepareTarget(String folder) {
		// Store roots are not recorded as recent move targets.
		if (!isSpecialFolder(folder)) {
			AppSettings.addRecentMoveTo(folder);
		}
	}

	/**
	 * Virtual roots (calendar, secret, bookmarks, to-do, calculator, favourites) and store roots
	 * have no page count of their own.
	 */
	public static boolean isCountable(String path) {
		// Store roots are matched by reference through isSpecialFolder, the other roots with
		// equals.
		return !isSpecialFolder(path) && !path.equals(FOLDER_CALENDAR) && !path.equals(FOLDER_SECRET)
				&& !path.equals(FOLDER_BOOKMARK) && !path.equals(FOLDER_TODO) && !path.equals(FOLDER_CALC)
				&& !path.equals(FOLDER_FAVORITES);
	}

	/** "##all" and "##unfiled" exist in every store without a folder entry. */
	public static boolean isBuiltinBook(String name) {
		return FOLDER_ALL.equals(name) || FOLDER_UNFILED.equals(name);
	}

	/** Opens the stores when they are not open yet; false when that fails. */
	public static boolean checkStorage(Context c, boolean checkBackups) {
		// All three stores must be open to skip init; if any one is null, init runs again.
		synchronized (lock) {
			if (notesStore != null && archiveStore != null && trashStore != null)
				return true;
		}
		int rc = init(c, checkBackups);
		return rc == 0 || rc == -1;
	}

	/** Moves the pages to the given day (month 0-based), keeping their time of day; with no store, those of the notes and the archive. */
	public static boolean setDate(Context c, BookHandle fs, String[] files, int year, int month, int day) {
		// The non-short-circuit | makes both stores run; the result is true if either changed. A
		// page last modified at 14:30 keeps 14:30 on the new day, and a page never modified gets
		// the current time of day. Returns false when no page matched or the save failed.
		if (fs == null)
			return setDate(c, notesStore, files, year, month, day) | setDate(c, archiveStore, files, year, month, day);
		CloudAccount account = CloudAccount.getInstance();
		if (account == null)
			return false;
		synchronized (account.lock) {
			synchronized (lock) {
				boolean changed = false;
				java.util.Calendar cal = java.util.Calendar.getInstance();
				for (String file : files) {
					NoteEntry ne = fs.find(file);
					if (ne == null)
						continue;
					cal.setTimeInMillis(ne.modified != 0 ? ne.modified : System.currentTimeMillis());
					cal.set(year, month, day);
					ne.modified = cal.getTimeInMillis();
					// the open page takes the date too: the page menu's date dialog reads it there
					if (AppSettings.currentNote != null && file.equals(AppSettings.currentNote.id))
						AppSettings.currentNote.modified = ne.modified;
					changed = true;
				}
				if (!changed)
					return false;
				if (!fs.save(c))
					return false;
				if (fs != trashStore) {
					if (fs == notesStore)
						account.notesTime = System.currentTimeMillis();
					else
						account.archiveTime = System.currentTimeMillis();
					account.save(true);
				}
				return true;
			}
		}
	}

	/** Writes the open page with its attachments as <id>.notz (a zip) to the export folder. */
	public static void exportNotes(Activity c) {
		// Does nothing without an open page, and only shows a toast when the page has no directory
		// yet.
		if (AppSettings.currentNote == null)
			return;
		File dir = new File(AppSettings.currentNote.getDir());
		if (!dir.exists()) {
			ViewUtils.toast(c, R.string.prompt_exported_nothing);
			return;
		}
		File out = new File(AppSettings.load(c).exportDir);
		out.mkdirs();
		ArchiveUtil.showBackupProgress(c, new File[] { dir }, new File(out, AppSettings.currentNote.id + ".notz").getPath(),
				R.string.exported_to_, null);
	}

	/** The plain text of a page, or null when it cannot be read or is locked. */
	public static String readPageText(Context c, NoteEntry ne) {
		NoteItem item = NoteItem.load(ne, -1, false, false);
		if (item == null || item.isLocked())
			return null;
		return item.text.toString();
	}

	/** Tells what recovering does and runs it on all three stores when asked to. */
	public static void showRecoverHelp(final Activity c) {
		// The message text fills "%3" with the app name and "%2" with the click-here text before
		// it is shown.
		new AlertDialog.Builder(c).setTitle(R.string.prompt)
				.setMessage(c.getString(R.string.recover_desc2).replace("%3", c.getString(R.string.app_name))
						.replace("%2", c.getString(R.string.click_here)).trim())
				.setPositiveButton(R.string.yes, new RecoverClickListener(c))
				.setNegativeButton(android.R.string.cancel, new CancelListener()).setCancelable(true).show();
	}

	/** Pages filed unfiled show in the "all" view of their store. */
	public static boolean isAllBook(String folder) {
		// Either tail counts, whatever the store.
		return FOLDER_UNFILED.equals(pathTail(folder)) || FOLDER_ALL.equals(pathTail(folder));
	}

	/** Pages of the notes and archive stores are synced; the trash is not. */
	public static boolean isCloudBook(String folder) {
		return !isTrashPath(folder);
	}

	/** New pages can be added after the last one everywhere but in the trash. */
	public static boolean canAppend(String path) {
		return path == null || !isTrashPath(path);
	}

	/** The title of a page by id, "" when it is gone. */
	public static String getPageTitle(Context c, String id) {
		// Looks the page up through findPage, including the trash, so a deleted page still yields
		// its title.
		NoteEntry ne = findPage(id, null);
		return ne == null ? "" : ne.getTitle(true);
	}
}

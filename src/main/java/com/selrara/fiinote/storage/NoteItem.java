package com.selrara.fiinote.storage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.Base64;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.util.TextReader;
import com.selrara.fiinote.util.TextWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One note page: its header (title, marks, password hint, page settings), its text with spans and
 * its layer of page elements, kept in <store dir><id>.notz/<id>.note with attachments in attach/.
 * The file is text written through TextWriter: the header, then the body (text, spans, layer);
 * a locked page keeps the body AES-encrypted with a key made from its password.
 */
public class NoteItem {

	private static final int VERSION = 1;
	/** Starts every decrypted body, so a wrong password is told from a right one. */
	private static final String BODY_MAGIC = "FIIN";

	/** What was changed in the header (title, marks, password) since the last save. */
	public static final class Header {
		public boolean dirty;
	}

	/** The area the page content covers, in page units; auto width when the page has no fixed size. */
	public static final class Bounds extends RectF {
		boolean autoWidth = true;

		public final boolean isAutoWidth() {
			return autoWidth;
		}
	}

	public String folder;
	public String id;
	public String title;
	/** the title was given by the user (not taken from the first line) */
	public boolean titleSet;
	public String passwordHint;
	public boolean encrypted;
	public long created;
	public long modified;
	public int color;
	public int style;
	public HashSet<String> tags = new HashSet<String>();
	/** text zoom in percent */
	public int zoom = 100;
	/** the page follows the app zoom of the font level instead of its own */
	public boolean zoomFixed;
	/** index into AppSettings.brushScales */
	public int lineSpacing;
	public int textboxLineSpacing;
	/** dp */
	public int leftMargin;
	/** dp */
	public int topOffset;
	/** 0 unlimited canvas, 1 page sized */
	public int canvasMode;
	/** 1-based: 1 none, 2 ruled lines, and the patterns NoteExporter.drawPaperLines draws for 3 to 8 */
	public int gridType = 2;
	public int gridSize;
	public int gridMode;
	public int bgColor = 0xffffffff;
	public int bgStyle;
	/** 0 plain, 2 list */
	public int docType;
	/** above 0 for calculator pages */
	public int calcColumns;
	public int flags;
	/** where the paper comes from */
	public int sourceType;
	public int category;
	public int status;
	public int pinned;
	/** size mode */
	public int size;
	public int orientation = -1;
	public int pageNum;
	public int typeCode;
	public int penWidth;
	public int penSize;
	public int eraserSize;
	public int rotation;
	public int paperKind;
	public int paperVariant;
	public int layoutMode;
	public int defaultMode;
	public int kind;
	public int textMode;
	public boolean rightToLeft;
	public boolean dark;
	public boolean lineNumbers;
	/** the template picture is hidden */
	public boolean hidden;
	/** the page takes its kind from its folder */
	public boolean defaultDocType;
	public boolean breakWords;
	public boolean showLabel;
	public boolean starred;
	public boolean favorite;
	public boolean archived;
	public boolean landscape;
	public boolean hasPdf;
	public boolean hasBitmap;
	public boolean sideLayout;
	public boolean fixedWidth;
	/** the paper is written top to bottom */
	public boolean vertical;
	/** line and fill colours of the page's shapes ("#rrggbb"), null for the shape's own */
	public String primaryStyle, secondaryStyle;
	public String fontPath;
	public String bgImage;
	/** name of the template the page was made from */
	public String template;
	public String sourceId;
	public String sourceName;
	public String label;
	public String thumbnail;
	public String sourceUrl;
	public String annotations;
	public String bitmapId;
	/** per-page colours by ThemeColors key */
	public final HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();

	public FiiSpannableStringBuilder text = new FiiSpannableStringBuilder();
	/** the builder the editor shows; the same object as text when the plain text is edited */
	public FiiSpannableStringBuilder shownText;
	/** the text without spans, built for export and search */
	public FiiSpannableStringBuilder plainText;
	public ItemLayer layer = new ItemLayer();
	public final Bounds bounds = new Bounds();
	public final Header header = new Header();
	public TextPaint textStyle = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	public boolean contentChanged;
	public boolean changed;
	public boolean textModified;
	public boolean forceRedraw;
	public Rect cropRect;
	public int attachCount;
	public int calcCount;
	public com.selrara.fiinote.model.NoteItem selectedItem;
	public com.selrara.fiinote.model.NoteItem editingItem;
	/** The password of a locked page once it was opened with it. */
	public String password;
	/** The still encrypted body of a locked page that was not opened yet. */
	private String cipherBody;
	private String salt;
	/** set until the page was first saved */
	public boolean isNew = true;
	/** cleared by a refresh that keeps the open page */
	public boolean reloadFlag;
	private boolean loaded;
	private int viewWidth;

	public NoteItem(String folder, String id, String title, String passwordHint) {
		this.folder = folder;
		this.id = id;
		this.title = title;
		this.passwordHint = passwordHint;
		// modified stays 0 until the page is first saved
		created = System.currentTimeMillis();
		loaded = true;
	}

	/** The page directory, ending with '/'. A page without id lives in the temp folder. */
	public static String dirPath(String folder, String id) {
		if (id == null)
			return StoragePaths.getTempDir().getAbsolutePath() + "/page/";
		return StoragePaths.getNotesPath() + NoteStorage.storeDir(folder == null ? NoteStorage.FOLDER_NOTES : folder) + id + ".notz/";
	}

	public static String filePath(String folder, String id) {
		return dirPath(folder, id) + (id == null ? "page" : id) + ".note";
	}

	public final String getDir() {
		return dirPath(folder, id);
	}

	public final String getFilePath() {
		return filePath(folder, id);
	}

	public final String getAttachDir() {
		return getDir() + "attach/";
	}

	/**
	 * Reads a page file. Returns null when the file is missing or unreadable. A locked page comes
	 * back with its header only until decrypt is called; headerOnly leaves the body for load().
	 */
	public static NoteItem open(String folder, String id, File f, int ab, boolean flippable, boolean headerOnly) {
		if (f == null || !f.exists())
			return null;
		NoteItem item = new NoteItem(folder, id, null, null);
		try {
			item.read(f, ab, flippable, headerOnly);
			return item;
		} catch (Exception e) {
			return null;
		}
	}

	public static NoteItem load(NoteEntry ne, int ab, boolean flippable, boolean headerOnly) {
		return open(ne.folder, ne.id, new File(filePath(ne.folder, ne.id)), ab, flippable, headerOnly);
	}

	private void read(File f, int ab, boolean flippable, boolean headerOnly) throws IOException {
		isNew = false;
		TextReader r = new TextReader(new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"), 8192));
		try {
			readHeader(r);
			cipherBody = null;
			loaded = !headerOnly;
			if (!headerOnly) {
				if (encrypted)
					cipherBody = r.readString();
				else
					readBody(r, ab, flippable);
			}
		} finally {
			r.close();
		}
		countAttachments();
		// a calculator page opens in the calculator (FiiNote: calcCount > 0 allows mode 7)
		calcCount = calcColumns;
	}

	/** Reads the body of a page opened with its header only. */
	public final void load(Context c) throws IOException {
		if (loaded || id == null)
			return;
		File f = new File(getFilePath());
		if (f.exists())
			read(f, -1, false, false);
		loaded = true;
	}

	/**
	 * Reads the page file again, as a page of the given kind (DataManager.TYPE_NOTE for a plain
	 * note); a page without file stays empty. False when the file cannot be read.
	 */
	public final boolean load(int ab, int type) {
		kind = type;
		File f = new File(getFilePath());
		if (!f.exists()) {
			loaded = true;
			return true;
		}
		try {
			read(f, ab, false, false);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the page again from its file, after it was changed outside the editor; a page opened
	 * with its password is opened with it again. False when it cannot be read.
	 */
	public final boolean load(Context c, boolean keepText, boolean force, boolean quiet) {
		File f = new File(getFilePath());
		if (!f.exists() || !force && isModified(false) && loaded)
			return f.exists();
		String pw = password;
		FiiSpannableStringBuilder shown = shownText;
		try {
			read(f, -1, false, false);
			if (encrypted && pw != null)
				decrypt(pw);
		} catch (Exception e) {
			return false;
		}
		if (keepText && shown != null)
			shownText = shown;
		return true;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	private void readHeader(TextReader r) throws IOException {
		if (r.readShort() > VERSION)
			throw new IOException();
		String f = r.readString();
		if (folder == null)
			folder = f;
		title = r.readString();
		int flags = r.readShort();
		titleSet = (flags & 1) != 0;
		encrypted = (flags & 2) != 0;
		passwordHint = r.readString();
		salt = r.readString();
		created = r.readLong();
		modified = r.readLong();
		color = r.readInt();
		style = r.readInt();
		tags.clear();
		int n = r.readShort();
		for (int i = 0; i < n; ++i)
			tags.add(r.readString());
		zoom = r.readInt();
		zoomFixed = r.readShort() != 0;
		lineSpacing = r.readInt();
		textboxLineSpacing = r.readInt();
		leftMargin = r.readInt();
		topOffset = r.readInt();
		canvasMode = r.readInt();
		gridType = r.readInt();
		gridSize = r.readInt();
		gridMode = r.readInt();
		bgColor = r.readInt();
		bgStyle = r.readInt();
		docType = r.readInt();
		calcColumns = r.readInt();
		this.flags = r.readInt();
		sourceType = r.readInt();
		category = r.readInt();
		status = r.readInt();
		pinned = r.readInt();
		size = r.readInt();
		orientation = r.readInt();
		pageNum = r.readInt();
		typeCode = r.readInt();
		penWidth = r.readInt();
		penSize = r.readInt();
		eraserSize = r.readInt();
		rotation = r.readInt();
		paperKind = r.readInt();
		paperVariant = r.readInt();
		layoutMode = r.readInt();
		defaultMode = r.readInt();
		kind = r.readInt();
		textMode = r.readInt();
		rightToLeft = r.readShort() != 0;
		dark = r.readShort() != 0;
		lineNumbers = r.readShort() != 0;
		hidden = r.readShort() != 0;
		defaultDocType = r.readShort() != 0;
		breakWords = r.readShort() != 0;
		showLabel = r.readShort() != 0;
		starred = r.readShort() != 0;
		favorite = r.readShort() != 0;
		archived = r.readShort() != 0;
		landscape = r.readShort() != 0;
		hasPdf = r.readShort() != 0;
		hasBitmap = r.readShort() != 0;
		sideLayout = r.readShort() != 0;
		fixedWidth = r.readShort() != 0;
		vertical = r.readShort() != 0;
		primaryStyle = r.readString();
		secondaryStyle = r.readString();
		fontPath = r.readString();
		bgImage = r.readString();
		template = r.readString();
		sourceId = r.readString();
		sourceName = r.readString();
		label = r.readString();
		thumbnail = r.readString();
		sourceUrl = r.readString();
		annotations = r.readString();
		bitmapId = r.readString();
		colors.clear();
		n = r.readShort();
		for (int i = 0; i < n; ++i) {
			int key = r.readInt();
			colors.put(key, r.readInt());
		}
	}

	private void writeHeader(TextWriter w) throws IOException {
		w.writeShort(VERSION);
		w.writeString(folder);
		w.writeString(title);
		w.writeShort((titleSet ? 1 : 0) | (encrypted ? 2 : 0));
		w.writeString(passwordHint);
		w.writeString(salt);
		w.writeLong(created);
		w.writeLong(modified);
		w.writeInt(color);
		w.writeInt(style);
		w.writeShort(tags.size());
		for (String tag : tags)
			w.writeString(tag);
		w.writeInt(zoom);
		w.writeShort(zoomFixed ? 1 : 0);
		w.writeInt(lineSpacing);
		w.writeInt(textboxLineSpacing);
		w.writeInt(leftMargin);
		w.writeInt(topOffset);
		w.writeInt(canvasMode);
		w.writeInt(gridType);
		w.writeInt(gridSize);
		w.writeInt(gridMode);
		w.writeInt(bgColor);
		w.writeInt(bgStyle);
		w.writeInt(docType);
		w.writeInt(calcColumns);
		w.writeInt(flags);
		w.writeInt(sourceType);
		w.writeInt(category);
		w.writeInt(status);
		w.writeInt(pinned);
		w.writeInt(size);
		w.writeInt(orientation);
		w.writeInt(pageNum);
		w.writeInt(typeCode);
		w.writeInt(penWidth);
		w.writeInt(penSize);
		w.writeInt(eraserSize);
		w.writeInt(rotation);
		w.writeInt(paperKind);
		w.writeInt(paperVariant);
		w.writeInt(layoutMode);
		w.writeInt(defaultMode);
		w.writeInt(kind);
		w.writeInt(textMode);
		w.writeShort(rightToLeft ? 1 : 0);
		w.writeShort(dark ? 1 : 0);
		w.writeShort(lineNumbers ? 1 : 0);
		w.writeShort(hidden ? 1 : 0);
		w.writeShort(defaultDocType ? 1 : 0);
		w.writeShort(breakWords ? 1 : 0);
		w.writeShort(showLabel ? 1 : 0);
		w.writeShort(starred ? 1 : 0);
		w.writeShort(favorite ? 1 : 0);
		w.writeShort(archived ? 1 : 0);
		w.writeShort(landscape ? 1 : 0);
		w.writeShort(hasPdf ? 1 : 0);
		w.writeShort(hasBitmap ? 1 : 0);
		w.writeShort(sideLayout ? 1 : 0);
		w.writeShort(fixedWidth ? 1 : 0);
		w.writeShort(vertical ? 1 : 0);
		w.writeString(primaryStyle);
		w.writeString(secondaryStyle);
		w.writeString(fontPath);
		w.writeString(bgImage);
		w.writeString(template);
		w.writeString(sourceId);
		w.writeString(sourceName);
		w.writeString(label);
		w.writeString(thumbnail);
		w.writeString(sourceUrl);
		w.writeString(annotations);
		w.writeString(bitmapId);
		w.writeShort(colors.size());
		for (Map.Entry<Integer, Integer> e : colors.entrySet()) {
			w.writeInt(e.getKey());
			w.writeInt(e.getValue());
		}
	}

	/** The text with its spans: each span as its class, range, flags and the one value it is made from. */
	private void readBody(TextReader r, int ab, boolean flippable) throws IOException {
		String s = r.readString();
		text = new FiiSpannableStringBuilder(s == null ? "" : s);
		readSpans(r, text);
		layer.read(getDir(), id, r, this, ab, flippable, null, 0, null);
		updateBounds();
	}

	/** Reads back the spans writeSpans wrote onto text. */
	public static void readSpans(TextReader r, Spannable text) throws IOException {
		int n = r.readInt();
		for (int i = 0; i < n; ++i) {
			String cls = r.readString();
			int start = r.readInt();
			int end = r.readInt();
			int flags = r.readInt();
			String arg = r.readString();
			Object span = makeSpan(cls, arg);
			if (span != null && start >= 0 && end <= text.length() && start <= end)
				text.setSpan(span, start, end, flags);
		}
	}

	private void writeBody(TextWriter w) throws IOException {
		w.writeString(text.toString());
		writeSpans(w, text);
		layer.write(w, this);
	}

	/** The kept spans of text, each as its class, range, flags and the one value it is made from. */
	public static void writeSpans(TextWriter w, Spanned text) throws IOException {
		Object[] spans = text.getSpans(0, text.length(), Object.class);
		int n = 0;
		for (Object span : spans)
			if (spanArg(span) != null)
				++n;
		w.writeInt(n);
		for (Object span : spans) {
			String arg = spanArg(span);
			if (arg == null)
				continue;
			w.writeString(span.getClass().getName());
			w.writeInt(text.getSpanStart(span));
			w.writeInt(text.getSpanEnd(span));
			w.writeInt(text.getSpanFlags(span));
			w.writeString(arg);
		}
	}

	/**
	 * The value a span is rebuilt from ("" for spans made without one), or null for spans that are
	 * not kept (selection, composing and other editor state, or spans made from several values).
	 */
	private static String spanArg(Object span) {
		Class<?> c = span.getClass();
		if (!c.getName().startsWith("com.selrara.") && !c.getName().startsWith("android.text.style."))
			return null;
		if (span instanceof android.text.style.ForegroundColorSpan)
			return Integer.toString(((android.text.style.ForegroundColorSpan) span).getForegroundColor());
		if (span instanceof android.text.style.BackgroundColorSpan)
			return Integer.toString(((android.text.style.BackgroundColorSpan) span).getBackgroundColor());
		if (span instanceof android.text.style.RelativeSizeSpan)
			return Float.toString(((android.text.style.RelativeSizeSpan) span).getSizeChange());
		if (span instanceof android.text.style.AbsoluteSizeSpan)
			return Integer.toString(((android.text.style.AbsoluteSizeSpan) span).getSize());
		if (span instanceof android.text.style.AlignmentSpan)
			return ((android.text.style.AlignmentSpan) span).getAlignment().name();
		if (c == android.text.style.StyleSpan.class)
			return Integer.toString(((android.text.style.StyleSpan) span).getStyle());
		if (span instanceof com.selrara.fiinote.text.LinkInfo)
			return ((com.selrara.fiinote.text.LinkInfo) span).encode();
		if (span instanceof com.selrara.fiinote.text.LayoutBlock)
			return ((com.selrara.fiinote.text.LayoutBlock) span).encode();
		Class<?> one = null;
		for (Constructor<?> k : c.getConstructors()) {
			Class<?>[] p = k.getParameterTypes();
			if (p.length == 0)
				return "";
			if (p.length == 1 && (p[0] == int.class || p[0] == float.class || p[0] == String.class || p[0] == boolean.class))
				one = p[0];
		}
		if (one == null)
			return null;
		// the value the span was made from is the span's own field of that type
		for (Class<?> k = c; k != null && k.getName().startsWith("com.selrara."); k = k.getSuperclass()) {
			for (java.lang.reflect.Field f : k.getDeclaredFields()) {
				if (f.getType() == one && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
					try {
						f.setAccessible(true);
						return String.valueOf(f.get(span));
					} catch (Exception e) {
						return null;
					}
				}
			}
		}
		return null;
	}

	private static Object makeSpan(String cls, String arg) {
		try {
			if (!cls.startsWith("com.selrara.") && !cls.startsWith("android.text.style."))
				return null;
			Class<?> c = Class.forName(cls);
			if (arg.length() > 0) {
				for (Constructor<?> k : c.getConstructors()) {
					Class<?>[] p = k.getParameterTypes();
					if (p.length != 1)
						continue;
					try {
						if (p[0] == int.class)
							return k.newInstance(Integer.parseInt(arg));
						if (p[0] == float.class)
							return k.newInstance(Float.parseFloat(arg));
						if (p[0] == boolean.class)
							return k.newInstance(Boolean.parseBoolean(arg));
						if (p[0] == String.class)
							return k.newInstance(arg);
						if (p[0] == android.text.Layout.Alignment.class)
							return k.newInstance(android.text.Layout.Alignment.valueOf(arg));
					} catch (IllegalArgumentException e) {
					}
				}
			}
			return c.getConstructor().newInstance();
		} catch (Exception e) {
		}
		return null;
	}

	private String bodyText() throws IOException {
		CharArrayWriter out = new CharArrayWriter(8192);
		TextWriter w = new TextWriter(out);
		w.writeString(BODY_MAGIC);
		writeBody(w);
		w.close();
		return out.toString();
	}

	private void updateBounds() {
		if (layer.pageStyle != null) {
			bounds.set(0, 0, layer.pageStyle.width, layer.pageStyle.height);
			bounds.autoWidth = false;
		} else if (layer.maxX >= layer.minX) {
			bounds.set(Math.min(0, layer.minX), Math.min(0, layer.minY), layer.maxX, layer.maxY);
			bounds.autoWidth = true;
		} else {
			bounds.setEmpty();
			bounds.autoWidth = true;
		}
	}

	/** The text of the page as the sync writes it. */
	public final String getContent() {
		return text.toString();
	}

	/** The page elements as text, as the sync writes them. */
	public final String getPaint() {
		try {
			CharArrayWriter out = new CharArrayWriter(8192);
			TextWriter w = new TextWriter(out);
			layer.write(w, this);
			w.close();
			return out.toString();
		} catch (IOException e) {
			return null;
		}
	}

	public final boolean isModified(boolean force) {
		return force || changed || contentChanged || textModified || header.dirty;
	}

	/**
	 * Writes the page file (through a temporary file) when something changed or force is set, and
	 * brings its index entry up to date; updateIndex also adds an entry for a page the index lacks.
	 * withTime stamps the time of day; the page keeps its date.
	 */
	public final boolean save(Context c, boolean withTime, boolean updateIndex, boolean force) {
		if (!isModified(force))
			return true;
		if (withTime || modified == 0) {
			// the time of day is stamped on the page's own day (a calendar day, a date set for it)
			java.util.Calendar now = java.util.Calendar.getInstance(), day = java.util.Calendar.getInstance();
			day.setTimeInMillis(modified != 0 ? modified : now.getTimeInMillis());
			now.set(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
			modified = now.getTimeInMillis();
		}
		File f = new File(getFilePath());
		File tmp = new File(f.getPath() + ".tmp");
		f.getParentFile().mkdirs();
		TextWriter w = null;
		try {
			String body = null;
			if (encrypted) {
				body = cipherBody;
				if (password != null) {
					if (salt == null)
						salt = newSalt();
					body = crypt(Cipher.ENCRYPT_MODE, password, salt, bodyText());
				}
				if (body == null)
					return false;
			}
			w = new TextWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"), 8192));
			writeHeader(w);
			if (encrypted)
				w.writeString(body);
			else
				writeBody(w);
			w.close();
			w = null;
			// the page as it was before a change is kept as a revision, histories/<id>/<time written>.note
			File revisions = new File(StoragePaths.getTempPath() + "histories/" + id);
			if (id != null && isModified(false) && f.exists() && (revisions.isDirectory() || revisions.mkdirs()))
				f.renameTo(new File(revisions, f.lastModified() + ".note"));
			f.delete();
			if (!tmp.renameTo(f))
				return false;
		} catch (Exception e) {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e1) {
				}
			}
			tmp.delete();
			return false;
		}
		changed = contentChanged = textModified = header.dirty = false;
		isNew = false;
		// the index row shows whether the page has attachments now
		countAttachments();
		GestureHandler.touch(id, modified);
		updateBounds();
		if (id != null) {
			BookHandle store = NoteStorage.storeFor(folder);
			if (store != null) {
				synchronized (NoteStorage.lock) {
					NoteEntry ne = store.find(id);
					if (ne == null && !updateIndex)
						return true;
					if (ne == null)
						ne = new NoteEntry(this, true);
					else
						ne.update(this, withTime);
					return store.savePage(c, ne);
				}
			}
		}
		return true;
	}

	/**
	 * Locks the page with a password: the next save writes the body encrypted. The body must be
	 * open (decrypted) first.
	 */
	public final void encrypt(String pw) throws Exception {
		if (pw == null || pw.length() == 0 || cipherBody != null && password == null)
			throw new IllegalArgumentException();
		password = pw;
		salt = newSalt();
		cipherBody = null;
		encrypted = true;
	}

	/** Opens a locked page's body with its password; a wrong password throws. */
	public final void decrypt(String pw) throws Exception {
		if (cipherBody == null) {
			if (encrypted && password != null && !password.equals(pw))
				throw new SecurityException();
			password = pw;
			return;
		}
		String body = crypt(Cipher.DECRYPT_MODE, pw, salt, cipherBody);
		TextReader r = new TextReader(new BufferedReader(new StringReader(body)));
		if (!BODY_MAGIC.equals(r.readString()))
			throw new SecurityException();
		readBody(r, -1, false);
		password = pw;
		cipherBody = null;
	}

	/**
	 * Closes a locked page again: its password and open text are dropped. The encrypted body is
	 * kept so the page can still be saved and opened later.
	 */
	public final void lock() {
		if (!encrypted)
			return;
		if (cipherBody == null && password != null) {
			try {
				cipherBody = crypt(Cipher.ENCRYPT_MODE, password, salt == null ? (salt = newSalt()) : salt, bodyText());
			} catch (Exception e) {
				return;
			}
		}
		password = null;
		text = new FiiSpannableStringBuilder();
		shownText = null;
	}

	private static String newSalt() {
		byte[] b = new byte[16];
		new SecureRandom().nextBytes(b);
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	/** AES/CBC with a PBKDF2 key from the password; the IV is sent before the encrypted bytes. */
	private static String crypt(int mode, String pw, String salt, String data) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(pw.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		if (mode == Cipher.ENCRYPT_MODE) {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(data.getBytes("UTF-8"));
			byte[] all = new byte[16 + enc.length];
			System.arraycopy(iv, 0, all, 0, 16);
			System.arraycopy(enc, 0, all, 16, enc.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		}
		byte[] all = Base64.decode(data, Base64.NO_WRAP);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
		return new String(cipher.doFinal(all, 16, all.length - 16), "UTF-8");
	}

	public final boolean isLocked() {
		return encrypted && cipherBody != null;
	}

	/** The attachment files the page refers to (content: text attachments too). */
	public final void collectAttachments(HashSet<String> result, boolean content, String libDirName, boolean readProtected) {
		layer.collectFiles(result, content, libDirName, readProtected);
	}

	private void countAttachments() {
		String[] names = new File(getAttachDir()).list();
		attachCount = names == null ? 0 : names.length;
	}

	/** True when the attachment folder matches what the page counted when it was read. */
	public final boolean isAttachmentsReady() {
		String[] names = new File(getAttachDir()).list();
		return (names == null ? 0 : names.length) == attachCount;
	}

	/** True when the page has a recording among its attachments. */
	public final boolean hasVoice() {
		String[] names = new File(getAttachDir()).list();
		if (names != null)
			for (String n : names)
				if (n.endsWith(".mp3") || n.endsWith(".fir"))
					return true;
		return false;
	}

	/** The text with every span taken off. */
	public static CharSequence stripSpans(CharSequence s) {
		return s == null ? null : s.toString();
	}

	/** Ends the builder with a line break unless it is empty or ends with one already. */
	public static void appendNewLine(FiiSpannableStringBuilder sb) {
		int n = sb.length();
		if (n > 0 && sb.charAt(n - 1) != '\n')
			sb.append('\n');
	}

	public final String getLineSeparator() {
		return isListDoc() ? "\n\n" : "\n";
	}

	/** The title, or the first line of the text when none was given. */
	public final String getTitle() {
		if (titleSet && title != null || text == null)
			return title == null ? "" : title;
		String s = text.toString();
		int n = s.indexOf('\n');
		s = (n < 0 ? s : s.substring(0, n)).trim();
		return s.length() > 40 ? s.substring(0, 40) : s;
	}

	public final void setTitle(String t) {
		title = t;
		titleSet = t != null && t.length() > 0;
		header.dirty = true;
		changed = true;
	}

	/** The first lines of the text, for the list-page preview. */
	public final String getPreviewText() {
		String s = text == null ? "" : text.toString();
		return s.length() > 200 ? s.substring(0, 200) : s;
	}

	/** Takes the text back from the builder the editor shows. */
	public final void syncText() {
		if (shownText != null && shownText != text) {
			text = shownText;
			textModified = true;
		}
		contentChanged = true;
	}

	/** Pages in the trash are shown but not edited. */
	public final boolean isReadOnly() {
		return folder != null && NoteStorage.isTrashPath(folder);
	}

	public final boolean isEditable() {
		return !isReadOnly() && !isLocked();
	}

	/** A page that holds text only, no objects in it (a locked page, shown closed, holds none). */
	public final boolean isTextPage() {
		return layer.isEmpty() && !isLocked() && (text == null || text.getSpans(0, text.length(), android.text.style.ReplacementSpan.class).length == 0);
	}

	/** Calculator lines are worked out on calculator pages and on pages that hold some. */
	public final boolean isCalcEnabled(boolean any) {
		return calcColumns > 0 || calcCount > 0 || any && text != null && text.length() > 0;
	}

	public final boolean isListDoc() {
		return docType == 2;
	}

	public final boolean isDark() {
		return dark;
	}

	public final boolean isSideLayout() {
		return sideLayout;
	}

	/** Pages of the notes stores offer the keyboard; the scratch page of the input method sends. */
	public final boolean isImeEnabled() {
		return id != null;
	}

	/** The page look: its own configuration or its template's. */
	public final NoteConfig getConfig() {
		return DataManager.getInstance().find(id, template);
	}

	/** True when the page settings differ from the configuration's. */
	public final boolean isDirty(NoteConfig config) {
		if (config == DataManager.NO_CONFIG ? template != null : !config.name.equals(template))
			return true;
		return config.bgColor != bgColor || !android.text.TextUtils.equals(config.image, bgImage) || (config.themeMode != 0) != dark
				|| !android.text.TextUtils.equals(config.typefacePath, fontPath);
	}

	/** The zoom in percent for a font level: the app's zoom of that level, or the page's own. */
	public final int getZoom(int level) {
		if (zoomFixed) {
			int[] z = AppSettings.load(null).defaultZooms;
			if (level >= 0 && level < z.length)
				return z[level];
		}
		return zoom;
	}

	public final void setZoom(int percent) {
		zoom = percent;
		header.dirty = true;
		changed = true;
	}

	public final boolean isZoomFixed() {
		return zoomFixed;
	}

	/** The text scale for a font level (1 for 100%). */
	public final float getScale(int level) {
		return getZoom(level) / 100f;
	}

	/** Text size in dp at a font level; 22dp at 100%. */
	public final int getTextSize(int level) {
		return Math.round(22f * getScale(level));
	}

	/** Sets the page zoom from a text size in dp. */
	public final void setTextSize(int dp) {
		if (dp > 0)
			zoom = Math.round(dp * 100f / 22f);
	}

	/** Records the width the page is shown in and returns it as a share of the page width. */
	public final float applyViewWidth(int width) {
		viewWidth = width;
		int w = getWidth();
		return w <= 0 ? 1f : width / (float) w;
	}

	/** The page width in pixels: the paper's, else the view's, else the screen's. */
	public final int getWidth() {
		if (layer.pageStyle != null)
			return layer.pageStyle.width;
		return viewWidth > 0 ? viewWidth : Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public final int getWidthDp() {
		return (int) (getWidth() / AppSettings.density);
	}

	public final int getLeftMargin() {
		return leftMargin;
	}

	public final int getTopOffset() {
		return topOffset;
	}

	public final int getStyleIndex() {
		return lineSpacing;
	}

	public final int getTextboxLineSpacing() {
		return textboxLineSpacing;
	}

	public final int getCanvasMode() {
		return canvasMode;
	}

	public final boolean showLineNumbers() {
		return lineNumbers;
	}

	public final int getGridType() {
		return gridType;
	}

	public final boolean isGridShown() {
		return gridSize > 0 && !hidden;
	}

	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public final String getFontName() {
		return fontPath;
	}

	public final Typeface getTypeface() {
		return fontPath == null ? null : AppSettings.loadTypeface(fontPath);
	}

	public final int getBackgroundColor() {
		return bgColor;
	}

	/** The page's own colour for a ThemeColors key or colour, else the value itself. */
	public final int resolveColor(int key) {
		Integer c = colors.get(key);
		return c == null ? key : c;
	}

	/** Makes the page ready for the editor: a text to edit and no stale plain copy. */
	public final void prepare() {
		if (text == null)
			text = new FiiSpannableStringBuilder();
		plainText = null;
	}

	/**
	 * The builder the editor shows when it is not the stored text itself: list pages show their
	 * items separated by blank lines. null for plain pages.
	 */
	public final FiiSpannableStringBuilder buildContent(int start, int end, float scale) {
		if (!isListDoc() || text == null)
			return null;
		FiiSpannableStringBuilder b = new FiiSpannableStringBuilder(text);
		String sep = getLineSeparator();
		int from = 0;
		int n;
		while ((n = android.text.TextUtils.indexOf(b, '\n', from)) != -1) {
			if (!android.text.TextUtils.substring(b, n, Math.min(b.length(), n + sep.length())).equals(sep)) {
				b.insert(n, "\n");
				n++;
			}
			from = n + sep.length();
		}
		return b;
	}

	/** Counts what the page holds once the editor shows a built builder. */
	public final void afterLoad() {
		calcCount = calcColumns;
		countAttachments();
		plainText = null;
	}

	/** Dropped text of a locked page that is shown closed. */
	public final void clearContent() {
		text = new FiiSpannableStringBuilder();
		shownText = null;
		plainText = null;
	}

	/** Pages that open at the top rather than at the remembered place. */
	public final boolean startsAtTop() {
		return text == null || text.length() == 0 || docType != 0 || calcColumns > 0;
	}

	public final boolean allowsDefaultMode() {
		return !isReadOnly() && !encrypted;
	}

	public final boolean hasAddMenu() {
		return !isReadOnly() && !isLocked();
	}

	/** Remembers where the cursor stood in this page, before another page takes the editor. */
	public final void attachEditor(android.widget.EditText editor) {
		GestureHandler.remember(id, editor.getSelectionStart(), modified);
	}

	/** Drops what the page holds for the editor once it is closed. */
	public final void close() {
		layer.reset();
		shownText = null;
		plainText = null;
		selectedItem = null;
		editingItem = null;
	}

	/** The input mode the page asks for: 0 keyboard text, above 0 handwriting kinds. */
	public final int getPenMode(int level) {
		return textMode;
	}

	/** True for the page id or for a path inside the page's folder. */
	public final boolean contains(String path) {
		return path != null && (path.equals(id) || folder != null && NoteStorage.matchesFolder(new NoteEntry(folder, id, null), path));
	}

	public final boolean isProcessing() {
		return !loaded;
	}

	public final boolean hasPendingEdit() {
		return editingItem != null;
	}

	public final void stopEditing() {
		editingItem = null;
	}

	public final boolean isSelected() {
		return selectedItem != null;
	}

	public final void resetPreview() {
		selectedItem = null;
		forceRedraw = true;
	}

	/** Pages of fixed size scroll page by page. */
	public final boolean isMultiMode() {
		return canvasMode != 0;
	}

	public final boolean canCollapse() {
		return text != null && text.length() > 0;
	}

	/** Place of the attachment among the page's attachments, -1 when it is not on the page. */
	public final int indexOfAttachment(com.selrara.fiinote.model.AttachmentItem item) {
		int i = 0;
		for (com.selrara.fiinote.widgets.BaseNode n = layer.head; n != null; n = n.next) {
			if (n == item)
				return i;
			if (n instanceof com.selrara.fiinote.model.AttachmentItem)
				++i;
		}
		return -1;
	}

	/** Fixed-width pages scroll sideways instead of wrapping. */
	public final boolean scrollsHorizontally() {
		return fixedWidth;
	}

	/** Templates can be applied to pages that are neither locked nor in the trash. */
	public final boolean hasTemplateSupport() {
		return !encrypted && !isReadOnly();
	}

	/** The page uses its folder's configuration. */
	public final boolean isDefaultSet() {
		if (folder == null)
			return template == null;
		NoteConfig c = NoteStorage.storeFor(folder).getConfig(NoteStorage.pathTail(folder));
		return c == DataManager.NO_CONFIG ? template == null : c.name.equals(template);
	}

	/** The page's look is its own, not its template's: it can be saved as one, or reset. */
	public final boolean isSaveEnabled() {
		return isDirty(getConfig());
	}

	/** Character and word counts of the text. */
	public final int[] getCounts() {
		int chars = 0, words = 0;
		boolean in = false;
		if (text != null) {
			for (int i = 0; i < text.length(); ++i) {
				char ch = text.charAt(i);
				if (Character.isWhitespace(ch)) {
					in = false;
				} else {
					++chars;
					if (!in)
						++words;
					in = true;
				}
			}
		}
		return new int[] { chars, words };
	}

	/** Nothing typed or drawn on the page. */
	public final boolean clearRecentPageIds() {
		return (text == null || text.length() == 0) && layer.isEmpty();
	}

	/** The page has settings of its own that a template would replace. */
	public final boolean resetFlags() {
		return !isDefaultSet();
	}

	/**
	 * Gives the page the look of a configuration (null: its folder's). False when there is none
	 * to apply and the page already has the default look.
	 */
	public final boolean applyTemplate(boolean keepText, NoteConfig config, boolean keepZoom, boolean keepMargin) {
		NoteConfig c = config != null ? config : NoteStorage.storeFor(folder).getConfig(NoteStorage.pathTail(folder));
		if (c == DataManager.NO_CONFIG && !isDirty(c))
			return false;
		template = c == DataManager.NO_CONFIG ? null : c.name;
		bgColor = c.bgColor;
		bgImage = c.image;
		dark = c.themeMode != 0;
		if (c.typefacePath != null)
			fontPath = c.typefacePath;
		if (!keepText)
			plainText = null;
		if (!keepZoom)
			zoom = 100;
		if (!keepMargin)
			leftMargin = 0;
		touched(this);
		return true;
	}

	private static NoteItem current() {
		return AppSettings.currentNote;
	}

	private static void touched(NoteItem n) {
		n.header.dirty = true;
		n.changed = true;
	}

	/**
	 * Sets the category of the open page (kind: 1 uncategorised, 2 to 6 as FiiNote.getCategoryName),
	 * which the index keeps for the financial reports.
	 */
	public static void applyMode(FiiNote editor, int mode) {
		NoteItem n = current();
		if (n == null)
			return;
		n.kind = mode;
		touched(n);
	}

	/** Sets whether the open page is written in the special (handwriting) input; save writes it at once. */
	public static void applyInputMode(com.selrara.fiinote.wxapi.EditorHost host, boolean special, boolean save) {
		NoteItem n = current();
		if (n == null)
			return;
		n.textMode = special ? 1 : 0;
		touched(n);
		if (save && host instanceof Context)
			n.save((Context) host, false, true, false);
	}

	/**
	 * Puts the open page back on its folder's settings; false when the page was not opened again,
	 * so the caller refreshes its own views.
	 */
	public static boolean applyDefaultSettings(FiiNote editor, NoteConfig config, boolean save) {
		NoteItem n = current();
		if (n == null)
			return false;
		n.template = config == null ? null : config.name;
		n.defaultDocType = true;
		n.docType = 0;
		n.zoom = 100;
		n.zoomFixed = false;
		n.lineSpacing = 0;
		n.leftMargin = 0;
		n.fontPath = null;
		n.colors.clear();
		touched(n);
		if (save)
			n.save(editor, false, true, false);
		return false;
	}

	/**
	 * Gives the page the look of an output style: a configuration's colours (when given), a
	 * paper colour (0 keeps it), a style number and flags.
	 */
	public final void applyStyle(NoteConfig config, int color, int style, int flags) {
		if (config != null && config != DataManager.NO_CONFIG) {
			bgColor = config.bgColor;
			bgImage = config.image;
		}
		this.style = style;
		if (color != 0)
			bgColor = color;
		this.flags |= flags;
		forceRedraw = true;
	}

	/** 1 lays the page out landscape, 2 portrait. */
	public final void setScaleMode(int mode) {
		landscape = mode == 1;
		forceRedraw = true;
	}

	public static void setDocType(FiiNote editor, int type) {
		NoteItem n = current();
		if (n == null)
			return;
		n.docType = type == 1 ? 0 : type;
		n.calcCount = n.calcColumns = type == 1 ? Math.max(1, n.calcColumns) : 0;
		n.defaultDocType = false;
		touched(n);
	}

	public static void setGridType(FiiNoteBase editor, int type) {
		NoteItem n = current();
		if (n == null)
			return;
		n.gridType = type;
		touched(n);
	}

	public static void setLineSpacing(FiiNote editor, int index) {
		NoteItem n = current();
		if (n == null)
			return;
		n.lineSpacing = Math.max(0, Math.min(index, AppSettings.brushScales.length - 1));
		touched(n);
	}

	public static void setTextboxLineSpacing(FiiNote editor, int index) {
		NoteItem n = current();
		if (n == null)
			return;
		n.textboxLineSpacing = index;
		touched(n);
	}

	public static void setInverted(FiiNote editor, boolean on) {
		NoteItem n = current();
		if (n == null)
			return;
		n.dark = on;
		touched(n);
	}

	public static void setCanvasMode(FiiNote editor, int mode) {
		NoteItem n = current();
		if (n == null)
			return;
		n.canvasMode = mode;
		touched(n);
	}

	public static void setLineNumbers(FiiNote editor, boolean on) {
		NoteItem n = current();
		if (n == null)
			return;
		n.lineNumbers = on;
		touched(n);
	}

	public static void setZoomFixed(FiiNote editor, boolean fixed) {
		NoteItem n = current();
		if (n == null)
			return;
		n.zoomFixed = fixed;
		touched(n);
	}

	public static void setFont(FiiNote editor, String path) {
		NoteItem n = current();
		if (n == null)
			return;
		n.fontPath = path;
		touched(n);
	}

	/** A colour of its own: the page no longer shows its folder's background (bgStyle 0). */
	public static void setBgColor(FiiNote editor, int color) {
		NoteItem n = current();
		if (n == null)
			return;
		n.bgColor = color;
		if (n.bgStyle == 0)
			n.bgStyle = 1;
		touched(n);
	}

	/** A picture file of its own behind the page, tiled. */
	public static void setBgImage(FiiNote editor, String path) {
		NoteItem n = current();
		if (n == null)
			return;
		n.bgImage = path;
		if (n.bgStyle == 0)
			n.bgStyle = 1;
		touched(n);
	}

	public static void setColor(FiiNote editor, int key, int color) {
		NoteItem n = current();
		if (n == null)
			return;
		n.colors.put(key, color);
		touched(n);
	}

	public static void setLeftMargin(FiiNote editor, int dp) {
		NoteItem n = current();
		if (n == null)
			return;
		n.leftMargin = dp;
		touched(n);
	}

	public static void setRtl(FiiNote editor, boolean on) {
		NoteItem n = current();
		if (n == null)
			return;
		n.rightToLeft = on;
		touched(n);
	}

	public static void setHideTemplate(FiiNote editor, boolean on) {
		NoteItem n = current();
		if (n == null)
			return;
		n.hidden = on;
		touched(n);
	}

	/**
	 * Makes the open page use the named template (null: the folder's); false when the page
	 * was not opened again, so the caller refreshes its own views.
	 */
	public static boolean tryOpen(FiiNote editor, String templateName, boolean apply) {
		NoteItem n = current();
		if (n == null)
			return false;
		if (templateName == null) {
			NoteConfig c = NoteStorage.storeFor(n.folder).getConfig(NoteStorage.pathTail(n.folder));
			templateName = c == DataManager.NO_CONFIG ? null : c.name;
		}
		if (apply) {
			n.template = templateName;
			NoteConfig c = n.getConfig();
			if (c != DataManager.NO_CONFIG) {
				n.bgColor = c.bgColor;
				n.bgImage = c.image;
				n.bgStyle = Math.max(n.bgStyle, 1);
				n.dark = c.themeMode != 0;
			}
			touched(n);
			editor.showSelectedNote();
		}
		return false;
	}
}

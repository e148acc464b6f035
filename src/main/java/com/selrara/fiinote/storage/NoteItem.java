package com.selrara.fiinote.storage;

import android.util.Base64;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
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
import java.util.HashSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One note page: its header (title, marks, password hint), its text with spans and its layer of
 * page elements, kept in <store dir><id>.notz/<id>.note with attachments in attach/.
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

	public String folder;
	public String id;
	public String title;
	public boolean titleVisible = true;
	public String passwordHint;
	public boolean encrypted;
	public long created;
	public long modified;
	public int color;
	public int style;
	public HashSet<String> tags = new HashSet<String>();
	public FiiSpannableStringBuilder text = new FiiSpannableStringBuilder();
	public ItemLayer layer = new ItemLayer();
	public final Header header = new Header();
	public boolean contentChanged;
	public boolean changed;
	public int attachCount;
	/** The password of a locked page once it was opened with it. */
	String password;
	/** The still encrypted body of a locked page that was not opened yet. */
	private String cipherBody;
	private String salt;

	public NoteItem(String folder, String id, String title, String passwordHint) {
		this.folder = folder;
		this.id = id;
		this.title = title;
		this.passwordHint = passwordHint;
		created = modified = System.currentTimeMillis();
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
	 * back with its header only until decrypt is called.
	 */
	public static NoteItem open(String folder, String id, File f, int ab, boolean flippable, boolean headerOnly) {
		if (f == null || !f.exists())
			return null;
		NoteItem item = new NoteItem(folder, id, null, null);
		TextReader r = null;
		try {
			r = new TextReader(new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"), 8192));
			item.readHeader(r);
			if (!headerOnly) {
				if (item.encrypted)
					item.cipherBody = r.readString();
				else
					item.readBody(r, ab, flippable);
			}
			item.countAttachments();
			return item;
		} catch (Exception e) {
			return null;
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static NoteItem load(NoteEntry ne, int ab, boolean flippable, boolean headerOnly) {
		return open(ne.folder, ne.id, new File(filePath(ne.folder, ne.id)), ab, flippable, headerOnly);
	}

	private void readHeader(TextReader r) throws IOException {
		if (r.readShort() > VERSION)
			throw new IOException();
		String f = r.readString();
		if (folder == null)
			folder = f;
		title = r.readString();
		int flags = r.readShort();
		titleVisible = (flags & 1) != 0;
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
	}

	private void writeHeader(TextWriter w) throws IOException {
		w.writeShort(VERSION);
		w.writeString(folder);
		w.writeString(title);
		w.writeShort((titleVisible ? 1 : 0) | (encrypted ? 2 : 0));
		w.writeString(passwordHint);
		w.writeString(salt);
		w.writeLong(created);
		w.writeLong(modified);
		w.writeInt(color);
		w.writeInt(style);
		w.writeShort(tags.size());
		for (String tag : tags)
			w.writeString(tag);
	}

	/** The text with its spans: each span as its class, range, flags and the one value it is made from. */
	private void readBody(TextReader r, int ab, boolean flippable) throws IOException {
		String s = r.readString();
		text = new FiiSpannableStringBuilder(s == null ? "" : s);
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
		layer.read(getDir(), id, r, this, ab, flippable, null, 0, null);
	}

	private void writeBody(TextWriter w) throws IOException {
		w.writeString(text.toString());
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
		layer.write(w, this);
	}

	/**
	 * The value a span is rebuilt from ("" for spans made without one), or null for spans that are
	 * not kept (selection, composing and other editor state).
	 */
	private static String spanArg(Object span) {
		if (!span.getClass().getName().startsWith("com.selrara.") && !span.getClass().getName().startsWith("android.text.style."))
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
		if (span instanceof android.text.style.StyleSpan && span.getClass() == android.text.style.StyleSpan.class)
			return Integer.toString(((android.text.style.StyleSpan) span).getStyle());
		for (Constructor<?> c : span.getClass().getConstructors())
			if (c.getParameterTypes().length == 0)
				return "";
		return null;
	}

	private static Object makeSpan(String cls, String arg) {
		try {
			Class<?> c = Class.forName(cls);
			if (arg.length() == 0)
				return c.getConstructor().newInstance();
			for (Constructor<?> k : c.getConstructors()) {
				Class<?>[] p = k.getParameterTypes();
				if (p.length != 1)
					continue;
				if (p[0] == int.class)
					return k.newInstance(Integer.parseInt(arg));
				if (p[0] == float.class)
					return k.newInstance(Float.parseFloat(arg));
				if (p[0] == android.text.Layout.Alignment.class)
					return k.newInstance(android.text.Layout.Alignment.valueOf(arg));
			}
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

	/**
	 * Writes the page file (through a temporary file) when something changed or force is set,
	 * and with updateIndex also its index entry. withTime stamps the modified time.
	 */
	public final boolean save(android.content.Context c, boolean withTime, boolean updateIndex, boolean force) {
		if (!changed && !contentChanged && !header.dirty && !force)
			return true;
		if (withTime)
			modified = System.currentTimeMillis();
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
		changed = contentChanged = header.dirty = false;
		if (updateIndex && id != null) {
			BookHandle store = NoteStorage.storeFor(folder);
			if (store != null) {
				synchronized (NoteStorage.lock) {
					NoteEntry ne = store.find(id);
					if (ne == null)
						ne = new NoteEntry(this, true);
					else
						ne.update(this, true);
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

	public final String getTitle() {
		return title;
	}
}

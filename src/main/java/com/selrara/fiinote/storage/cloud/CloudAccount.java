/*
 * Holds the signed-in cloud account, its plan limits, version counters and per-note sync records,
 * and persists them as one binary file under the sync path. init loads the single instance, reset
 * drops it and signOut replaces it with an empty one. update and save run under lock, so a
 * sign-in's field changes and the file write are serialized. write and read walk the fields in the
 * same fixed order after a version byte. Strings are a length plus UTF-8 bytes, with -1 for null.
 */
package com.selrara.fiinote.storage.cloud;

import android.content.Context;

import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.sync.AccountResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in cloud account and its sync state, kept in .fiinote_sync/account.dat. Take lock before
 * NoteStorage.lock. An instance exists once NoteStorage is open, signed in or not (userId null).
 */
public final class CloudAccount {
	/**
	 * read accepts only a file whose first byte equals this. Any change to the field order of
	 * write and read must move together with it, or older files fail to load and init reports
	 * false.
	 */
	private static final int FILE_VERSION = 1;
	private static CloudAccount instance;

	public final Object lock = new Object();
	// held while a sync pass touches the open page
	public final Object syncLock = new Object();

	public String userId;
	public String email;
	public String token;
	public String session;
	public String signature;
	public long loginTime;
	public int level;
	public boolean verified;
	public boolean vip;
	public boolean locked;
	public int plan;
	public String pendingOrder;
	public String privateServer;
	public boolean directUpload;
	public int usedBytes;
	public int storageLimit;
	public int expireTime;
	public int deviceLimit;
	public int subscriptionType, subscriptionStart, subscriptionEnd, subscriptionStatus;
	public long accountVersion, noteVersion, fileVersion, settingsVersion;
	public long lastVersion;
	public long notesTime, archiveTime, foldersTime, lastSyncTime;
	public boolean dirty;
	// note id -> what was sent of it; calendar sheet -> its modified time sent
	public final HashMap<String, SyncEntry> entries = new HashMap<String, SyncEntry>();
	public final HashMap<String, SyncEntry> files = new HashMap<String, SyncEntry>();
	/**
	 * Set only by init when the file exists but can't be read; the empty account that replaces it
	 * makes hasAccountError true.
	 */
	private boolean loadFailed;

	public static CloudAccount getInstance() {
		return instance;
	}

	private static File file() {
		return new File(StoragePaths.getSyncPath() + "account.dat");
	}

	/** Loads the account; false only when its file is there but unreadable. */
	public static synchronized boolean init(Context context) {
		// A second call keeps the loaded instance and reports success, even when the first load
		// failed.
		if (instance != null)
			return true;
		// read fills this object field by field, so a failed read leaves it half-filled; it is
		// then dropped for a fresh one.
		CloudAccount a = new CloudAccount();
		File f = file();
		if (f.exists()) {
			try {
				a.read(f);
			} catch (IOException e) {
				a = new CloudAccount();
				a.loadFailed = true;
				instance = a;
				return false;
			}
		}
		instance = a;
		return true;
	}

	/** On a full close the account is dropped from memory (its file stays); otherwise it is kept. */
	public static synchronized void reset(boolean full) {
		// Without full nothing changes, so the same instance and its records survive.
		if (full)
			instance = null;
	}

	/** Forgets the signed-in account and its sync state. */
	public static synchronized void signOut() {
		// The new instance is only in memory; nothing is written until update or save runs.
		file().delete();
		instance = new CloudAccount();
	}

	/** Takes the server's answer to a sign-in or registration. */
	public void update(AccountResponse r, String login) {
		synchronized (lock) {
			// Records and lastVersion are dropped only when a different login replaces a stored,
			// non-null email, so the next sync starts from nothing. A first sign-in (email null)
			// keeps them.
			if (login != null && !login.equals(email) && email != null) {
				entries.clear();
				files.clear();
				lastVersion = 0;
			}
			// When the server omits the id or email, the login string stands in for it.
			userId = r.accountId != null ? r.accountId : login;
			email = r.email != null ? r.email : login;
			token = r.accountId;
			signature = r.signature;
			session = r.signature;
			level = r.level;
			verified = r.verified;
			vip = r.premium;
			locked = r.locked;
			usedBytes = r.storageUsed;
			storageLimit = r.storageLimit;
			// The cast keeps the low 32 bits; getPaidLevel and remaining treat the value as
			// seconds.
			expireTime = (int) r.expireTime;
			deviceLimit = r.deviceLimit;
			accountVersion = r.syncVersion;
			// isExpired measures the session's age from this time.
			loginTime = System.currentTimeMillis();
			// Passing false writes the file without marking the notes for sync.
			save(false);
		}
	}

	public String getSession() {
		return session;
	}

	public String getSignature() {
		return signature;
	}

	public String getToken() {
		return token;
	}

	/** Signed in longer ago than maxAge ms: sign in again before syncing. */
	public boolean isExpired(long maxAge) {
		if (token == null)
			return true;
		long age = System.currentTimeMillis() - loginTime;
		// A negative age (clock set back before the login) counts as expired. Example: with maxAge
		// 86400000, a login 25 hours ago gives 90000000 > maxAge, so it is expired.
		return age < 0 || age > maxAge;
	}

	/** The stored account could not be read, or a signed-in one has lost its token or expired. */
	public boolean hasAccountError(long maxAge) {
		// An account that is signed out (userId null) and loaded without error never reports an
		// error.
		return loadFailed || (userId != null && (token == null || isExpired(maxAge)));
	}

	public int accountCount() {
		return userId != null && token != null ? 1 : 0;
	}

	/** Paid level while the plan has not run out; 0 otherwise. */
	public int getPaidLevel() {
		if (!vip)
			return 0;
		// 0 means no end time. Otherwise seconds are scaled to ms, so an expireTime of 1000 is
		// compared against 1000000 ms.
		if (expireTime != 0 && expireTime * 1000L < System.currentTimeMillis())
			return 0;
		// A paid account with level 0 still counts as level 1.
		return level > 0 ? level : 1;
	}

	// 0 free, 1 premium, 2 private server
	public int getQuotaType() {
		// A private server outranks the paid flag.
		return privateServer != null ? 2 : vip ? 1 : 0;
	}

	/** Seconds of paid time left. */
	public long remaining() {
		// Example: expireTime 5000 at clock 4000 s leaves 1000; a past time or an unpaid account
		// gives 0.
		long left = expireTime - System.currentTimeMillis() / 1000L;
		return vip && left > 0 ? left : 0;
	}

	public boolean hasSpaceFor(int kb) {
		// A limit of 0 or less means no limit. Example: limit 1000, usedBytes 512000 gives 1000 -
		// 500 = 500 left, so 400 fits and 600 does not.
		return storageLimit <= 0 || storageLimit - usedBytes / 1024 >= kb;
	}

	public void setChanged(boolean changed) {
		dirty = changed;
	}

	/** Writes the account file; changed marks the notes for the next sync. */
	public void save(boolean changed) {
		synchronized (lock) {
			// Saving can set dirty but never clears it; only setChanged does that.
			if (changed)
				dirty = true;
			File f = file();
			f.getParentFile().mkdirs();
			// The data goes to a .tmp file first, so a failed write leaves the previous file
			// whole.
			File tmp = new File(f.getPath() + ".tmp");
			try {
				DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp));
				try {
					write(out);
				} finally {
					out.close();
				}
				// When rename fails because the target exists, the old file is deleted and the
				// rename is tried once more.
				if (!tmp.renameTo(f)) {
					f.delete();
					tmp.renameTo(f);
				}
			} catch (IOException e) {
				// Errors are swallowed here: the old file stays and the caller isn't told.
				tmp.delete();
			}
		}
	}

	/**
	 * The order must match read field for field, since the format has no names or tags.
	 */
	private void write(DataOutputStream out) throws IOException {
		out.writeByte(FILE_VERSION);
		writeStr(out, userId);
		writeStr(out, email);
		writeStr(out, token);
		writeStr(out, session);
		writeStr(out, signature);
		writeStr(out, pendingOrder);
		writeStr(out, privateServer);
		out.writeLong(loginTime);
		out.writeInt(level);
		out.writeBoolean(verified);
		out.writeBoolean(vip);
		out.writeBoolean(locked);
		out.writeBoolean(directUpload);
		out.writeBoolean(dirty);
		out.writeInt(plan);
		out.writeInt(usedBytes);
		out.writeInt(storageLimit);
		out.writeInt(expireTime);
		out.writeInt(deviceLimit);
		out.writeInt(subscriptionType);
		out.writeInt(subscriptionStart);
		out.writeInt(subscriptionEnd);
		out.writeInt(subscriptionStatus);
		out.writeLong(accountVersion);
		out.writeLong(noteVersion);
		out.writeLong(fileVersion);
		out.writeLong(settingsVersion);
		out.writeLong(lastVersion);
		out.writeLong(notesTime);
		out.writeLong(archiveTime);
		out.writeLong(foldersTime);
		out.writeLong(lastSyncTime);
		writeMap(out, entries);
		writeMap(out, files);
	}

	private void read(File f) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		try {
			if (in.readByte() != FILE_VERSION)
				throw new IOException("account file version");
			userId = readStr(in);
			email = readStr(in);
			token = readStr(in);
			session = readStr(in);
			signature = readStr(in);
			pendingOrder = readStr(in);
			privateServer = readStr(in);
			loginTime = in.readLong();
			level = in.readInt();
			verified = in.readBoolean();
			vip = in.readBoolean();
			locked = in.readBoolean();
			directUpload = in.readBoolean();
			dirty = in.readBoolean();
			plan = in.readInt();
			usedBytes = in.readInt();
			storageLimit = in.readInt();
			expireTime = in.readInt();
			deviceLimit = in.readInt();
			subscriptionType = in.readInt();
			subscriptionStart = in.readInt();
			subscriptionEnd = in.readInt();
			subscriptionStatus = in.readInt();
			accountVersion = in.readLong();
			noteVersion = in.readLong();
			fileVersion = in.readLong();
			settingsVersion = in.readLong();
			lastVersion = in.readLong();
			notesTime = in.readLong();
			archiveTime = in.readLong();
			foldersTime = in.readLong();
			lastSyncTime = in.readLong();
			// readMap clears each map before filling it.
			readMap(in, entries);
			readMap(in, files);
		} finally {
			in.close();
		}
	}

	/**
	 * Each key is followed by the entry version, a record count, and for each record its time, two
	 * versions and its tags.
	 */
	private static void writeMap(DataOutputStream out, Map<String, SyncEntry> map) throws IOException {
		out.writeInt(map.size());
		for (Map.Entry<String, SyncEntry> e : map.entrySet()) {
			writeStr(out, e.getKey());
			SyncEntry se = e.getValue();
			out.writeLong(se.version);
			out.writeInt(se.records.size());
			for (SyncRecord r : se.records) {
				out.writeLong(r.modified);
				out.writeInt(r.contentVersion);
				out.writeInt(r.paintVersion);
				out.writeInt(r.tags.length);
				for (String t : r.tags)
					writeStr(out, t);
			}
		}
	}

	private static void readMap(DataInputStream in, Map<String, SyncEntry> map) throws IOException {
		map.clear();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			String key = readStr(in);
			SyncEntry se = new SyncEntry(in.readLong());
			int rc = in.readInt();
			for (int k = 0; k < rc; k++) {
				SyncRecord r = new SyncRecord();
				r.modified = in.readLong();
				r.contentVersion = in.readInt();
				r.paintVersion = in.readInt();
				r.tags = new String[in.readInt()];
				for (int t = 0; t < r.tags.length; t++)
					r.tags[t] = readStr(in);
				// Records are appended in file order, so last() still returns the newest one
				// saved.
				se.addRecord(r);
			}
			map.put(key, se);
		}
	}

	/**
	 * -1 marks null, so null and an empty string (length 0) stay distinct.
	 */
	private static void writeStr(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes("UTF-8");
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readStr(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0)
			return null;
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, "UTF-8");
	}
}

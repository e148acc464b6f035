package com.selrara.fiinote.storage;

import android.content.Context;
import android.util.Log;

import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * A store kept in one file: read whole under lock, written whole through a temp file that then
 * replaces the old one, so a failed write never leaves half a file.
 */
public abstract class BaseStore {
	public final Object lock = new Object();

	protected abstract void load(Context context, byte[] data) throws Exception;

	protected abstract byte[] serialize();

	protected abstract void reset(Context context);

	/**
	 * A missing file gives an empty store; false when the file can't be read or parsed, and the
	 * store is then empty too.
	 */
	public final boolean loadFile(Context context, File file) {
		synchronized (lock) {
			if (!file.exists()) {
				reset(context);
				return true;
			}
			try {
				load(context, ViewUtils.readFile(new FileInputStream(file), null));
				return true;
			} catch (Exception e) {
				Log.e("FreeNote", "load " + file, e);
				reset(context);
				return false;
			}
		}
	}

	/**
	 * Writes serialize() to dir/.name.tmp and renames it over path.
	 */
	public final boolean saveFile(String dir, String path, String name) {
		synchronized (lock) {
			byte[] data = serialize();
			if (data == null) return false;
			File d = new File(dir);
			if (!ViewUtils.prepareDir(d)) return false;
			File tmp = new File(d, "." + name + ".tmp");
			try {
				FileOutputStream os = new FileOutputStream(tmp);
				try {
					os.write(data);
					os.getFD().sync();
				} finally {
					os.close();
				}
				File target = new File(path);
				if (!tmp.renameTo(target)) {
					target.delete();
					if (!tmp.renameTo(target)) return false;
				}
				return true;
			} catch (Exception e) {
				Log.e("FreeNote", "save " + path, e);
				tmp.delete();
				return false;
			}
		}
	}
}

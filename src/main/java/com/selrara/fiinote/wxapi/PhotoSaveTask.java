/*
 * Copies a photo into the current note's attachment folder under a new id-based .jpg name, then
 * attaches it. doInBackground runs savePhoto, which first copies a temp file from external storage
 * and decodes it to check that it is a usable image. If that fails, it imports from the intent
 * instead. onPostExecute attaches the file only when the save reported success. photoFile is set
 * during the background step and read afterwards.
 */
package com.selrara.fiinote.wxapi;

import android.content.Intent;
import android.os.Environment;

import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.editor.render.BitmapSaver;
import com.selrara.fiinote.editor.render.ImageData;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

final class PhotoSaveTask implements BackgroundTask {
	final FiiNoteIME ime;
	final boolean useTempFile;
	File photoFile;
	final Intent intent;


	PhotoSaveTask(FiiNoteIME ime, Intent intent) {
		this.ime=ime;
		this.useTempFile=true;
		this.intent=intent;
	}

	/**
	 * Requires AppSettings.currentNote to be non-null. Returns false only when both the temp file
	 * and the intent import fail.
	 */
	private Boolean savePhoto() {
		ImageData b=null;

		File d=new File(AppSettings.currentNote.getAttachDir());
		// Creates the attachment folder if needed, so the copy or import has a destination.
		d.mkdirs();
		String name=NoteEntry.newId()+".jpg";
		photoFile=new File(d,name);

		// Holds the store's lock for the whole copy, decode and import sequence, so it runs in
		// series with any other code that locks the same store.
		synchronized (BitmapSaver.documentStore) {
			if (useTempFile) {
				File f=new File(Environment.getExternalStorageDirectory(),"fiinote_temp.jpg");
				if (f.exists()) {
					if (photoFile.exists())
						photoFile.delete();
					ViewUtils.copyFiles(f, photoFile, true, null);
					b=BitmapSaver.documentStore.decodeImage(photoFile, Math.max(ime.fontLevel,ime.viewHeight), AppSettings.getMaxBitmapWidth(), null);
					// A copy that fails to decode is deleted, so the intent import writes to a
					// fresh path.
					if (b==null)
						photoFile.delete();
				}
			}
			if (b==null)
				if (BitmapSaver.documentStore.importImage(ime, intent, photoFile.getAbsolutePath(), photoFile.getName())==null)
					return false;
		}

		return true;
	}

	@Override
	public Object doInBackground() {
		return savePhoto();
	}

	@Override
	public void onPostExecute(Object result) {
		// A null result is treated as failure, the same as false.
		boolean success=result!=null&&(boolean) result;

		if (success)
			ime.attachmentPicker.attach(photoFile, -1, ViewUtils.toUri(photoFile.getAbsolutePath()), 50, null, false, false);
	}

}

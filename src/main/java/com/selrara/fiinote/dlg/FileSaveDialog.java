/*
 * Wraps an InputDialog that is given a SaveClickListener holding this wrapper and all save
 * arguments; show() just shows that dialog. The shorter constructors fill in defaults: delOk
 * false, overwrite true, and, in the form without code, code R.string.exported_to_.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.os.Parcelable;

import com.selrara.fiinote.R;

import java.io.File;
import java.util.ArrayList;

public final class FileSaveDialog
{
	private final InputDialog	dialog;

	public FileSaveDialog(Activity activity, int code, File path, String ext, String name, ArrayList<Parcelable> texts)
	{
		this(activity, code, path, ext, name, texts, false, true);
	}

	public FileSaveDialog(Activity activity, int code, File path, String ext, String name, ArrayList<Parcelable> texts, boolean delOk, boolean overwrite)
	{
		// overwrite only picks the button label: Save when true, OK otherwise.
		dialog = new InputDialog(activity, activity.getString(R.string.name), 0, 1, activity.getString(R.string.share_to), overwrite ? activity.getString(R.string.save) : activity.getString(android.R.string.ok), new SaveClickListener(this, activity, code, path, ext, name, texts, delOk));
	}

	public FileSaveDialog(Activity activity, File path, String ext, String name, ArrayList<Parcelable> texts)
	{
		this(activity, R.string.exported_to_, path, ext, name, texts, false, true);
	}

	public final void show()
	{
		dialog.show();
	}
}

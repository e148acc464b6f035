package com.selrara.fiinote.storage;

import android.content.Context;

/**
 * The page look of a template or a folder: paper colour and image, text colours and layout. A
 * template lives in <template path><name>/ with <name>.tpl beside it.
 */
public class NoteConfig {
	public String id;
	public String name;
	public String title;
	public long version;
	public int color;
	public int kind;
	public String image;
	public int opacity = 255;
	public int themeMode;
	public int bgColor = 0xffffffff, bgAltColor = 0xfff4f4f4, textColor = 0xff000000;
	public int layout;
	public String typefacePath;
	public boolean builtIn;
	/** the template name is shown when a page made from it opens */
	public boolean showHint;

	public NoteConfig(String name) {
		this.id = name;
		this.name = name;
	}

	public final String getTitle(Context c) {
		return title != null ? title : (name != null ? name : c.getString(com.selrara.fiinote.R.string._default));
	}

	public final String getDir() {
		return StoragePaths.getTemplatePath() + name + "/";
	}
}

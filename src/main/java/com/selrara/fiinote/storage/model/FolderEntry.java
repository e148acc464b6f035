package com.selrara.fiinote.storage.model;

import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A folder or tag of a store: its name (the part after the store prefix, "##work", "##grp/sub" or a
 * plain tag) and how the lists show it.
 */
public class FolderEntry {
	public final String name;
	public int color;
	public String icon;
	public int position = -1;
	public boolean collapsed;
	/** name of the template new pages of the folder start from, or null */
	public String template;

	public FolderEntry(String name, int color) {
		this.name = name;
		this.color = color;
	}

	/** Plain names are tags, "##" names are folders. */
	public final boolean isTag() {
		return NoteStorage.isFolderName(name);
	}

	public final void write(OutputStream os, byte[] buf) throws IOException {
		ViewUtils.writeString(os, name, buf);
		ViewUtils.writeInt(os, color, buf);
		ViewUtils.writeString(os, icon, buf);
		ViewUtils.writeInt(os, position, buf);
		ViewUtils.writeInt(os, collapsed ? 1 : 0, buf);
		ViewUtils.writeString(os, template, buf);
	}

	public static FolderEntry read(InputStream is, byte[] buf) throws IOException {
		FolderEntry fe = new FolderEntry(ViewUtils.readString(is, buf), 0);
		fe.color = ViewUtils.readInt(is, buf);
		fe.icon = ViewUtils.readString(is, buf);
		fe.position = ViewUtils.readInt(is, buf);
		fe.collapsed = ViewUtils.readInt(is, buf) != 0;
		fe.template = ViewUtils.readString(is, buf);
		return fe;
	}
}

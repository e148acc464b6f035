/*
 * Each row pairs a label with the target path at the same index, and getItem returns the target.
 * getView reuses a recycled TextView and sets typeface, colour and padding every time, since a
 * recycled row may still carry the look of another kind of row.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

/**
 * The rows of a "move to"/"copy to" list: store roots in their store colour and bold, folders of a
 * group indented under it, and the new-folder (or new-notebook) rows in italics.
 */
public class FolderListAdapter extends BaseAdapter {
	final Context context;
	final String[] labels;
	final String[] targets;
	final boolean newBook;
	ColorStateList defaultColors;

	public FolderListAdapter(Context context, String[] labels, String[] targets, boolean newBook) {
		this.context = context;
		this.labels = labels;
		this.targets = targets;
		this.newBook = newBook;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return targets[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
		// The theme's colours are taken once from the first freshly inflated row, before any
		// restyling, so plain rows can go back to them.
		if (convertView == null && defaultColors == null)
			defaultColors = view.getTextColors();
		String target = targets[position];
		String tail = NoteStorage.pathTail(target);
		view.setText(labels[position]);
		int indent = (int) (16 * AppSettings.density);
		// A store root row is a target equal to its own store root that isSpecialFolder also
		// accepts.
		if (NoteStorage.isSpecialFolder(NoteStorage.storeRoot(target)) && target.equals(NoteStorage.storeRoot(target))) {
			view.setTypeface(null, Typeface.BOLD);
			view.setTextColor(NoteStorage.folderColor(NoteStorage.storeRoot(target)));
			view.setPadding(indent, 0, indent, 0);
		} else {
			boolean create = tail.startsWith(NoteStorage.FOLDER_NEW_PREFIX);
			// A new-folder row is italic when newBook is set, or else when its tail is exactly
			// four characters long.
			view.setTypeface(null, create && (newBook || tail.length() == 4) ? Typeface.ITALIC : Typeface.NORMAL);
			view.setTextColor(defaultColors);
			// Three indents when plainFolder gives a value for the tail, two otherwise: with
			// density 2 that is 96 or 64 px of left padding.
			view.setPadding(NoteStorage.plainFolder(tail) != null ? indent * 3 : indent * 2, 0, indent, 0);
		}
		return view;
	}
}

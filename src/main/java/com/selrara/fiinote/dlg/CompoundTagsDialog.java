/*
 * show gathers the store's tag folders, refuses with a toast when fewer than two exist, and opens
 * a multi-choice dialog over them. The checked array is shared: the dialog starts from it,
 * CheckListener updates it, and OpenListener reads it through key. The built key is put after the
 * store's prefix and handed to the category browser to open.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.model.FolderEntry;

import java.util.ArrayList;

/**
 * Picks several tags of the store and opens the pages that carry all of them: the compound key is
 * "$$tag1;tag2".
 */
public final class CompoundTagsDialog {
	final Activity activity;
	final CategoryBrowser category;
	final BookHandle bookInfo;
	final ArrayList<String> tags = new ArrayList<>();
	/**
	 * One flag per entry of tags, in the same order; it is created in show, so key and both
	 * listeners need show to have run.
	 */
	boolean[] checked;

	public CompoundTagsDialog(Activity activity, CategoryBrowser category, BookHandle bookInfo) {
		this.activity = activity;
		this.category = category;
		this.bookInfo = bookInfo;
	}

	public final void show() {
		for (FolderEntry f : bookInfo.getBooks()) {
			if (f.isTag())
				tags.add(f.name);
		}
		if (tags.size() < 2) {
			Toast.makeText(activity, R.string.prompt_no_tags, Toast.LENGTH_LONG).show();
			return;
		}
		checked = new boolean[tags.size()];
		new AlertDialog.Builder(activity).setTitle(R.string.compound_tags)
				.setMultiChoiceItems(tags.toArray(new CharSequence[0]), checked, new CheckListener(this))
				.setPositiveButton(android.R.string.ok, new OpenListener(this))
				.setNegativeButton(android.R.string.cancel, null).setCancelable(true).show();
	}

	/**
	 * The key of the tags checked, or null with fewer than two.
	 */
	final String key() {
		StringBuilder sb = new StringBuilder("$$");
		int n = 0;
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				// A separator goes before each tag but the first: checking a and c of a, b, c
				// gives "$$a;c".
				if (n++ > 0)
					sb.append(';');
				sb.append(tags.get(i));
			}
		}
		return n < 2 ? null : sb.toString();
	}

	static final class CheckListener implements DialogInterface.OnMultiChoiceClickListener {
		final CompoundTagsDialog owner;

		CheckListener(CompoundTagsDialog owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			owner.checked[which] = isChecked;
		}
	}

	static final class OpenListener implements DialogInterface.OnClickListener {
		final CompoundTagsDialog owner;

		OpenListener(CompoundTagsDialog owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String key = owner.key();
			if (key == null) {
				// The positive button has already closed the dialog, so picking again means
				// opening it anew.
				Toast.makeText(owner.activity, R.string.prompt_no_tags, Toast.LENGTH_LONG).show();
				return;
			}
			owner.category.select(owner.bookInfo.prefix() + key, true, true, 600);
		}
	}
}

/*
 * Handles NewBookDialog's title button by switching to a CompoundTagsDialog. It hides the keyboard
 * for the name field, cancels the new-book dialog, and shows the tags dialog with the same
 * activity, category browser and book handle.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.widgets.ViewUtils;

final class MoveToTagsClickListener implements View.OnClickListener {
	final Activity activity;
	final CategoryBrowser category;
	final BookHandle bookInfo;
	final TextView text_001;
	final NewBookDialog owner;

	MoveToTagsClickListener(NewBookDialog owner, TextView text_001, Activity activity, CategoryBrowser category, BookHandle bookInfo) {
		this.owner=owner;
		this.text_001=text_001;
		this.activity=activity;
		this.category=category;
		this.bookInfo=bookInfo;
	}
	
	@Override
	public final void onClick(View v) {
		ViewUtils.hideKeyboard(text_001);
		owner.dialog.cancel();
		new CompoundTagsDialog(activity, category, bookInfo).show();
	}
}

/*
 * Positive-button handler of NewBookDialog that turns the dialog's inputs into a new book. It
 * reads the name, the optional parent folder and the chosen template, derives the color, builds a
 * "##"-prefixed folder path and asks the BookHandle to create it. On success it records the folder
 * with ActivityHelper and selects it in the CategoryBrowser. If the lock toggle is selected and no
 * lock exists yet, it then starts the lock screen or sets pauseTimestamp.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.widgets.ViewUtils;

final class CreateBookClickListener implements DialogInterface.OnClickListener {
	final TextView text_001;
	final AutoCompleteTextView ataad;
	final NoteConfig[] templates;
	final Spinner templateSpinner;
	final int defaultColor;
	final BookHandle bookInfo;
	final Activity activity;
	final CategoryBrowser category;
	final NewBookDialog owner;
	final View lock;
	
	CreateBookClickListener(NewBookDialog owner, TextView text_001, AutoCompleteTextView ataad, NoteConfig[] tmp, Spinner templateSpinner, int defaultColor, BookHandle bookInfo, Activity activity, CategoryBrowser category, View lock) {
		this.owner=owner;
		this.text_001=text_001;
		this.ataad=ataad;
		this.templates=tmp;
		this.templateSpinner=templateSpinner;
		this.defaultColor=defaultColor;
		this.bookInfo=bookInfo;
		this.activity=activity;
		this.category=category;
		this.lock=lock;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
    	ViewUtils.hideKeyboard(text_001);
		String s=text_001.getText().toString().trim();
		String folder=ViewUtils.normalizeName(ataad.getText().toString().trim());
		// An empty folder field becomes null, which later selects the path form without a parent
		// folder.
		if (folder.length()==0) folder=null;
		// templates is indexed by spinner position, so the array and the spinner items must stay
		// in the same order.
		NoteConfig v=templates[templateSpinner.getSelectedItemPosition()];
		// A template with no image and a color other than -526345 gives its own color at full
		// alpha; any other template uses defaultColor.
		int color=v.image==null&&v.color!=-526345?
				ViewUtils.withAlpha(255, v.color):defaultColor;
		// An empty name falls back to a unique name from the BookHandle for the chosen folder. A
		// typed name is normalized instead.
		if (s.length()==0) s=bookInfo.uniqueFolderName(activity, folder);
		else s=ViewUtils.normalizeName(s);
		
		// The do/while(false) runs exactly once; the return leaves before any book is created when
		// the name is reserved.
		do {
			if (NoteStorage.isBookDBFolder(activity, s)) {
				Toast.makeText(activity, R.string.prompt_reserved_name, Toast.LENGTH_LONG)
				.show();
				return;
			}
			// Example: name "Work" with folder "Jobs" gives "##Jobs/Work"; with no folder it gives
			// "##Work".
			if (folder==null) folder="##"+s;
			else folder="##"+folder+"/"+s;
			if (bookInfo.createBook(activity,folder,color,v.id)) {
				ActivityHelper.instance.update(bookInfo.prefix(), folder);
				category.select(bookInfo.prefix() + folder, true, true, 600);
				if (lock.isSelected() && ActivityHelper.instance.getLock(bookInfo.prefix(), folder) == null) {
					if (activity instanceof BrowserActivity) {
						((BrowserActivity)activity).lockScreen.start(bookInfo.prefix(), folder);
					} else {
						BrowserActivity.pauseTimestamp=System.currentTimeMillis();
					}
				}
			}
		} while (false);
	}
}

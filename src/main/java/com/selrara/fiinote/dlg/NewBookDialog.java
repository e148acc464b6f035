/*
 * Builds the non-cancelable new-book dialog. It holds a name field hinted with a unique default
 * name, a lock toggle, an auto-complete folder field drawn after a root-prefix label, a template
 * spinner, and a title button that switches to the compound tags dialog. The views go to
 * CreateBookClickListener, which reads them only when OK is pressed, so the dialog itself keeps
 * just the AlertDialog. Construct it, then call show.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.widgets.ViewUtils;

public final class NewBookDialog {
	final AlertDialog dialog;
	
	public NewBookDialog(Activity activity, CategoryBrowser category, BookHandle bookInfo, int defaultColor) {
        View contentView;
        Spinner t;
        TextView text_001;
        AutoCompleteTextView ataad;
        // Default name for no parent folder. When the field is left empty, CreateBookClickListener
        // computes a new one for the chosen folder.
        String defTitle=bookInfo.uniqueFolderName(activity, null);
        contentView=ViewInflater.inflate(activity,R.layout.dlg_newbook);
        text_001=(TextView)contentView.findViewById(R.id.name);
        text_001.setHint(defTitle);
        
        View lock=contentView.findViewById(R.id.set_locked);
        View lock_txt=contentView.findViewById(R.id.set_locked_txt);
        LockToggleClickListener lockToggleClickListener=new LockToggleClickListener(this, lock);
        lock.setOnClickListener(lockToggleClickListener);
        lock_txt.setOnClickListener(lockToggleClickListener);
        // When ActivityHelper holds a lock for "##all", the toggle is forced on and both views are
        // disabled, so it cannot be switched off.
        if (ActivityHelper.instance.getLock(bookInfo.prefix(), "##all") != null) {
        	lock.setSelected(true);
        	ViewUtils.setEnabled(lock, false);
        	ViewUtils.setEnabled(lock_txt, false);
        }
        
        TextView folder_prefix=(TextView)contentView.findViewById(R.id.folder1);
        ataad=(AutoCompleteTextView)contentView.findViewById(R.id.folder2);
        String[] folders = bookInfo.getFolders();
        // Suggestions are attached only when the book has folders; a threshold of 1 shows them
        // from the first typed character.
        if (folders != null && folders.length > 0) {
        	ataad.setAdapter(new SelectableArrayAdapter<String>(activity, R.layout.auto_list_item, folders));
        	ataad.setThreshold(1);
        }
        String prefix=NoteStorage.displayName(activity, bookInfo.prefix())+"/";
        folder_prefix.setText(prefix);
        float density = AppSettings.density;
        float pad=10.0f*density;
        // The left padding places typed text after the prefix label: the label's width plus 10
        // density-scaled pixels. Example: at density 2 with a 60-pixel label, padLen is 80.
        int padLen = (int)(pad + folder_prefix.getPaint().measureText(prefix));
        ataad.setPadding(padLen, 0, 0, 0);
        ataad.setText(null);
    	text_001.requestFocus();
        
    	// The spinner preselects the template that is the same object as the "##unfiled" config.
    	// References are compared, not equals, and with no match the first template stays
    	// selected.
    	NoteConfig ext=bookInfo.getConfig("##unfiled");
        int selectedIndex=0;
        // tmp is passed to CreateBookClickListener, which indexes it by spinner position, so its
        // order must match mnMenu.
        NoteConfig[] tmp=DataManager.getInstance().getTemplates();
        CharSequence[] mnMenu=new CharSequence[tmp.length];
        for (int i=0;i<mnMenu.length;i++) {
        	if (ext==tmp[i]) selectedIndex=i;
        	mnMenu[i]=tmp[i].getTitle(activity);
        }
        
        SelectableArrayAdapter<CharSequence> adp=new SelectableArrayAdapter<CharSequence>(activity, R.layout.spinner_list_item, android.R.id.text1, mnMenu);
		t=(Spinner)contentView.findViewById(R.id.template);
        t.setAdapter(adp);
        t.setSelection(selectedIndex);
        
        View titleView=ViewInflater.inflate(activity,R.layout.dlg_move_to_title);
        ((TextView)titleView.findViewById(R.id.title)).setText(R.string.new_book);
        Button right_btn = (Button)titleView.findViewById(R.id.right_btn);
        right_btn.setText(R.string.compound_tags);
        right_btn.setOnClickListener(new MoveToTagsClickListener(this, text_001, activity,category, bookInfo));
        
        dialog=new AlertDialog.Builder(activity)
        .setCustomTitle(titleView)
        .setView(contentView)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok,
  			 new CreateBookClickListener(this, text_001, ataad, tmp, t, defaultColor, bookInfo, activity, category, lock)
  		)
        .setNegativeButton(android.R.string.cancel,new ClearNameClickListener(this, text_001))
        .create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	public final void show() {
		dialog.show();
	}
}

/*
 * Initializes storage behind an empty content view, then either reports that storage could not be
 * prepared or opens dialog 2 through DialogHost.
 */
package com.selrara.fiinote.editor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.DialogHost;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;

public class LoginActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// It must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		StoragePaths.initPaths(this);
		{
			View content = new View(this);
			this.setContentView(content);
			int initResult = NoteStorage.init(this, false);
			// Any non-zero result from NoteStorage.init counts as failure and shows the storage
			// message.
			if (initResult != 0)
				DialogHelper.showMessageDialog(this, getString(R.string.prompt_sd_fail), getString(R.string.run_app_once));
			else
				DialogHost.show(this, 2);
		}
	}
}

package com.selrara.fiinote.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * "Send to PC" share target: collects the shared files or text, then PcSendDialog sends them to
 * the PC program on the local network.
 */
public class Send2PC extends Activity {
	File[] files = new File[0];
	String text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		ArrayList<Uri> items = null;
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
			items = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		ProgressDialog<Object> pd = new ProgressDialog<Object>(this, R.string.prompt_processing, -1,
				new IntentContentTask(this, intent.getAction(), intent, items));
		pd.show();
	}

	/**
	 * The file behind a shared Uri: a file Uri is used in place, content is copied to the temp
	 * folder. Null when there is nothing to read.
	 */
	final File getFileByUri(Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme())) {
			File f = new File(uri.getPath());
			return f.isFile() ? f : null;
		}
		String name = ViewUtils.queryFileName(this, uri);
		String path = ViewUtils.copyToFile(this, uri, name == null ? "shared" : name);
		return path == null ? null : new File(path);
	}
}

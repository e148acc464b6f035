package com.selrara.fiinote.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;

/**
 * Asks whether to delete the page a widget shows (its cross button); the delete button runs
 * DelPageClickListener.
 */
public class DelPage extends Activity {
	String pageId;
	int widgetId;
	WidgetConfigure.Config config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.load(this);
		pageId = getIntent().getStringExtra("PAGE");
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (pageId == null || NoteStorage.init(this, false) > 0) {
			finish();
			return;
		}
		config = WidgetConfigure.loadConfig(this, widgetId);
		setContentView(R.layout.widget_del_page);
		NoteEntry e = NoteStorage.findPage(pageId, null);
		((TextView) findViewById(R.id.del_title)).setText(getString(R.string.prompt_delete_current_page)
				+ (e != null ? "\n" + e.getTitle(true) : ""));
		findViewById(R.id.del_ok).setOnClickListener(new DelPageClickListener(this));
		findViewById(R.id.del_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Deletes the page (to the trash, or for good when it is in the trash already) and returns the
	 * page to open next: the current one, or none when that was the page deleted; null when nothing
	 * was deleted.
	 */
	static String confirmDelete(DelPage activity, NoteEntry entry, String path, boolean inTrash) {
		if (!NoteStorage.deletePage(activity, entry.folder, entry.id, inTrash))
			return null;
		String current = AppSettings.load(activity).currentPage;
		return current == null || current.equals(entry.id) ? "" : current;
	}
}

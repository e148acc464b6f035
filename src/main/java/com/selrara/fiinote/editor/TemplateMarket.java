/*
 * Shows the market templates of one category at a time in a grid and copies a tapped one into the
 * user's templates. open either launches the screen at once, when the market folder has entries,
 * or first runs the download in a progress dialog. onCreate builds the whole layout in code: a row
 * of category buttons and a cancel button over the grid. loadCategory refills the grid's adapter
 * and sets categoryDir. onItemClick resolves the tapped name against categoryDir, so a tap always
 * copies from the category loaded last.
 */
package com.selrara.fiinote.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.NetworkAvailabilityCheck;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.dlg.SaveDialog;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The template market: the templates downloaded from the server (tplmarket.0.zip, unpacked into
 * the market folder, one sub folder per category 20, 27 and 28) shown as a grid; tapping one copies
 * it into the user's templates.
 */
public class TemplateMarket extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * loadCategory posts message 0 here 100 ms after each load.
	 */
	final Handler handler = new TemplateMarketRefreshHandler(this);
	GridView grid;
	private ArrayAdapter<String> adapter;
	/**
	 * Set only by loadCategory; the adapter's names are file names inside it.
	 */
	private File categoryDir;

	/**
	 * Shows the market; the templates are downloaded first when none are on the device.
	 */
	public static void open(Activity activity) {
		File market = new File(StoragePaths.getMarketTemplatePath());
		String[] list = market.list();
		// list() gives null when the folder is missing, so both a missing and an empty folder lead
		// to the download.
		if (list != null && list.length > 0) {
			launch(activity, false);
			return;
		}
		File zip = new File(StoragePaths.getTempPath() + "tplmarket.0.zip");
		NetworkAvailabilityCheck state = new NetworkAvailabilityCheck(activity, false);
		// The zip path in the temp folder and the market folder both go to the task run under the
		// dialog.
		ProgressDialog<Object> progress = new ProgressDialog<Object>(activity, R.string.prompt_processing, -1, new TemplateDownloadTask(zip, state, activity, market));
		// The cancel button's listener gets the same check object and dialog as the task.
		DialogHelper.addCancelButton(activity, progress, new ConfirmDisableListener(state, progress));
		progress.show();
	}

	public static void launch(Activity activity, boolean downloaded) {
		Intent intent = new Intent(activity, TemplateMarket.class);
		intent.putExtra("DOWNLOADED", downloaded);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.addView(categoryButton("20", new TemplateMarketCategory20ClickListener(this)));
		bar.addView(categoryButton("27", new TemplateMarketCategory27ClickListener(this)));
		bar.addView(categoryButton("28", new TemplateMarketCategory28ClickListener(this)));
		Button close = new Button(this);
		close.setText(android.R.string.cancel);
		close.setOnClickListener(new TemplateMarketHelpClickListener(this));
		bar.addView(close);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		grid = new GridView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		// Zero height with weight 1 lets the grid take all the height left below the button row.
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		setTitle(R.string.template_market);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new TemplateMarketLayoutListener(this));
		// Sets the column count now, before the first layout pass.
		relayout();
		// Category 20 is the one shown first.
		loadCategory("20");
	}

	private Button categoryButton(String category, View.OnClickListener listener) {
		Button b = new Button(this);
		b.setText(category);
		b.setOnClickListener(listener);
		return b;
	}

	/**
	 * Lists the templates of one category, by name.
	 */
	final void loadCategory(String category) {
		categoryDir = new File(StoragePaths.getMarketTemplatePath(), category);
		// Null when the category folder is missing; the grid then stays empty.
		String[] names = categoryDir.list();
		adapter.clear();
		if (names != null) {
			// Alphabetical, case-sensitive order of the file names.
			Arrays.sort(names);
			adapter.addAll(names);
		}
		// Any message still pending is dropped, so quick category switches leave only one.
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * One column per 160dp of screen width.
	 */
	final void relayout() {
		// For example, a screenWidth of 1080 at density 3 gives 1080 / 480 = 2.25, which is 2
		// columns; the max keeps at least one column on a narrower screen.
		grid.setNumColumns(Math.max(1, (int) (AppSettings.screenWidth / (160 * AppSettings.density))));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File src = new File(categoryDir, adapter.getItem(position));
		// The current time in milliseconds names both the copied folder and its .tpl file.
		String key = String.valueOf(System.currentTimeMillis());
		File dst = new File(StoragePaths.getTemplatePath(), key);
		// a template is its folder plus <key>.tpl holding its title, as SaveDialog writes it
		boolean ok = ViewUtils.copyFiles(src, dst, true, null)
				&& SaveDialog.writeTitle(new File(StoragePaths.getTemplatePath(), key + ".tpl"), src.getName());
		// Because of the short-circuit, the title is written only after the copy worked, and the
		// templates are reloaded only when both steps worked.
		if (ok)
			DataManager.getInstance().reload(this);
		Toast.makeText(this, ok ? R.string.template : R.string.prompt_save_err, Toast.LENGTH_SHORT).show();
	}
}

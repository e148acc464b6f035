/*
 * Configuration screen for a note widget. onCreate reads the widget id and matches the widget's
 * provider class against the preset tables. It then loads the saved Config and wires the controls.
 * Every change goes through refresh, which turns seek-bar progress into pixel sizes and zoom,
 * writes them into config and renders a preview. done saves config to the default shared
 * preferences, updates that one widget and returns RESULT_OK. A panel below the settings holds the
 * page or background choice, and back closes it before it leaves the screen.
 */
package com.selrara.fiinote.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.ScrollInterceptor;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Sets up a note widget: which page it shows (mode 0 the page last open in the app, 1 the page chosen
 * here), its size, zoom and background. Saved under "widget_<id>_note" and the keys beside it.
 */
public class WidgetConfigure extends Activity {
	// preset cell sizes by provider: 21, Big(41), 31, 42, C44, 22, 33, 34, 24, 36, 46, 55, 66
	static final float[] widthsDp = { 110, 250, 180, 250, 250, 110, 180, 180, 110, 180, 250, 320, 390 };
	static final float[] heightsDp = { 40, 40, 40, 110, 250, 110, 180, 250, 250, 390, 390, 320, 390 };
	static final float[] marginsDp = { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 };
	/**
	 * providers[i] belongs with widthsDp[i], heightsDp[i] and marginsDp[i], so the four arrays
	 * must keep the same order and length.
	 */
	static final String[] providers = { "WidgetProvider", "WidgetProviderBig", "WidgetProvider31", "WidgetProvider42",
			"WidgetProviderC44", "WidgetProvider22", "WidgetProvider33", "WidgetProvider34", "WidgetProvider24",
			"WidgetProvider36", "WidgetProvider46", "WidgetProvider55", "WidgetProvider66" };
	/**
	 * Every seek bar runs from 0 to MAX_PROGRESS, and the size and zoom mappings divide by it.
	 */
	static final int MAX_PROGRESS = 100;

	/**
	 * Stays invalid when the intent carries no id, and onCreate then finishes at once.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	Config config;
	/**
	 * 0 shows the app's last open page. refresh forces 0 whenever fixedCheck is checked.
	 */
	int mode;
	/**
	 * Null until switchMode builds the page panel.
	 */
	PageSelection selection;
	final Presets presets = new Presets();
	/**
	 * refresh copies this into config only while noImageOption is unchecked.
	 */
	public String backgroundPath;

	CompoundButton fixedCheck, popupCheck, customCheck;
	public CompoundButton imageOption, noImageOption;
	View selectButton, restoreButton, clearButton, extraButton;
	TextView widthLabel, heightLabel, zoomLabel;
	SeekBar widthSeek, heightSeek, zoomSeek;
	ImageView preview;
	ViewGroup panel;
	/**
	 * Callback of the panel shown now. closePanel clears it before calling it.
	 */
	ScrollInterceptor panelCallback;

	/** One widget's saved choices. */
	public static final class Config {
		/**
		 * An empty id means no chosen page. refresh and loadConfig both use "" rather than null.
		 */
		public String pageId = "";
		public int mode;
		public int width, height;
		public int zoom = 100;
		public String background;
	}

	static final class Presets {
		/**
		 * Index into the preset tables. It stays 0 when the provider class matches no name.
		 */
		int selected;
	}

	/** The page picked for mode 1: the page open in the app when the panel was shown. */
	final class PageSelection {
		boolean active;
		String page;
		final TextView title;

		PageSelection(View v) {
			title = (TextView) v.findViewById(R.id.wc_page_title);
			page = AppSettings.load(WidgetConfigure.this).currentPage;
			NoteEntry e = page != null ? NoteStorage.findPage(page, null) : null;
			title.setText(e != null ? e.getTitle(true) : getString(R.string.empty_page));
			// An id that no longer resolves to a page is dropped, so currentMode falls back to 0.
			if (e == null)
				page = null;
		}

		void setActive(boolean on) {
			active = on;
		}

		int currentMode() {
			return page != null ? 1 : 0;
		}

		void apply() {
			config.pageId = page != null ? page : "";
			config.mode = currentMode();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that back or any early finish reports a cancel for this widget id.
		setResult(RESULT_CANCELED);
		AppSettings.load(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
		// The names are compared with a leading dot, so ".WidgetProvider" does not match a class
		// ending in WidgetProviderBig. If several names matched, the last would win.
		if (info != null && info.provider != null) {
			String cls = info.provider.getClassName();
			for (int i = 0; i < providers.length; i++)
				if (cls.endsWith("." + providers[i]))
					presets.selected = i;
		}
		config = loadConfig(this, widgetId);
		mode = config.mode;
		backgroundPath = config.background;
		setContentView(R.layout.widget_configure);
		fixedCheck = (CompoundButton) findViewById(R.id.wc_fixed);
		popupCheck = (CompoundButton) findViewById(R.id.wc_popup);
		customCheck = (CompoundButton) findViewById(R.id.wc_custom);
		selectButton = findViewById(R.id.wc_select);
		restoreButton = findViewById(R.id.wc_restore);
		clearButton = findViewById(R.id.wc_clear);
		extraButton = findViewById(R.id.wc_extra);
		widthLabel = (TextView) findViewById(R.id.wc_width_label);
		heightLabel = (TextView) findViewById(R.id.wc_height_label);
		zoomLabel = (TextView) findViewById(R.id.wc_zoom_label);
		widthSeek = (SeekBar) findViewById(R.id.wc_width);
		heightSeek = (SeekBar) findViewById(R.id.wc_height);
		zoomSeek = (SeekBar) findViewById(R.id.wc_zoom);
		imageOption = (CompoundButton) findViewById(R.id.wc_image);
		noImageOption = (CompoundButton) findViewById(R.id.wc_no_image);
		preview = (ImageView) findViewById(R.id.wc_preview);
		panel = (ViewGroup) findViewById(R.id.wc_panel);
		widthSeek.setMax(MAX_PROGRESS);
		heightSeek.setMax(MAX_PROGRESS);
		zoomSeek.setMax(MAX_PROGRESS);

		fixedCheck.setOnClickListener(new AutoModeClickListener(this));
		popupCheck.setOnClickListener(new PopupModeClickListener(this));
		customCheck.setOnClickListener(new CustomModeClickListener(this));
		selectButton.setOnClickListener(new SelectAllClickListener(this));
		restoreButton.setOnClickListener(new RestoreSelectionClickListener(this));
		clearButton.setOnClickListener(new ClearSelectionClickListener(this));
		findViewById(R.id.wc_reset).setOnClickListener(new ResetSizeClickListener(this));
		findViewById(R.id.wc_help).setOnClickListener(new HelpClickListener(this));
		widthSeek.setOnSeekBarChangeListener(new WidthSeekListener(this));
		heightSeek.setOnSeekBarChangeListener(new HeightSeekListener(this));
		zoomSeek.setOnSeekBarChangeListener(new ZoomSeekListener(this));
		findViewById(R.id.wc_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done();
			}
		});

		// The controls start from the saved mode and background, and popupCheck always starts off.
		fixedCheck.setChecked(mode == 0);
		customCheck.setChecked(mode != 0);
		popupCheck.setChecked(false);
		imageOption.setChecked(backgroundPath != null);
		noImageOption.setChecked(backgroundPath == null);
		boolean sel = ViewUtils.modeSelected(mode);
		ViewUtils.setEnabled(selectButton, sel);
		ViewUtils.setEnabled(restoreButton, sel);
		ViewUtils.setEnabled(clearButton, sel);
		ViewUtils.setEnabled(extraButton, sel);
		// Must run before refresh. refresh reads the seek bars back into config, so bars left at 0
		// would overwrite the saved sizes.
		syncSizes(this);
		refresh();
	}

	public static Config loadConfig(Context context, int id) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		Config c = new Config();
		String k = "widget_" + id;
		c.pageId = p.getString(k + "_note", "");
		c.mode = p.getInt(k + "_mode", 0);
		// An unsaved widget gets the first preset: 110 dp wide and 40 + 8 dp tall, times
		// AppSettings.densityBase. With a base of 2 that is 220 by 96 px.
		c.width = p.getInt(k + "_w", (int) (widthsDp[0] * AppSettings.densityBase));
		c.height = p.getInt(k + "_h", (int) ((heightsDp[0] + marginsDp[0]) * AppSettings.densityBase));
		c.zoom = p.getInt(k + "_zoom", 100);
		c.background = p.getString(k + "_bg", null);
		return c;
	}

	public static void saveConfig(Context context, int id, Config c) {
		String k = "widget_" + id;
		// Writes all six keys in one edit. apply stores them in the background.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(k + "_note", c.pageId)
				.putInt(k + "_mode", c.mode).putInt(k + "_w", c.width).putInt(k + "_h", c.height)
				.putInt(k + "_zoom", c.zoom).putString(k + "_bg", c.background).apply();
	}

	static void deleteConfig(Context context, int id) {
		String k = "widget_" + id;
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(k + "_note").remove(k + "_mode")
				.remove(k + "_w").remove(k + "_h").remove(k + "_zoom").remove(k + "_bg").apply();
	}

	/** The "widget_<id>_note" keys of the widgets set up so far. */
	public static Set<String> getWidgetKeys(Context context) {
		Set<String> keys = new HashSet<String>();
		for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet())
			if (e.getKey().startsWith("widget_") && e.getKey().endsWith("_note"))
				keys.add(e.getKey());
		return keys;
	}

	// sizes run from a quarter of the preset to the full screen
	int widthFromProgress(int progress) {
		// Example with preset 0, a base of 2 and a 1080 px wide screen: min = 55 and max = 1080,
		// so progress 50 gives 55 + 1025 * 50 / 100 = 567.
		int min = (int) (widthsDp[presets.selected] * AppSettings.densityBase / 4);
		// max is kept at least min + 1, so the division in progressFromWidth never sees zero.
		int max = Math.max(min + 1, getResources().getDisplayMetrics().widthPixels);
		return min + (max - min) * progress / MAX_PROGRESS;
	}

	int heightFromProgress(int progress) {
		int min = (int) (heightsDp[presets.selected] * AppSettings.densityBase / 4);
		int max = Math.max(min + 1, getResources().getDisplayMetrics().heightPixels);
		return min + (max - min) * progress / MAX_PROGRESS;
	}

	int progressFromWidth(int w) {
		int min = (int) (widthsDp[presets.selected] * AppSettings.densityBase / 4);
		int max = Math.max(min + 1, getResources().getDisplayMetrics().widthPixels);
		// Clamped to 0..100, so a saved size outside the range pins the bar to an end. The integer
		// division truncates: 567 gives 51200 / 1025 = 49, not 50, so a round trip can settle one
		// step lower.
		return Math.max(0, Math.min(MAX_PROGRESS, (w - min) * MAX_PROGRESS / (max - min)));
	}

	int progressFromHeight(int h) {
		int min = (int) (heightsDp[presets.selected] * AppSettings.densityBase / 4);
		int max = Math.max(min + 1, getResources().getDisplayMetrics().heightPixels);
		return Math.max(0, Math.min(MAX_PROGRESS, (h - min) * MAX_PROGRESS / (max - min)));
	}

	// zoom in percent: progress 0..100 gives 25%..250%, 50 gives 100%
	static int zoomFromProgress(int progress) {
		// The two halves have different slopes. Progress 20 gives 25 + 30 = 55, and progress 80
		// gives 100 + 90 = 190.
		return progress <= 50 ? 25 + progress * 75 / 50 : 100 + (progress - 50) * 150 / 50;
	}

	/**
	 * Progress 50 is where zoomFromProgress gives exactly 100.
	 */
	static int defaultZoomProgress() {
		return 50;
	}

	static int progressFromZoom(int zoom) {
		// Inverse of zoomFromProgress: 190 gives 50 + 90 * 50 / 150 = 80, and 55 gives 30 * 50 /
		// 75 = 20.
		return zoom <= 100 ? (zoom - 25) * 50 / 75 : 50 + (zoom - 100) * 50 / 150;
	}

	/** Puts the saved sizes and zoom on the seek bars and labels. */
	static void syncSizes(WidgetConfigure wc) {
		// Depends on presets.selected, which onCreate sets before calling this.
		wc.widthSeek.setProgress(wc.progressFromWidth(wc.config.width));
		wc.heightSeek.setProgress(wc.progressFromHeight(wc.config.height));
		wc.zoomSeek.setProgress(progressFromZoom(wc.config.zoom));
		wc.widthLabel.setText(wc.getString(R.string.width) + ": " + wc.config.width + "px");
		wc.heightLabel.setText(wc.getString(R.string.height) + ": " + wc.config.height + "px");
		wc.zoomLabel.setText(wc.getString(R.string.prompt_page_zoom) + ": " + wc.config.zoom + "%");
	}

	/** Takes the screen's choices into the config and draws the preview. */
	void refresh() {
		config.width = widthFromProgress(widthSeek.getProgress());
		config.height = heightFromProgress(heightSeek.getProgress());
		int zoom = zoomFromProgress(zoomSeek.getProgress());
		// Near the middle one step moves the zoom by about 1.5 or 3 percent, so values from 97 to
		// 103 are stored as 100. For example, progress 49 gives 98 and progress 51 gives 103, and
		// both are saved as 100.
		config.zoom = zoom >= 97 && zoom <= 103 ? 100 : zoom;
		if (fixedCheck.isChecked())
			mode = 0;
		config.mode = mode;
		// Mode 0 follows the app's page, so any chosen id is cleared.
		if (mode == 0)
			config.pageId = "";
		config.background = noImageOption.isChecked() ? null : backgroundPath;
		// The preview shows the chosen page in mode 1, and otherwise the app's current page. e may
		// be null and is passed to render as is.
		String path = config.mode != 0 && config.pageId.length() > 0 ? config.pageId : AppSettings.load(this).currentPage;
		NoteEntry e = path != null ? NoteStorage.findPage(path, null) : null;
		preview.setImageBitmap(WidgetUpdater.render(this, config, e));
	}

	/** Shows a panel below the settings; closing it hands it to back. */
	View buildPanel(ScrollInterceptor back) {
		return showPanel(R.layout.widget_bg_panel, back);
	}

	private View showPanel(int layout, ScrollInterceptor back) {
		// Only one panel is shown at a time. A panel shown earlier is replaced, and its callback
		// is dropped without being called.
		panel.removeAllViews();
		View v = LayoutInflater.from(this).inflate(layout, panel, false);
		panel.addView(v);
		panel.setVisibility(View.VISIBLE);
		panelCallback = back;
		v.findViewById(R.id.wc_panel_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				closePanel();
			}
		});
		return v;
	}

	boolean closePanel() {
		if (panel.getVisibility() != View.VISIBLE)
			return false;
		// The view is taken before the panel is emptied, so the callback still receives it.
		View v = panel.getChildAt(0);
		panel.setVisibility(View.GONE);
		ScrollInterceptor cb = panelCallback;
		// Cleared before the call, so a close started from inside the callback has nothing left to
		// call.
		panelCallback = null;
		if (cb != null)
			cb.intercept(v, false);
		panel.removeAllViews();
		return true;
	}

	/** Mode 1 picks the page to show; back applies the choice. */
	void switchMode(int current, ScrollInterceptor back) {
		// Each call builds a fresh PageSelection from the page open in the app now.
		View v = showPanel(R.layout.widget_page_panel, back);
		selection = new PageSelection(v);
		selection.setActive(true);
	}

	public void updatePreview(View view) {
		if (noImageOption.isChecked())
			backgroundPath = null;
		refresh();
	}

	public void updateBackground() {
		imageOption.setChecked(backgroundPath != null);
		noImageOption.setChecked(backgroundPath == null);
		refresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 34 the gallery, 36 a file: the picked picture is the background
		if ((requestCode == 34 || requestCode == 36) && resultCode == RESULT_OK && data != null && data.getData() != null) {
			String path = ViewUtils.resolvePath(this, data.getData());
			// A null path keeps the previous background.
			if (path != null) {
				backgroundPath = path;
				updateBackground();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With a panel open, back only closes the panel.
		if (keyCode == KeyEvent.KEYCODE_BACK && closePanel())
			return true;
		return super.onKeyDown(keyCode, event);
	}

	void done() {
		// The panel is closed first so its callback runs before refresh reads the controls and
		// saveConfig stores the result.
		closePanel();
		refresh();
		saveConfig(this, widgetId, config);
		// Updates only the widget being set up.
		WidgetUpdater.update(this, new int[] { widgetId }, true, null);
		// Replaces the cancelled result from onCreate, so the host keeps the widget.
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		finish();
	}
}

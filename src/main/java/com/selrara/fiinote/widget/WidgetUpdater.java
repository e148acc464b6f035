/*
 * Redraws the home-screen note widgets. For each widget id, update works out the page path from
 * the widget's stored config and hands it to buildViews. buildViews looks the page up in
 * NoteStorage and sets the title and the picture from render. It also sets two pending intents:
 * one opens the page, and one starts DelPage with the page and widget id. render paints the colour
 * from backgroundColor, then an optional picture file, then the page thumbnail at the configured
 * zoom.
 */
package com.selrara.fiinote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.RemoteViews;

import com.selrara.fiinote.R;
import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;

import java.io.File;

/**
 * Draws the note widgets: the page each one shows (its thumbnail at the widget's zoom over its
 * background) with its title; tapping opens the page, the cross asks to delete it.
 */
public final class WidgetUpdater {
	/**
	 * Static helpers only; never instantiated.
	 */
	private WidgetUpdater() {
	}

	/** Updates the widgets in ids; with onlyPage set, only those showing that page. */
	public static void update(Context context, int[] ids, boolean force, String onlyPage) {
		if (ids == null || ids.length == 0)
			return;
		AppSettings settings = AppSettings.load(context);
		// Storage is initialised on demand when no notes store is open yet. A positive result from
		// init ends the whole update with no widget redrawn.
		if (NoteStorage.notesStore() == null && NoteStorage.init(context, false) > 0)
			return;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		for (int id : ids) {
			WidgetConfigure.Config config = WidgetConfigure.loadConfig(context, id);
			// A widget with a nonzero mode and a non-empty pageId keeps its own page; any other
			// widget follows settings.currentPage. For example, mode 0 always shows the current
			// page.
			String path = config.mode != 0 && config.pageId.length() > 0 ? config.pageId : settings.currentPage;
			// With onlyPage set, widgets whose resolved path differs are left untouched, so one
			// page change does not redraw every widget.
			if (onlyPage != null && !onlyPage.equals(path))
				continue;
			manager.updateAppWidget(id, buildViews(context, id, config, path));
		}
	}

	static RemoteViews buildViews(Context context, int widgetId, WidgetConfigure.Config config, String path) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_note);
		// A null or empty path, or a page that is not found, leaves entry null. The title then
		// falls back to the empty_page string and the cross is hidden.
		NoteEntry entry = path != null && path.length() > 0 ? NoteStorage.findPage(path, null) : null;
		views.setTextViewText(R.id.widget_title, entry != null ? entry.getTitle(true) : context.getString(R.string.empty_page));
		views.setImageViewBitmap(R.id.widget_page, render(context, config, entry));
		Intent open = Notifier.openIntent(context, entry != null ? path : "##notes/##all");
		// The widget id is the request code, so each widget keeps its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras of that widget's earlier intent instead of
		// creating a new one.
		views.setOnClickPendingIntent(R.id.widget_page, PendingIntent.getActivity(context, widgetId, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		Intent del = new Intent(context, DelPage.class);
		del.putExtra("PAGE", path);
		del.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		del.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		views.setOnClickPendingIntent(R.id.widget_delete, PendingIntent.getActivity(context, widgetId, del,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		views.setViewVisibility(R.id.widget_delete, entry != null ? android.view.View.VISIBLE : android.view.View.GONE);
		return views;
	}

	/** The widget's picture: its background, then the page thumbnail scaled by the zoom. */
	public static Bitmap render(Context context, WidgetConfigure.Config config, NoteEntry entry) {
		// Each side is at least 16 px, so createBitmap never gets a zero or negative size; a
		// config width of 0 draws 16 px wide.
		int w = Math.max(16, config.width), h = Math.max(16, config.height);
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// The colour goes down first, so it still shows when there is no picture or the picture is
		// missing or unreadable.
		canvas.drawColor(backgroundColor(config.background));
		// Strings of two chars or less are only preset codes and get just a colour, such as "/2".
		// Anything longer is decoded as a picture file and stretched over the whole bitmap.
		if (config.background != null && config.background.length() > 2) {
			Bitmap bg = BitmapFactory.decodeFile(config.background);
			if (bg != null) {
				canvas.drawBitmap(bg, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
				bg.recycle();
			}
		}
		String thumb = entry != null ? entry.getThumbPath() : null;
		if (thumb != null && new File(thumb).exists()) {
			Bitmap page = BitmapFactory.decodeFile(thumb);
			if (page != null) {
				// Fits the thumbnail's width to the widget, then applies the zoom percent,
				// anchored top-left. For example, w 400, thumbnail 800 wide, zoom 100 gives scale
				// 0.5 (400 px wide); zoom 200 gives 1.0, so the right half falls outside the
				// bitmap.
				float scale = (float) w / page.getWidth() * config.zoom / 100f;
				canvas.drawBitmap(page, null, new RectF(0, 0, page.getWidth() * scale, page.getHeight() * scale),
						new Paint(Paint.FILTER_BITMAP_FLAG));
				page.recycle();
			}
		}
		return bm;
	}

	// the preset backgrounds the configure screen offers ("/1" picture ... "/9" white-blue)
	static int backgroundColor(String bg) {
		if (bg == null)
			return Color.TRANSPARENT;
		if ("/2".equals(bg))
			return 0xFFF4EFE1;
		if ("/7".equals(bg))
			return 0xFFD6E6F5;
		if ("/a".equals(bg))
			return 0xFFDDF0D8;
		if ("/8".equals(bg))
			return 0xFFFFFDE8;
		if ("/9".equals(bg))
			return 0xFFF2F8FF;
		return Color.WHITE;
	}
}

/*
 * Loads the strip's items once, then builds two rows. The current row has one cell per item; the
 * choices row has one cell per built-in action type, followed by one per launcher app of other
 * packages. Tapping a choice adds a copy to items, and tapping or long-pressing a current cell
 * moves it to the front or removes it. Every change goes through save, which writes the whole list
 * and rebuilds only the current row, so the choices are built once.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick-launch editor (nest_menu_launch_set_layout): the buttons of the strip, where a tap
 * moves one to the front and a long press removes it, and below them what can be added: the
 * built-in actions and the installed apps.
 */
final class LaunchPanel {
	// built-in action types that can be added, in the order shown
	static final int[] ACTION_TYPES = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	final Activity activity;
	final ArrayList<LaunchItem> items;
	private final LinearLayout current, choices;

	LaunchPanel(Activity activity) {
		this.activity = activity;
		items = QuickLaunchPanel.loadLaunchItems(activity);
		current = (LinearLayout) activity.findViewById(R.id.launch_current);
		choices = (LinearLayout) activity.findViewById(R.id.launch_choices);
		fillCurrent();
		fillChoices();
	}

	/**
	 * Every cell is a clickable frame of 64 by 60 dp with the icon centred at 36 by 36 dp, all
	 * scaled by AppSettings.density.
	 */
	private View cell(LaunchItem item) {
		FrameLayout frame = new FrameLayout(activity);
		frame.setClickable(true);
		frame.setBackgroundResource(R.drawable.btn_background);
		ImageView image = new ImageView(activity);
		image.setImageDrawable(item.icon);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (AppSettings.density * 36), (int) (AppSettings.density * 36));
		params.gravity = Gravity.CENTER;
		frame.addView(image, params);
		frame.setLayoutParams(new LinearLayout.LayoutParams((int) (64 * AppSettings.density), (int) (60 * AppSettings.density)));
		return frame;
	}

	/**
	 * The row is cleared and rebuilt in full, so its cells always follow the order of items.
	 */
	final void fillCurrent() {
		current.removeAllViews();
		for (LaunchItem item : items) {
			View v = cell(item);
			LaunchItemEditListener l = new LaunchItemEditListener(this, item);
			v.setOnClickListener(l);
			v.setOnLongClickListener(l);
			current.addView(v);
		}
	}

	private void fillChoices() {
		choices.removeAllViews();
		for (int type : ACTION_TYPES) {
			LaunchItem item = new LaunchItem();
			item.type = type;
			item.icon = QuickLaunchPanel.iconForType(activity, type);
			View v = cell(item);
			// This item is only a template: the add listener copies it, so each added button is a
			// separate object.
			v.setOnClickListener(new LaunchItemAddListener(this, item));
			choices.addView(v);
		}
		PackageManager pm = activity.getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
		for (ResolveInfo ri : apps) {
			// Entries without activity info, and this app's own activities, are left out.
			if (ri.activityInfo == null || activity.getPackageName().equals(ri.activityInfo.packageName))
				continue;
			LaunchItem item = new LaunchItem();
			item.type = 0;
			item.packageName = ri.activityInfo.packageName;
			item.className = ri.activityInfo.name;
			item.icon = ri.loadIcon(pm);
			View v = cell(item);
			v.setOnClickListener(new LaunchItemAddListener(this, item));
			choices.addView(v);
		}
	}

	final void add(LaunchItem item) {
		items.add(item);
		save();
	}

	final void moveToFront(LaunchItem item) {
		// remove compares with equals, which LaunchItem does not override, so it finds this exact
		// object. Nothing is saved if the item is already gone.
		if (items.remove(item)) {
			// Inserting at index 0 shifts the others right: tapping c in [a, b, c] gives [c, a,
			// b].
			items.add(0, item);
			save();
		}
	}

	final void remove(LaunchItem item) {
		if (items.remove(item))
			save();
	}

	/**
	 * The list is written before the row is redrawn, so the stored list and the row on screen
	 * match.
	 */
	private void save() {
		QuickLaunchPanel.saveLaunchItems(activity, items);
		fillCurrent();
	}
}

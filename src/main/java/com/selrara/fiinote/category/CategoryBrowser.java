package com.selrara.fiinote.category;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.browser.HomePager;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;

import java.net.URLEncoder;

/**
 * The books and folders: the pager of the home screen, and the drawer that slides in over the
 * browser, the calendar and the editor. A tap on a folder lists it in the browser.
 */
public class CategoryBrowser implements FolderListener {
	final Activity activity;
	public HomePager pager;
	public CategoryPagerAdapter adapter;
	public View anchorView;
	public final CategoryMenu menuHandler = new CategoryMenu(this);
	public final Handler handler = new Handler();
	public View panel;
	public View overlay;
	public String[] list = new String[0];
	public String currentPath;
	private ListView listView;
	private boolean showing;

	public CategoryBrowser(Activity activity) {
		this.activity = activity;
		// the drawer hosts (browser, calendar, editor) keep the page views here too; home builds it in setup()
		if (!(activity instanceof com.selrara.fiinote.browser.HomeActivity))
			adapter = new CategoryPagerAdapter(this);
	}

	/** Builds the home pager: recent pages, books, special lists. */
	public final void setup() {
		pager = (HomePager) activity.findViewById(R.id.home_pager);
		adapter = new CategoryPagerAdapter(this);
		if (pager != null)
			pager.setAdapter(adapter);
		anchorView = pager;
		if (anchorView != null)
			activity.registerForContextMenu(anchorView);
	}

	/** Reads the folder list again; with counts the pages are rebuilt too. */
	public final void updateItems(boolean counts) {
		list = NoteStorage.listMoveTargets(null, false, null);
		if (listView != null)
			fillList();
		if (counts && adapter != null)
			adapter.notifyDataSetChanged();
	}

	/** Builds the lists again from the open stores. */
	public final void reload() {
		updateItems(true);
	}

	@Override
	public final void onFoldersChanged() {
		updateItems(true);
		// the browser lists the pages again: a removed folder's pages are gone from it
		if (activity instanceof BrowserActivity)
			((BrowserActivity) activity).onFoldersChanged();
	}

	public final void refresh() {
		updateItems(true);
	}

	public final void refresh(boolean counts) {
		updateItems(counts);
	}

	public final void refresh(String[] folders, boolean counts, boolean animate) {
		list = folders;
		if (listView != null)
			fillList();
		if (counts && adapter != null)
			adapter.notifyDataSetChanged();
	}

	/** Makes the drawer ready to slide in, with key marked as the current folder. */
	public final void prepare(String key, boolean counts) {
		currentPath = key;
		if (panel == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			overlay = new View(activity);
			overlay.setBackgroundColor(0x90000000);
			overlay.setOnClickListener(new CloseDrawerClickListener(this));
			content.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			listView = new ListView(activity);
			listView.setBackgroundColor(Color.WHITE);
			listView.setOnItemClickListener(new FolderClickListener(this));
			activity.registerForContextMenu(listView);
			listView.setOnItemLongClickListener(menuHandler);
			anchorView = listView;
			FrameLayout frame = new FrameLayout(activity);
			frame.addView(listView);
			panel = frame;
			int width = (int) (Math.min(AppSettings.screenWidth > 0 ? AppSettings.screenWidth : activity.getResources().getDisplayMetrics().widthPixels, 400 * AppSettings.density) * 0.8f);
			content.addView(panel, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		}
		if (counts || list.length == 0)
			list = NoteStorage.listMoveTargets(null, false, null);
		fillList();
		overlay.setVisibility(View.INVISIBLE);
		panel.setVisibility(View.VISIBLE);
		panel.scrollTo(panel.getWidth(), 0);
	}

	private void fillList() {
		String[] labels = new String[list.length];
		int current = -1;
		for (int i = 0; i < list.length; i++) {
			labels[i] = NoteStorage.displayName(activity, list[i]);
			if (list[i].equals(currentPath))
				current = i;
		}
		listView.setAdapter(new ArrayAdapter<String>(activity, R.layout.popup_menu_list_item, R.id.list_item_tv, labels));
		if (current >= 0) {
			listView.setItemChecked(current, true);
			listView.setSelection(current);
		}
	}

	public final void open(boolean animate) {
		if (panel == null)
			prepare(currentPath, false);
		panel.setVisibility(View.VISIBLE);
		panel.scrollTo(0, 0);
		overlay.setVisibility(View.VISIBLE);
		showing = true;
	}

	public final void show(String key, boolean animate, boolean counts) {
		prepare(key, counts);
		open(animate);
	}

	public final void hide(boolean animate) {
		showing = false;
		if (panel != null) {
			panel.scrollTo(panel.getWidth(), 0);
			panel.setVisibility(View.GONE);
			overlay.setVisibility(View.GONE);
		}
	}

	public final boolean isShowing() {
		return showing;
	}

	/** Lists the folder key; delay (ms) lets a dialog close first. */
	public final void select(String key, boolean closeDrawer, boolean reload, int delay) {
		if (reload)
			updateItems(true);
		if (closeDrawer)
			hide(false);
		handler.postDelayed(new OpenFolderRunnable(this, key), delay);
	}

	/** Lists the folder in the browser, starting it when another screen is in front. */
	final void openFolder(String key) {
		hide(true);
		// a store's own row lists all its pages
		if (NoteStorage.isSpecialFolder(key))
			key += NoteStorage.FOLDER_ALL;
		if (activity instanceof BrowserActivity) {
			((BrowserActivity) activity).refreshPageList(key);
			return;
		}
		String path = key;
		try {
			path = URLEncoder.encode(key, "UTF-8");
		} catch (Exception e) {
		}
		Intent intent = new Intent(activity, BrowserActivity.class);
		intent.setData(Uri.parse("fiinote_find://" + path));
		activity.startActivity(intent);
	}
}

/*
 * Start screen of the app. onCreate prepares storage paths and note storage, and only when storage
 * returns code 0 does it build the home layout, record the display size and fill the category
 * pager. A nonzero code leaves a blank view, and onResume then launches the FiiNote activity and
 * finishes. Back presses, menus, activity results and permission results are passed on to the
 * lock-screen controller, the scroll page, the category pager's menu handler or ViewUtils.
 */
package com.selrara.fiinote.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.commonviews.BgView;
import com.selrara.fiinote.commonviews.LayoutSpec;
import com.selrara.fiinote.commonviews.LockScreenController;
import com.selrara.fiinote.commonviews.SimpleScrollFrameLayout;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

public class HomeActivity extends Activity {

	/**
	 * Built here rather than in onCreate, so categoryPager exists before any lifecycle call uses
	 * it. The field initialisers, including menuController, run before this body.
	 */
	public HomeActivity() {
		categoryPager = new CategoryBrowser(this);
	}
	public CategoryBrowser categoryPager;
	public final LockScreenController menuController = new LockScreenController(this);

	public SimpleScrollFrameLayout basePage;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		categoryPager.menuHandler.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
        // Each press undoes one layer: the lock-screen menu first, then the open side menu, then a
        // return to the first pager page when the homepage setting is 4. Only after all of these
        // does the app exit.
        if(menuController.isShowing())
			menuController.onBack();
		else if(basePage.isOpen())
			basePage.closeMenu(true);
        else if(categoryPager.pager.getCurrentItem() != 0 && AppSettings.load(null).homepage == 4)
            categoryPager.pager.setCurrentItem(0, true);
        else
			ActivityCleaner.exitApp(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Only the screen size follows rotation; displayWidth and displayHeight keep the values
		// set in onCreate.
		AppSettings.screenWidth = metrics.widthPixels;
		AppSettings.screenHeight = metrics.heightPixels;
	}
	
	/**
	 * Result of NoteStorage.init, where 0 means storage is ready. onResume reads it to decide
	 * whether to hand over to the editor.
	 */
	int startupCode;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		StoragePaths.initPaths(this);
		startupCode = NoteStorage.init(this, false);

		if (startupCode != 0) {
			setContentView(new View(this));
		} else {
			View v= ViewInflater.inflate(this, R.layout.home);
			setContentView(v);
			basePage = (SimpleScrollFrameLayout) findViewById(R.id.basePageRoot);

			final LayoutSpec spec = new LayoutSpec(0xFFD8D8D8, 0xFFD8D8D8, 0xFFD8D8D8, false);
			BgView.applySpec(this, spec);
			
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			AppSettings.screenWidth = AppSettings.displayWidth = metrics.widthPixels;
			AppSettings.screenHeight = AppSettings.displayHeight = metrics.heightPixels;

			// setup runs only while the pager has no adapter, so a pager that already has one is
			// only refreshed.
			if(categoryPager.adapter==null)
				categoryPager.setup();

			categoryPager.updateItems(false);
			categoryPager.reload();
			categoryPager.updateItems(true);

			final Intent it = getIntent();
			if (it.getBooleanExtra("NOTEBOOK", false)) {
				AppSettings.setHelpNotebook(false);
				
				// Posted to the pager's queue so the page selection runs after onCreate returns
				// rather than during it.
				categoryPager.pager.post(new HomePageSelectRunnable(this));
			}
			
			basePage.getViewTreeObserver().addOnGlobalLayoutListener(new HomeLayoutListener(this));
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		categoryPager.menuHandler.onCreateContextMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(categoryPager.menuHandler.onItemSelected(item.getItemId()))
			return true;

		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ViewUtils.onPermissionsResult(this, grantResults);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Storage setup failed: hand over to the editor activity
		if(startupCode!=0) {
			Intent it = new Intent(this, FiiNote.class);
			it.putExtra("RUN_SELF", true);
			startActivity(it);
			finish();
		} else {
			// back from the browser or the editor: the books and recent pages as they are now
			categoryPager.reload();
		}
	}
}

/*
 * Shows a calendar page and routes the user from it to notes, the browser, search and alarms.
 * onCreate initializes note storage, records screen size and orientation, and calls rebuildViews,
 * which inflates the layout and shows the date from the launching intent or today through a
 * PageController. The navigation methods animate the page scroll frame and then post tasks that
 * change the shown date. The hand-off methods dismiss share dialogs, let ActivityCleaner finish
 * matching activities, release bitmaps, start the next activity and finish this one. onResume
 * completes or retries storage init and reacts to the intent's URI, and back and key handling let
 * any open overlay window act before the calendar does.
 */
package com.selrara.fiinote.calendar;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selrara.popup.PopupHelper;
import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.category.CategoryBrowser;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.commonviews.ActivityCallback;
import com.selrara.fiinote.commonviews.BgView;
import com.selrara.fiinote.commonviews.GuideWindowController;
import com.selrara.fiinote.commonviews.LockScreenController;
import com.selrara.fiinote.commonviews.ScrollFrameLayout;
import com.selrara.fiinote.commonviews.StorageWindowController;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.ShareDialogs;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.leftmenu.LeftMenuState;
import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.backup.BackupManager;
import com.selrara.fiinote.widgets.ClipboardManager2;
import com.selrara.fiinote.widgets.DateUtil;
import com.selrara.fiinote.widgets.StateListener;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.Calendar;

public class CalendarActivity extends Activity implements	ActivityCallback, StateListener 
{
	/**
	 * Registered for ACTION_SCREEN_OFF at the end of a successful onCreate and unregistered in
	 * onDestroy; it stays null when storage init failed.
	 */
	private BroadcastReceiver screenOffReceiver;
	/**
	 * At most one alarm dialog exists: showAlarm dismisses the previous one, and onPause dismisses
	 * and drops it.
	 */
	private com.selrara.fiinote.alarm.AlarmDialog alarmDialog;

	/**
	 * Result of NoteStorage.init: 0 lets onResume run normally, a positive code other than 6 shows
	 * a file error dialog, and 6 or a negative code relaunches FiiNote.
	 */
	private int initResult;
	/**
	 * It lets the first onResume reuse onCreate's init result instead of calling NoteStorage.init
	 * again and saving a page right after creation.
	 */
	private boolean needsInit;// true until the first resume after onCreate

	/**
	 * Static, so every instance shares it; it is recomputed as screen width greater than height in
	 * onCreate and on orientation changes, and rebuildViews reads it.
	 */
	public static boolean landscape;
	/**
	 * True when the current book's layout value is 1; it is also handed to ThemeColors.
	 */
	public boolean dualPane;
	public int themeColor;
	public boolean pendingRefresh, pendingRelayout;
	/**
	 * Obtained only after a successful storage init; onResume uses it to decide how an
	 * auto-unlocking alarm shows over the lock screen.
	 */
	private KeyguardManager keyguardManager;

	public FrameLayout container;
	public CalendarPageView pageScrollFrame;
	public ColorPicker colorPicker;
	/**
	 * Square ARGB_8888 bitmap 200 dp on a side, created in onCreate and recycled by
	 * releaseResources.
	 */
	public Bitmap bitmap;
	public PageController pageController;


	public int state = 0;

	/**
	 * Holds the front and back bitmaps that releaseResources recycles.
	 */
	public final BitmapCache cache = new BitmapCache();
	public com.selrara.fiinote.pen.DrawableResolver drawableResolver = com.selrara.fiinote.drawing.Constants.ItemRendererRegistry.defaultTool;
	public final com.selrara.fiinote.calendar.model.CalendarModel calendarModel = new com.selrara.fiinote.calendar.model.CalendarModel(this);
	public final com.selrara.fiinote.alarm.AlarmScheduler alarmScheduler = new com.selrara.fiinote.alarm.AlarmScheduler(this); 
	public final com.selrara.fiinote.search.SearchCache snippetCache = new com.selrara.fiinote.search.SearchCache();
	public CategoryBrowser categoryBrowser = new com.selrara.fiinote.category.CategoryBrowser(this);
	public final StorageWindowController storageWindow = new com.selrara.fiinote.commonviews.StorageWindowController(this);
	public final PopupHelper popupHelper = new PopupHelper(this);

	public final GuideWindowController guideWindow = new GuideWindowController(this);
	public final LockScreenController lockScreen = new LockScreenController(this);

	/**
	 * Returned by getClipboard; onPause stops it, clears it and updates it.
	 */
	public final ClipboardManager2 clipboardManager = new ClipboardManager2(new ClipboardCallback(this));

	/**
	 * Rebuilds the whole content view; it reads landscape and AppSettings.screenHeight, so callers
	 * update those first.
	 */
	private void rebuildViews( ) 
	{
		// 置空缓存
		CategoryBrowser browser = categoryBrowser;
		// These references point into the previous view tree, so they are cleared before a new
		// tree is inflated.
		browser.anchorView = null;
		browser.adapter.items.clear();

		guideWindow.guideLayout = null;
		storageWindow.guideLayout = null;
		popupHelper.clearWindow();
		lockScreen.clearWindow();

		View view = ViewInflater.inflate(CalendarActivity.this, R.layout.calendar_container_layout);
		// Forces software rendering for the whole tree; setLayerType exists only from Honeycomb,
		// hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			view.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
		}
		setContentView(view);

		// In landscape the left pane is as wide as the screen height, e.g. 720 px on a 1280x720
		// landscape display.
		if ( landscape ) {
			View left = findViewById(R.id.calendar_left_view);
			if(left!=null)
			{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) left.getLayoutParams( );
				params.width = AppSettings.screenHeight;
				left.setLayoutParams( params );
			}

		}

		container = (FrameLayout) findViewById(R.id.container);
		pageScrollFrame = (CalendarPageView) findViewById(R.id.calendar_container);

		int year = -1, month = -1, date = -1;
		Intent intent = getIntent( );
		if ( intent != null ) 
		{
			year = intent.getIntExtra("YEAR",-1);
			month = intent.getIntExtra("MONTH", -1);
			date = intent.getIntExtra("DATE", -1);

		}

		// Only YEAR decides whether the intent supplied a date; without it all three values fall
		// back to today.
		if(year==-1)
		{
			Calendar c = Calendar.getInstance( );
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			date = c.get(Calendar.DATE);
		}

		// The intent's MONTH is treated as zero-based like Calendar.MONTH, since both get +1 here,
		// e.g. March arrives as 2 and is passed as 3; this show call passes false where goPrevious
		// and goNext pass true.
		PageController controller=new PageController(this, pageScrollFrame);

		controller.show(
				DateUtil.toDayNumber(
						year, 
						month+1,
						date), 
				false);

		categoryBrowser.refresh();
	}

	public final void goPrevious( ) 
	{
		// The year, month and day array goes to toDayNumber unchanged, without the +1 that
		// rebuildViews adds.
		int[] ymd = pageController.previousDate();
		pageController.show(
				DateUtil.toDayNumber(
						ymd[0], 
						ymd[1], 
						ymd[2]), 
				true);
	}

	public final void goNext( ) 
	{
		int[] ymd = pageController.nextDate();
		pageController.show(
				DateUtil.toDayNumber(
						ymd[0], 
						ymd[1], 
						ymd[2]), 
				true);
	}

	/**
	 * Starts a 250 ms scroll and posts PrevPageTask after 180 ms, before the animation has ended;
	 * e.g. width 720, scrollX 0 and density 2 give an offset of -720 - 0 - 30 = -750.
	 */
	public final void scrollToPrev( ) 
	{
		ScrollFrameLayout sfl = pageScrollFrame;
		int left = sfl.getScrollX();
		int width = sfl.getWidth();
		int offset = (int)(-width - left - AppSettings.density * 15);
		sfl.animateScroll(left, offset, 250);
		pageScrollFrame.postDelayed(new PrevPageTask(this), 180);
	}

	/**
	 * Mirror of scrollToPrev with a 25 dp margin, e.g. width 720, scrollX 0 and density 2 give 720
	 * - 0 + 50 = 770.
	 */
	public final void scrollToNext( ) 
	{
		ScrollFrameLayout sfl = pageScrollFrame;
		int left = sfl.getScrollX();
		int width = sfl.getWidth();
		int offset = (int)(width - left + AppSettings.density * 25);
		sfl.animateScroll(left, offset, 250);
		pageScrollFrame.postDelayed(new NextPageTask(this), 180);
	}

	/**
	 * Returns false and does nothing when y and m equal the month view's current year and month,
	 * so a different day in the same month never moves the page.
	 */
	public final boolean navigateTo( int y, int m, int d ) 
	{
		PageController pc = pageController;
		int min = pc.monthView.year;
		int mim = pc.monthView.month;
		if ( ( min == y ) && ( mim == m ) ) 
		{
			return false;
		}
		// The task carries both the target date and the old year and month, and runs 180 ms later.
		pageScrollFrame.postDelayed(
				new NavigateTask(
						this, 
						y, 
						m, 
						d, 
						min, 
						mim), 
				180);
		return true;
	}

	/**
	 * The path reaches the editor through AppSettings.setCurrentPage, not as an intent extra;
	 * resources are released before this activity finishes.
	 */
	public final void openNote( String path ) 
	{
		ShareDialogs.dismissAll(this);

		Intent intent = getIntent( );
		if ( intent != null ) {
			ActivityCleaner.finishMatching(intent.cloneFilter( ), 3, 1);
		}
		releaseResources();
		AppSettings.setCurrentPage(path);
		intent = new Intent(CalendarActivity.this, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		startActivity(intent);
		finish();
	}

	/**
	 * The link becomes the host of a fiinote_open URI.
	 */
	public final void openNoteLink( String link ) 
	{
		ShareDialogs.dismissAll(this);
		Intent intent = getIntent( );
		if ( intent != null ) {
			ActivityCleaner.finishMatching(intent.cloneFilter( ), 3, 1);
		}
		releaseResources();
		intent = new Intent(CalendarActivity.this, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		Uri uri = Uri.parse("fiinote_open://" + link);
		intent.setData(uri);
		startActivity(intent);
		finish();
		// Only links "3", "21" and "22" slide in from the right; every other link opens without
		// animation.
		if ( link.equals("3") || link.equals("21") || link.equals("22") ) {
			overridePendingTransition(R.anim.right_to_left, R.anim.a_right_to_left);
		} 
		else 
		{
			overridePendingTransition(0, 0); // 无动画
		}
	}

	/**
	 * With complete set, ActivityCleaner cleans up and finishes with a null filter; otherwise only
	 * activities matching this intent's filter are targeted.
	 */
	public final void openBrowser( boolean complete ) 
	{
		ShareDialogs.dismissAll(this);
		if(complete)
		{
			ActivityCleaner.clean();
			ActivityCleaner.finishMatching(null, 5, 2);
		}
		else
		{
			Intent intent = getIntent( );
			if ( intent != null ) {
				ActivityCleaner.finishMatching(intent.cloneFilter( ), 3, 2);
			}
		}
		releaseResources();
		startActivity(new Intent(this, BrowserActivity.class));
		finish();
	}

	@Override
	public final ClipboardManager2 getClipboard( ) 
	{
		return clipboardManager;
	}

	/**
	 * 释放缓存的位图,关闭当前活动前需要执行此方法
	 */
	@Override
	public final void releaseResources( ) 
	{
		snippetCache.clear();
		if (bitmap != null) 
		{
			bitmap.recycle();
			bitmap = null;
		}
		BitmapCache c = cache;
		if (c.front != null) {
			c.front.recycle();
			c.front =null;
		}
		if (c.back != null) {
			c.back.recycle();
			c.back = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent event ) 
	{
		// While any overlay window is showing, keys go through normal dispatch. Otherwise SEARCH
		// and MENU are consumed on ACTION_DOWN only.
		boolean ret = true;
		if ( storageWindow.isShowing() || popupHelper.isShowing() || guideWindow.isShowing() || lockScreen.isShowing() ) 
		{
			ret = super.dispatchKeyEvent(event);
		}
		else
		{ 
			int keyCode = event.getKeyCode( );
			// Hides the category browser, then builds a SearchPanel on the newly shown search
			// layout.
			if ( ( keyCode == KeyEvent.KEYCODE_SEARCH ) && event.getAction( ) == KeyEvent.ACTION_DOWN ) 
			{
				categoryBrowser.hide(true);
				View view = pageScrollFrame.showLayout(R.layout.search, true, true, pageScrollFrame.panelParent, false);
				new com.selrara.fiinote.leftmenu.SearchPanel(this, view, 0, null, 0, 0, null);
			} 
			else if ( ( keyCode == KeyEvent.KEYCODE_MENU ) && event.getAction( ) == KeyEvent.ACTION_DOWN ) 
			{
				// Closes the side panel and the category browser, switches the page controller to
				// mode 0 and reselects the month view's selected day.
				pageScrollFrame.closeMenu(true);
				categoryBrowser.hide(true);
				PageController controller = pageController;
				controller.setMode(0);
				controller.select(controller.monthView.selectedDay);
			} 
			else 
			{
				ret = super.dispatchKeyEvent(event);
			}
		}
		return ret;
	}

	/**
	 * Opens the same panel as the SEARCH key, but leaves the category browser as it is.
	 */
	public final void showSearchPanel( ) {
		View view = pageScrollFrame.showLayout(R.layout.search, true, true, pageScrollFrame.panelParent, false);
		new com.selrara.fiinote.leftmenu.SearchPanel(this, view, 0, null, 0, 0, null);
	}
	
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) 
    {
    	// The category menu handler sees each result first; only results it does not consume are
    	// routed below.
    	if(!categoryBrowser.menuHandler.onActivityResult(requestCode,resultCode,data))
    	{
    		if ( ( ( requestCode == 17 ) || 
    				( requestCode == 16 ) ) || 
    				( requestCode == 18 ) ) 
    		{
    			LeftMenuState.handleResult( this, requestCode, resultCode, data );
    		} 
    		else if ( 20 == requestCode || 22 == requestCode || 21 == requestCode ) //导出
    		{
    			if ( resultCode == RESULT_OK && data != null ) 
    			{
    				String path = ViewUtils.resolvePath(this, data.getData());
    				if ( path != null ) 
    				{
    					AppSettings.setExportDir(path);
    					BackupManager.backup( this, path, 1 + requestCode - 20);
    				}
    			} 
    		} 
    		else if( 19 == requestCode ) 
    		{
    			if ( resultCode == RESULT_OK && data != null ) 
    			{
    				String path = ViewUtils.resolvePath(this, data.getData());
    				if (path != null) 
    				{
    					BackupManager.restoreFile(this,path);
    				}
    			}
    		}
    	}
    }

	/**
	 * Back closes the topmost layer in a fixed order: lock screen, storage window, guide window,
	 * side panel, popup, then category browser; the app exits only when none is open and the page
	 * controller does not handle back.
	 */
	@Override
	public void onBackPressed() 
	{
		if ( lockScreen.isShowing() ) 
		{
			lockScreen.onBack();
		} 
		else if ( storageWindow.isShowing() ) 
		{
			storageWindow.hide();
		} 
		else if ( guideWindow.isShowing( ) ) 
		{
			guideWindow.hideImmediately();
		} 
		else if ( pageScrollFrame.isPanelShowing() ) 
		{
			pageScrollFrame.closeMenu(false);
		} 
		else if ( popupHelper.onBack() ) 
		{
			// handled by the popup helper
		}
		else 
		{
			if ( categoryBrowser.isShowing() ) 
			{
				categoryBrowser.hide(true);
			} 
			else 
			{
				if ( !pageController.handleBack() ) 
				{
					ActivityCleaner.exitApp( this );
				}
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration config ) 
	{
		Log.d("FreeNote", "onConfigurationChanged");
		super.onConfigurationChanged(config);
		// Acts only when the orientation differs from the stored flag; the flag itself is then
		// recomputed from the refreshed DisplayMetrics sizes.
		if ( landscape != ( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) ) 
		{
			DisplayMetrics dm = getResources( ).getDisplayMetrics( );
			AppSettings.displayWidth = AppSettings.screenWidth = dm.widthPixels;
			AppSettings.displayHeight = AppSettings.screenHeight = dm.heightPixels;

			landscape = AppSettings.screenWidth > AppSettings.screenHeight;

			boolean show = categoryBrowser.isShowing();

			rebuildViews( );
			// The category browser is reopened on the calendar path when it was showing before the
			// rebuild.
			if ( show ) 
			{
				categoryBrowser.show("##calendar/", true, false);
			}
			ActivityHelper.onPageOpened( this, "##calendar/" );
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item ) 
	{
		boolean flag = true;
		int id = item.getItemId();
		// The category menu handler sees every ID first; 25 and 26 are the items that
		// onCreateContextMenu adds for the calendar.
		if ( !categoryBrowser.menuHandler.onItemSelected(id) ) 
		{
			switch ( id ) 
			{
			//new task
			case 25:
				pageController.monthView.editor.newTask(true);
				break;
				//new page
			case 26:
				pageController.monthView.editor.newPage();
				break;
			default:
				flag = super.onContextItemSelected(item);
			}
		}
		return flag;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState ); 
		
		StoragePaths.initPaths( this );
		Log.d("FreeNote", "CalendarActivity onCreate");
	
		needsInit = true;
		initResult = NoteStorage.init( this, false );
		// On failure only an empty view is set, and pageController, the keyguard manager and the
		// receiver stay unset; onResume then shows an error or relaunches FiiNote.
		if ( initResult != 0 ) 
		{
			View view = new View(this);
			setContentView(view);
			return;
		} 

		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		// Launches carrying FLAG_ACTIVITY_NEW_TASK keep their default transition.
		if ( ( getIntent( ).getFlags( ) & Intent.FLAG_ACTIVITY_NEW_TASK ) != Intent.FLAG_ACTIVITY_NEW_TASK ) 
		{
			overridePendingTransition(0, 0); // 无动画
		}

		bitmap = Bitmap.createBitmap( (int)( 200 * AppSettings.density),  (int)( 200 * AppSettings.density), Bitmap.Config.ARGB_8888);
		com.selrara.fiinote.editor.core.write.WriteState.getInstance().apply(this, 100);
		colorPicker = new com.selrara.fiinote.colorpicker.ColorPicker(this);

		BgView.resetCache( );

		getWindow( ).setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN ); // 日历界面不允许弹出输入法
		// requestWindowFeature must run before setContentView, which rebuildViews calls later in
		// this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		dualPane = DataManager.getInstance( ).find(AppSettings.currentBook,null).layout == 1;
		ThemeColors.setDualPane(dualPane);

		themeColor = ThemeColors.toDisplayColor(colorPicker.getColor());
		DisplayMetrics dm = getResources( ).getDisplayMetrics( );
		// Screen sizes and landscape must be set before rebuildViews, which reads them.
		AppSettings.displayWidth = AppSettings.screenWidth = dm.widthPixels;
		AppSettings.displayHeight = AppSettings.screenHeight = dm.heightPixels;

		landscape = AppSettings.screenWidth > AppSettings.screenHeight;
		rebuildViews( );
		screenOffReceiver = new ScreenOffReceiver( this );
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

	}
	
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Drops anything the superclass added; the category browser's anchor view gets the
		// category menu, and any other view gets the page date as the header plus items 25 and 26.
		menu.clear();
		if ( v == categoryBrowser.anchorView ) 
		{
			categoryBrowser.menuHandler.onCreateContextMenu(menu);
		} 
		else 
		{
			Calendar calendar = pageController.getCalendar();
			menu.setHeaderTitle(DateFormat.format(DateFormats.pattern,calendar.getTime()).toString());
			menu.add(0, 25, 0, R.string.new_task);
			menu.add(0, 26, 0, R.string.new_page);
		}
	}

	@Override
	protected void onDestroy( ) 
	{
		super.onDestroy( );
		// The receiver is null when storage init failed in onCreate.
		if ( screenOffReceiver != null ) 
		{
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}
		releaseResources();
		Log.d("FreeNote", "CalendarActivity onDestroy");
	}

	@Override
	protected void onNewIntent( Intent intent ) 
	{
		// Only stores the intent; the next onResume reads its URI, and a later rebuildViews reads
		// its date extras.
		setIntent( intent );
	}

	@Override
	public void onPause( ) 
	{
		super.onPause();

		clipboardManager.stop( );
		clipboardManager.clear();
		clipboardManager.update( true, false );

		// The scheduler is started again in onResume.
		alarmScheduler.stop();

		if ( alarmDialog != null ) 
		{
			alarmDialog.dismiss();
			alarmDialog = null;
		}

	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) 
	{
		ViewUtils.onPermissionsResult( this ,grantResults );
	}

	@Override
	public void onResume( ) 
	{
		super.onResume();

		// NoteStorage.init runs again only on resumes after the first and only while the earlier
		// result was 0; a nonzero result falls through to the branches below.
		if ( initResult == 0 && ( needsInit || ( initResult = NoteStorage.init( this, false ) ) == 0 ) ) 
		{
			// On later resumes the current page is saved first, and a failed save is reported in a
			// toast.
			if ( pageController.page != null && !needsInit && !pageController.page.save( CalendarActivity.this ) ) 
			{
				Toast.makeText(CalendarActivity.this, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
			}
			needsInit = false;

			alarmScheduler.start( );

			ActivityHelper.onPageOpened( CalendarActivity.this, "##calendar/" );

			Intent intent = getIntent( );
			Uri data = intent.getData( );
			// With no URI the activity alarm is reset; an alarm or snooze URI carries the alarm ID
			// as its host.
			if ( data == null ) 
			{
				AlarmStore.resetActivityAlarm(this);
			}
			else if ( "fiinote_alarm".equals( data.getScheme( ) ) || "fiinote_snooze_alarm".equals( data.getScheme( ) ) ) 
			{
				String alarmId = data.getHost( );
				AlarmEntry ae = AlarmStore.getInstance().findById(alarmId);

				// On Jelly Bean and later, a secure keyguard only gets FLAG_SHOW_WHEN_LOCKED while
				// a locked non-secure one is dismissed; earlier versions, which lack these
				// keyguard queries, get both flags.
				if (ae != null && ae.unl ) 
				{
					Log.d("FreeNote", "auto unlock reason: alarm auto unlock");
					if ( keyguardManager.inKeyguardRestrictedInputMode( ) ) 
					{
						if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) 
						{
							if ( keyguardManager.isKeyguardSecure( ) ) 
							{
								getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED	);
							} 
							else if ( keyguardManager.isKeyguardLocked( ) ) 
							{
								getWindow( ).addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
							}
						} 
						else 
						{
							getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
						}

					}
				}

				ActivityCleaner.clean();

				showAlarm(alarmId);
			}
			else
			{
				String host = data.getHost( );
				try 
				{
					// Host "1" opens the alarm setup panel with a new entry for now, built from
					// the saved settings.
					if ( "1".equals( host ) ) 
					{
						View view = pageScrollFrame.showLayout( R.layout.alarm_set, true, true, pageScrollFrame.panelParent, false );
						AlarmEntry entry = new AlarmEntry( Calendar.getInstance( ), false, 
								AppSettings.load(this).ringTime,
								AppSettings.load(this).volMode,
								AppSettings.load(this).snoozeWhenCall,
								AppSettings.load(this).autoUnlockPhone );
						new LeftMenuState( this, view, entry, false );
					}
				} 
				catch ( Exception e )
				{

				}

				AlarmStore.resetActivityAlarm(this);
			}

		}
		else if ( initResult >= 0 && initResult != 6 ) 
		{
			DialogHelper.showFileErrorDialog(CalendarActivity.this, initResult);
		} 
		else 
		{
			Intent intent = new Intent(CalendarActivity.this, FiiNote.class);
			intent.putExtra("RUN_SELF", true);
			startActivity(intent);
			releaseResources();
			finish();
		}

	}

	public final void showAlarm( String alarmId ) 
	{
		if(alarmDialog != null)
			alarmDialog.dismiss();
		alarmDialog = new com.selrara.fiinote.alarm.AlarmDialog(this, alarmId);
		alarmDialog.show();
	}
}

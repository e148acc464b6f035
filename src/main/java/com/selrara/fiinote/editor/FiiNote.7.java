package com.selrara.fiinote.editor;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.category.CategoryManager;
import com.selrara.fiinote.category.DrawableSpan;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.commonviews.BgView;
import com.selrara.fiinote.editor.core.AddMenu;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.editor.core.EditorCore;
import com.selrara.fiinote.editor.core.HandMenu;
import com.selrara.fiinote.editor.core.PicView;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.core.TextBox;
import com.selrara.fiinote.editor.gesture.GestureHandler;
import com.selrara.fiinote.editor.gesture.GestureState;
import com.selrara.fiinote.editor.render.ActivityHelper;
import com.selrara.fiinote.editor.helper.pen.PenDetector;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.editor.topmenu.MessageBar;
import com.selrara.fiinote.editor.topmenu.TopMenuController;
import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.render.assets.AssetLoader;
import com.selrara.fiinote.render.items.ItemRendererRegistry;
import com.selrara.fiinote.request.RequestHandler;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.util.ViewUtils;
import java.util.Arrays;

/**
 * Main editor activity. onCreate takes one of several early exits (pick request, signature
 * mismatch, splash, storage or account error), each setting lineSpacing to its own value and
 * showing an empty or splash view instead of the editor.
 */
public class FiiNote extends FiiNoteBase{

	public CommandBar topMenu3;
	private BroadcastReceiver broadcastReceiver;

	public boolean editLocked;
	private boolean needsRestart;
	private boolean fromBrowser;

	public View contentView;	

	public SpanTouchHelper contentHelper;

	public DocumentController documentController;

	public ScrollFrameLayout scrollFrame;

	public int cursorColumn;

	public int cursorRow;

	public SpannableStringBuilder pauseIcon;

	public SpannableStringBuilder playIcon;

	private KeyguardManager keyguardManager;

	public BgView background;

	public HandMenu handMenu;

	public AddMenu addMenu;

	public Throwable error;

	private boolean firstLaunch = true;

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);

		// picView is only assigned late in onCreate and never on the early-exit paths, so it can
		// still be null here.
		if(editor.picView != null){

			editor.picView.closeMenu();
		}
	}

	@Override  
	public void onConfigurationChanged(Configuration newConfig)  
	{  
		super.onConfigurationChanged(newConfig);

		// Only the current size is refreshed on rotation; initialScreenWidth and
		// initialScreenHeight keep the values from onCreate.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		AppSettings.screenWidth = displayMetrics.widthPixels;
		AppSettings.screenHeight = displayMetrics.heightPixels;
	}

	public final TopMenuController topMenuController = new TopMenuController(this);
	public EditorScreen autoSaver;

	public final RequestHandler requestHandler = new RequestHandler(this);

	public CategoryManager categoryManager = new CategoryManager(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		boolean pickFlag = false;

		// The blank-view exit is taken only for GET_CONTENT or PICK intents that also carry the
		// boolean extra "FiiNote" set to true.
		if(Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()) || Intent.ACTION_PICK.equals(getIntent().getAction()))
			pickFlag = getIntent().getBooleanExtra("FiiNote", false);
		if(pickFlag){
			lineSpacing = 3;
			setContentView(new View(this));
			return;
		}

		// Refuse to run when the package signature does not match the expected one
		try {
			// An exception while reading the signature is caught and ignored, so startup then
			// continues.
			if(!Arrays.equals(getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray(), AppSettings.signature)){
				lineSpacing = 16;
				setContentView(new View(this));
				return;
			}
		} catch (Exception e) {
		}

		boolean noFlash = this.getIntent().getBooleanExtra("NO_FLASH", false);

		// The splash is skipped when the caller passes NO_FLASH, when the home directory already
		// exists, or when ViewUtils reports ready.
		if(noFlash || StoragePaths.getHomeDir(this).exists() || ViewUtils.isReady(this)){

			ViewUtils.prepare(this);

		}else{
			// Splash screen shown on the first start
			lineSpacing = 17;
			AppSettings.getSettings(this);
			
			FrameLayout root = new FrameLayout(this);
			root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			root.setBackgroundColor(0xFFECD900);
			ImageView iv = new ImageView(this);		
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			int resid;
			if(!"zh".equals(AppSettings.languageCode)){
				resid = R.drawable.flash_en;
			}else
				resid = "CN".equals(AppSettings.countryCode) ? R.drawable.flash_cn : R.drawable.flash_hk;	

			iv.setImageResource(resid);
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			AppSettings.screenWidth = displayMetrics.widthPixels;
			AppSettings.screenHeight = displayMetrics.heightPixels;
			// Sizes follow the shorter screen side. For a 1080 px side: w = min(950, 370) = 370, h
			// = 370*360/475 = 280, keeping the 475:360 image ratio.
			int w = Math.min(950, (int)((Math.min(AppSettings.screenWidth, AppSettings.screenHeight) * 0.343f)));		
			int h = w * 360 / 475;
			int marginBottom = Math.min(736, (int)((Math.min(AppSettings.screenWidth, AppSettings.screenHeight) * 0.318f)));
			// Same 1080 px side: min(736, 343) = 343, then 343*77/368 = 71 px.
			marginBottom = marginBottom * 77 / 368;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);	
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			lp.bottomMargin = marginBottom;
			iv.setLayoutParams(lp);
			TextView poweredBy = new TextView(this);
			poweredBy.setText("Powered by " + AppSettings.serverHost);
			poweredBy.setTextSize(11);
			poweredBy.setTextColor(Color.BLACK);
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);	
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			lp.bottomMargin = marginBottom;
			poweredBy.setLayoutParams(lp);
			root.addView(iv);
			root.addView(poweredBy);
			setContentView(root);
			
			boolean showGDPRMessage = false;
			
			// firstLaunch is an instance field, so the terms check runs at most once per activity
			// instance.
			if(firstLaunch){
				firstLaunch = false;
				
				if(AppSettings.autoSyncEnabled && ! AppSettings.getSettings(null).termsAccepted){
					showGDPRMessage = true;
				}
			}
			
			if(showGDPRMessage){
				// Ask the user to agree to the terms before going on
				Context context = this;
				// The Holo dialog theme exists only from API 11, so older devices use the activity
				// context as is.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
				TextView tv = new TextView(context);
				tv.setGravity(Gravity.TOP);
				tv.getPaint().setTextSize(16 * AppSettings.density);
				tv.setLineSpacing(0, 1.2f);
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				int padding = (int)(10 * AppSettings.densityBase);
				lp.bottomMargin = lp.rightMargin = lp.topMargin =lp.leftMargin = padding;
				tv.setLayoutParams(lp);
				FrameLayout fl = new FrameLayout(context);
				fl.addView(tv);
				SpannableStringBuilder ssb = new SpannableStringBuilder(context.getString(R.string.gdpr_content));
				int start = TextUtils.indexOf(ssb, "*1*");
				if(start != -1){
					ssb.replace(start, start + 3, 
							SpanUtils.link(context.getString(R.string.terms_service), new URLSpan("https://" + AppSettings.serverHost + "/#/terms")));
					// Searched after the first replace, because inserting the link shifts every
					// later index.
					start = TextUtils.indexOf(ssb, "*2*");
					ssb.replace(start, start + 3,
							SpanUtils.link(context.getString(R.string.terms_private), new URLSpan("https://" + AppSettings.serverHost + "/#/terms")));
				}
				tv.setText(ssb);
				// Not cancelable, so the user must pick agree or not agree before anything else
				// happens.
				new AlertDialog.Builder(context).setView(fl).setTitle(R.string.gdpr_title).setNegativeButton(R.string.notagree, new ExitDialogListener(this)).setPositiveButton(R.string.agree, new ResetDataListener(this)).setCancelable(false).create().show();				
			}else{
				ViewUtils.prepare(this);
			}	

			// Setup ends here on the splash path; the editor is built on a later start.
			return;
		}

		keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

		if(AppSettings.currentItemKey == null){
			AppSettings.pageChanged = true;
		}

		requestHandler.start();

		StoragePaths.initPaths(this);
		AppSettings.refresh();
		BgView.init();

		// ADJUST_RESIZE shrinks the window when the soft keyboard opens, and STATE_HIDDEN keeps it
		// closed at start.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);  

		// Window features must be requested before any content is set, which is why this precedes
		// every setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(AppSettings.getSettings(this).fullScreen){
			setFullScreen(true);
		}

		editLocked = true;

		// A result of -1 only marks needsRestart and setup goes on; any other non-zero value
		// becomes lineSpacing and ends setup.
		int e = NoteStorage.init(this, true);

		if(e == -1){
			needsRestart = true;
		} else{
			needsRestart = false;
			if(e != 0){
				editLocked = false;
				lineSpacing = e;
				setContentView(new View(this));
				return;
			}else if(CloudAccount.getInstance().hasAccountError(Long.MAX_VALUE)){
				editLocked = false;
				lineSpacing = 14;
				setContentView(new View(this));
				return;
			}
		}

		fromBrowser = true;

		Notifier.init(this, false);

		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Three chars: the drawable covers only the object replacement char at index 1, the
		// background spans all three.
		pauseIcon = new FiiSpannableStringBuilder(" \ufffc ");
		pauseIcon.setSpan( new DrawableSpan( getResources().getDrawable(R.drawable.option2), 0, 0, 0xF0B0B0B0), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		pauseIcon.setSpan(new BackgroundColorSpan(0xF0B0B0B0), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		playIcon = new FiiSpannableStringBuilder(" \ufffc ");
		playIcon.setSpan( new DrawableSpan( getResources().getDrawable(R.drawable.play2), 0, 0, 0xF0B0B0B0), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		playIcon.setSpan(new BackgroundColorSpan(0xF0B0B0B0), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


		gestureState = new GestureState(this);

		contentHelper = new SpanTouchHelper(this);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		AppSettings.screenWidth = AppSettings.initialScreenWidth = displayMetrics.widthPixels;
		AppSettings.screenHeight = AppSettings.initialScreenHeight = displayMetrics.heightPixels;

		// True when the screen starts in landscape, with width greater than height.
		hasFocus = AppSettings.initialScreenWidth > AppSettings.initialScreenHeight;

		topMenuController.updateLayoutMetrics();


		Log.d("FreeNote", "FiiNote onCreate");

		colorPicker = new ColorPicker(this);

		AssetLoader.load(getAssets());
		ItemRendererRegistry.init(this, colorPicker);

		EditorCore.init();

		ActivityHelper.init(this);

		try{
			stateHolder.init();

			hardwareKeyboard = this.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;

			View activeContentView = ViewInflater.inflate(this, R.layout.note_layout);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				// Renders this view tree in software instead of with hardware acceleration.
				activeContentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			setContentView(activeContentView);

			pasteBar = (TextView)findViewById(R.id.text_select_hint);
			scrollFrame = (ScrollFrameLayout)findViewById(R.id.scroll_page_view);
			editor = (Editor)findViewById(R.id.editor);
			handMenu = (HandMenu)findViewById(R.id.handmenu);
			addMenu = (AddMenu)findViewById(R.id.addmenu);

			contentView = findViewById(R.id.prev_page_preview);

			gestureHandler = new GestureHandler(this);

			AppSettings.setScrollFrame(scrollFrame);

			scrollFrame.getViewTreeObserver().addOnGlobalLayoutListener( new RelayoutListener(this));

			// setOnDragListener exists only from API 11.
			if(Build.VERSION.SDK_INT >= 11){
				editor.setOnDragListener(new DragListener(this));
			}

			background = (BgView)findViewById(R.id.editNoteLayout);
			background.setLongClickable(false);
			registerForContextMenu(background);

			PenDetector p = PenDetector.instance;
			// The detector watches the background's parent and routes input to the editor.
			p.attach((ViewGroup)background.getParent());		
			p.target = editor;

			editor.inputHandler.init();
			editor.calcPanel.init();

			topMenuController.refresh();

			topMenu3 = new CommandBar(this);
			topMenu = new MessageBar(this);

			documentController  =  new DocumentController(this);		

			autoSaver = new EditorScreen(this);		

			editor.picView = (PicView)findViewById(R.id.editor_picview);

			registerForContextMenu(editor.picView);

			TextBox input = (TextBox)findViewById(R.id.textbox);

			editor.tableEditor.textBox = input;

			Paint paint = input.getPaint();

			paint.setTextSize(22 * AppSettings.density);

			paint.setLinearText(true);

			editor.setLinkTextColor(AppSettings.getSettings(null).linkColor);

			// With no editor paint, only the editor text size is set; link colors are then left
			// unset on both views.
			if(editor.getPaint() != null){
				editor.tableEditor.textBox.setLinkTextColor(AppSettings.getSettings(null).linkColor);
				editor.tableEditor.textBox.getPaint().linkColor = editor.getPaint().linkColor = AppSettings.getSettings(null).linkColor;
				editor.getPaint().setTextSize(22 * AppSettings.density);

			}else
				editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * AppSettings.density);

			broadcastReceiver = new ScreenOffReceiver(this);

			registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));		

			categoryManager.load();

			// Held at 0 while the first note is shown and the menus are set up, then set to -1 at
			// the end.
			currentMode = 0;

			AppSettings.currentItem = new NoteItem(AppSettings.currentItemKey, null, null, null);

			updateMenuIcon();

			showSelectedNote();

			editor.applyTextColor();

			topMenuController.setTypeface( AppSettings.loadTypeface(AppSettings.currentItem.getTypefaceName()));
			topMenuController.toggleMenu(false, AppSettings.currentItem.getMenuState());

			AppSettings.refresh();

			currentMode = -1;

			if(AppSettings.getSettings(null).helpNotify){
				// Cleared before posting, so the notification is posted only once.
				AppSettings.setHelpNotify(false);
				Notifier.post(this, "##notes/##all", Notifier.query(this, "##notes/##all", false), false);
			}

		}catch(Throwable t){
			// Any failure while building the editor is kept in error; the activity stays open
			// instead of crashing.
			lineSpacing = 2;
			error = t;
		}
	}
}

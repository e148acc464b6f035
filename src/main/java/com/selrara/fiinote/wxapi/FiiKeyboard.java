/*
 * An input method service that replaces the keyboard with a handwriting note editor, shown through
 * the candidates view instead of an input view. onStartInput accepts only plain text fields in
 * three specific host packages; every other field makes it switch back to another keyboard. Each
 * time the window opens, loadDocument prepares a scratch note with a null id in the shared
 * AppSettings.currentNote and shows the handwriting overlay. When the window hides, saveAndClose
 * stores the note's zoom and deletes its file. Editor components reach this service through
 * ImeHost, whose accessors below mostly read and write plain fields, and hideKeyboard sends the
 * finished note to the host.
 */
package com.selrara.fiinote.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.app.AppDetector;
import com.selrara.fiinote.widgets.ClipboardManager2;
import com.selrara.fiinote.colorpicker.ColorDialog;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.resources.AssetLoader;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.EditorPreferences;
import com.selrara.fiinote.editor.EditorTaskHost;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.core.Editor;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.core.write.WriteState;
import com.selrara.fiinote.editor.gesture.GestureHandler;
import com.selrara.fiinote.editor.action.EditActionRecorder;
import com.selrara.fiinote.storage.ActivityHelper;
import com.selrara.fiinote.editor.render.pen.PenDetector;
import com.selrara.fiinote.editor.topmenu.MessageBar;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.capture.ImageInserter;
import com.selrara.fiinote.text.IconCache;
import com.selrara.fiinote.layout.ViewInflater;

import java.io.File;
import java.util.List;

/**
 * Implements ImeHost, so collaborators that receive this instance read and change its mode, sizes
 * and flags through the accessor methods below rather than through the fields.
 */
public class FiiKeyboard extends InputMethodService implements ImeHost {
    protected TextView selectHintView;
    public View rootView;
    public ColorPicker colorPicker;
    /**
     * Time of the last showToast call in milliseconds. While a toast exists, showWindow and
     * onStartInput hide the window if fewer than 1000 ms have passed since then.
     */
    private long toastShownTime;
    public int fontSizeLevel;
    public GestureHandler gestureHandler;
    public Editor editor;
    /**
     * -1 matches no mode, so the first handleKey call always performs a full switch. lastMode
     * starts at 3 until handleKey records a mode that is being left.
     */
    public int mode = -1;
    public int lastMode = 3;
    public int targetApp;
    public MessageBar topMenu;
    private Toast toast;
    /**
     * File path passed to showToast; exit deletes it and asks the media scanner to rescan that
     * path.
     */
    private String pendingFile;
    public final ColorDialog colorPalette;
    public HandwritingCursorOverlay keyHandlerField;
    /**
     * Written by setOrientation and read by getPageSize; applyLayout uses it to place the paste
     * message above the cursor.
     */
    public int viewHeight;
    public final EditorPreferences menuController;
    public final AttachmentPicker cursorHandler;
    public boolean ready;
    public boolean updatingText;
    public boolean selectionActive;
    public boolean hidden;
    public int displayMode;
    public int pageIndex;
    public int keyboardType;
    public int currentStyle;
    public boolean softKeyboard;
    public boolean softKeyboardShown;
    public int lastKeyMode;
    public final EditActionRecorder textEditor;
    public boolean composing;
    public boolean landscape;
    /**
     * Written by setMode, returned by getCandidateCount and passed to sendToKeyboard in
     * hideKeyboard.
     */
    public int requestCode;
    public final ClipboardManager2 clipboardManager;
    public boolean selecting;
    public final EditorTaskHost keyboardUi;
    public boolean autoShow;
    /**
     * cursorHandler stays null, so getAttachmentPicker always returns null. requestCode is -1
     * until setMode is called.
     */
    public FiiKeyboard(){
        // Runs before onCreate, so rootView, editor and topMenu are still null while these
        // collaborators are constructed.
        this.colorPalette=new ColorDialog(this);
        this.menuController = new EditorPreferences(this);
        this.cursorHandler=null;
        this.textEditor=new EditActionRecorder(this);
        this.keyboardUi = new EditorTaskHost(this);
        // Returned by getStatus until setState changes it.
        this.keyboardType=5;
        this.requestCode=-1;
        this.autoShow=true;
        this.clipboardManager = new ClipboardManager2(new KeyboardListenerAdapter(this));
    }
    /**
     * Saves settings, removes the pending file and then gives input to another keyboard, so the
     * host field no longer uses this service.
     */
    public void exit(final boolean toast) {
		AppSettings.save();
		if(this.pendingFile!=null){
			new File(this.pendingFile).delete();
			sendBroadcast( new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile( new File(this.pendingFile))));
		}
		// Before Honeycomb there is no switchToLastInputMethod, so the loop picks the first
		// installed input method from another package that has a non-null id.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// switch to the first input method of another package
	    	List<InputMethodInfo> methodList = ((InputMethodManager) getApplicationContext().getSystemService( Context.INPUT_METHOD_SERVICE))
	    	.getInputMethodList();
			  String myPackage = this.getPackageName();
			  for (InputMethodInfo mi : methodList) {
			    if (mi.getPackageName().equals(myPackage)) {
			      continue;
			    }
				String id = mi.getId();
				if (id == null) {
			      continue;
				}
				switchInputMethod(id);
				break;
			  }
	        
		} else {
			// The token comes from the service's own window. Any failure is printed and swallowed,
			// which leaves this keyboard active.
			try{
		    	 ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)) 
		           .switchToLastInputMethod(this.getWindow().getWindow().getAttributes().token);
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Inflates the note layout and connects the editor, overlay, pen detector and message bar.
	 * onCreate calls it once, and onCreateCandidatesView calls it again when the view has to be
	 * rebuilt.
	 */
	private void setupView(){
		this.rootView=ViewInflater.inflate(this,R.layout.compact_note_layout);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			this.rootView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		// A failure anywhere while wiring the views makes the service switch away through exit
		// instead of showing a half-built editor.
		try{
	    	this.selectHintView = (TextView)this.rootView.findViewById(R.id.text_select_hint);
	    	this.editor=(Editor)this.rootView.findViewById(R.id.editor);
	    	this.keyHandlerField=new HandwritingCursorOverlay(this,this.editor);
	    	this.keyHandlerField.initViews();
	    	// PenDetector is a shared instance. Attaching it to the editor's parent and setting
	    	// its editor sends pen input to this editor.
	    	PenDetector.instance.attach((ViewGroup)this.editor.getParent());
	    	PenDetector.instance.editor=this.editor;
	    	this.topMenu=new MessageBar(this);
	    	this.editor.setLinkTextColor(AppSettings.load(null).linkColor);
	    	// Initial text size of 22 scaled by density; loadDocument replaces it with the note's
	    	// own scale.
	    	this.editor.getPaint().setTextSize(AppSettings.density * 22);

    	      
		}catch(Throwable ex){
			ex.printStackTrace();
	    	this.exit(false);
		}
	}
	
    /**
     * Only a scratch note (null id) has its zoom remembered as the IME page scale. The default
     * zoom of 130 is stored as 0, so loadDocument later treats it as unset. For example, zoom 130
     * stores 0 and zoom 150 stores 150.
     */
    private static void saveAndClose(){
    	if(AppSettings.currentNote!=null){
    		if(AppSettings.currentNote.id==null){
	    		
	        	if(AppSettings.currentNote.zoom==130)
	        		AppSettings.setImePageScale(0);
	        	else
	        		AppSettings.setImePageScale(AppSettings.currentNote.zoom);
    		}
	    	
    		// The delete and reset run for any current note, whether or not its id is null, and
    		// leave currentNote for loadDocument to rebuild.
    		new File(AppSettings.currentNote.getFilePath()).delete();
    		AppSettings.reset();
    	}
    	
    }
	/**
	 * Builds a new note only when there is none or the current one has an id. A scratch note that
	 * is already loaded is kept as it is, so calling this twice does not reset it.
	 */
	private void loadDocument(){
		if(AppSettings.currentNote==null||AppSettings.currentNote.id!=null){
    		AppSettings.currentNote=new NoteItem(null,null,null,null);
    		AppSettings.currentNote.id=null;
    		AppSettings.currentNote.zoom=AppSettings.load(null).imePageScale;
    		// An IME page scale of 0 means no zoom was remembered, so the note falls back to zoom
    		// 130 with line spacing 1.
    		if(AppSettings.currentNote.zoom==0){
    			AppSettings.currentNote.zoom=130;
    			AppSettings.currentNote.lineSpacing=1;
    		}
    		// Loads previous content only when a file already exists at the scratch note's path.
    		if(new File(AppSettings.currentNote.getFilePath()).exists())
    			AppSettings.currentNote.load(0,DataManager.TYPE_NOTE);
    		
    		// Clears the undo history so it cannot reach into the previous note.
    		this.textEditor.clear();
    		WriteState.getInstance().apply(this,AppSettings.currentNote.getTextSize(this.fontSizeLevel));
    		
    		ThemeColors.applyTheme(AppSettings.currentNote.isDark());
    		this.editor.applyTextColor();
    		this.editor.setRTL(AppSettings.currentNote.rightToLeft);
			Typeface tf = AppSettings.loadTypeface(AppSettings.currentNote.getFontName());
			this.editor.setTypeface(tf);
			this.editor.getPaint().setTextSize(AppSettings.currentNote.getScale(this.fontSizeLevel)*22*AppSettings.density);
	    	this.editor.drawer.releaseBitmaps();
    		this.editor.zoom=1f;
    		this.editor.scrollTo(0, 0);
			// updatingText is raised only around setText and the read-back that follows. setZoom
			// skips recording the undo timer while it is set, and isFullscreen reports it.
			this.updatingText=true;
    		this.editor.setLineSpacing(0, AppSettings.brushScales[AppSettings.currentNote.getStyleIndex()]);
    		// Left padding is (leftMargin × scale + 14) × density. For example, margin 10, scale 1
    		// and density 2 give 48 px; the right side gets 14 dp and the top and bottom get 0.
    		this.editor.setPadding((int) (( AppSettings.currentNote.getLeftMargin()*AppSettings.currentNote.getScale(this.fontSizeLevel)+14.0F)*AppSettings.density), (int) (AppSettings.density*0.0F),(int) (AppSettings.density*14.0F),0);
			this.editor.setText(AppSettings.currentNote.text==null?new FiiSpannableStringBuilder():AppSettings.currentNote.text);
			// Stores the editor's own text object back as both text and shownText, so later edits
			// in the editor change the note directly. The cast requires the editor to hold a
			// FiiSpannableStringBuilder.
			AppSettings.currentNote.shownText=AppSettings.currentNote.text=(FiiSpannableStringBuilder) this.editor.getText();
			
        	this.updatingText=false;
			this.editor.setSelection(0);
    		// Switching to 3 first means the switch to 2 always runs the full mode change, even
    		// when mode is already 2, and it records 3 as lastMode, unless ViewModeUtils remaps
    		// these codes.
    		this.handleKey(3,true);
			this.handleKey(2,true);
    	
    		
		}
	}
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Storage paths are set up before settings are saved and reloaded. AppSettings.instance is
    	// cleared so that load(this) reads fresh settings with this context.
    	StoragePaths.initPaths(this);
    	StoragePaths.resolveStorageMode(true);
    	
    	AppSettings.save();
    	IconCache.init(this);
    	AppSettings.instance=null;
    	AppSettings.load(this);
    	DateFormats.init(this,true);
    	CloudAccount.init(this);
    	this.keyboardUi.attach(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
    	// Display and screen sizes both come from the full metrics here; only
    	// onConfigurationChanged caps screenWidth by getMaxWidth.
    	AppSettings.displayWidth=AppSettings.screenWidth=dm.widthPixels;
    	AppSettings.displayHeight=AppSettings.screenHeight=dm.heightPixels;
    	this.landscape=AppSettings.screenWidth>AppSettings.screenHeight;
    		ThemeColors.backgroundColor=-14114353;
    		this.gestureHandler=new GestureHandler(this);
    		this.colorPicker=new ColorPicker(this);
	   	AssetLoader.instance.init(this.getAssets());
		Constants.ItemRendererRegistry.register(this,this.colorPicker );
		// True when the configuration reports a physical keyboard type other than KEYBOARD_NOKEYS;
		// hasHardwareKeyboard returns this value.
		this.softKeyboard=this.getResources().getConfiguration().keyboard!=Configuration.KEYBOARD_NOKEYS; 
		ActivityHelper.init((Activity)null);
    	// Runs last because setupView reads the loaded settings, density and the color picker
    	// registered above.
    	this.setupView();
    	
    }
    /**
     * Re-hides the window when a toast was shown less than one second ago. Any exception from
     * showing is swallowed.
     */
    @Override
    public void showWindow(boolean showInput) {
        try{
    	super.showWindow(showInput);
    	if(this.toast!=null)
    		if(System.currentTimeMillis()- this.toastShownTime <1000)
	       		this.hideWindow();
        }catch(Exception ex){
        	
        }
    }

    /**
     * No extract view; together with onEvaluateFullscreenMode returning false, the editor never
     * takes the full screen.
     */
    @Override
    public View onCreateExtractTextView() {
        return null;
    }
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
      super.onStartInput(attribute, restarting);
      // A field that carries this boolean extra makes the service step aside at once.
      if(attribute.extras!=null&&attribute.extras.getBoolean("FiiNoteIME")){
    	  this.exit(false);
      }else if(attribute.inputType==EditorInfo.TYPE_NULL||(this.toast!=null&&System.currentTimeMillis()- this.toastShownTime <1000)){
    	  this.hideWindow();
      }else{
      DateFormats.init(this,true);
      // Uses the detected host package, or AppDetector.fallbackPackage when detection returns
      // null.
      String packageName=AppDetector.detect(this);
      if(packageName==null)
    	  packageName=AppDetector.fallbackPackage;
      // Only three exact package names are accepted, mapped to targetApp 1, 3 and 2; any other
      // host leaves through exit and returns.
      if("com.tencent.mm".equals(packageName)){
    	  this.targetApp=1;
      }else if("com.facebook.orca".equals(packageName)){
    	  this.targetApp=3;
      }else if("com.whatsapp".equals(packageName)){
    	  this.targetApp=2;
      }else{
    	  this.exit(false);
    	  return;
      }
      // only plain text fields are handled, everything else goes back to the previous keyboard
      if((attribute.inputType&EditorInfo.TYPE_MASK_CLASS)!=EditorInfo.TYPE_CLASS_TEXT){
    	  this.exit(true);
      }else{
    	  // Keeps only the variation bits. For example, TYPE_CLASS_TEXT |
    	  // TYPE_TEXT_VARIATION_PASSWORD exits, while variation 0 (normal text) and the message
    	  // variations not listed here stay.
    	  int type=attribute.inputType&EditorInfo.TYPE_MASK_VARIATION;
    	  if(type==EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME
    			  ||type==EditorInfo.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
    			  ||type==EditorInfo.TYPE_TEXT_VARIATION_PHONETIC
    			  
    			  ||type==EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
    			  ||type==EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
    			  ||type==EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD
    			  ||type==EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

    			  ||type==EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    			  ||type==EditorInfo.TYPE_TEXT_VARIATION_EMAIL_SUBJECT
    			  ||type==EditorInfo.TYPE_TEXT_VARIATION_FILTER
    			  ||type==EditorInfo.TYPE_TEXT_VARIATION_URI
    			  ||type==EditorInfo.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT

    			  ){
    		  this.exit(true);
    	  }
      }
      }
    }

    @Override
    public void onWindowShown() {
    	super.onWindowShown();
    	// Loads or keeps the scratch note before the overlay is shown over the editor.
    	loadDocument();
    	// the keyboard is the handwriting pad: it opens with the note (as FiiNoteIME's does)
    	this.keyHandlerField.show();
    	
    }
    
    @Override
    public void onWindowHidden() {
    	super.onWindowHidden();
    	// Every hide stores the zoom and deletes the note file, so the next onWindowShown starts a
    	// new scratch note.
    	saveAndClose();
   	
    }
    @Override
    public void onDestroy() {
    	// Releases the editor's bitmaps when the editor exists; exceptions during teardown are
    	// ignored.
    	try{
    	super.onDestroy();
    	if(this.editor!=null)
    		this.editor.releaseBitmaps();
    	}catch(Exception e){
    		
    	}
    }
	@Override
	public View onCreateInputView() {
		// The whole UI lives in the candidates view, so no input view is created.
		return null;
	}
	@Override
	public View onCreateCandidatesView() {
		// Returns null before setupView has produced a root view.
		if(this.rootView==null)
			return null;
		ViewParent parent=this.rootView.getParent();
		if(parent!=null){
			// A root view still inside a ViewGroup is detached so it can be returned again. Any
			// other parent type leads to a rebuilt view and a reloaded note.
			if(parent instanceof ViewGroup)
				((ViewGroup)parent).removeView(this.rootView);
			else{
				setupView();
    	    	AppSettings.save();
    			this.loadDocument();	
			}
			
		}
		return this.rootView;
	}
	@Override
	public boolean onEvaluateFullscreenMode() {
		return false;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = getResources().getDisplayMetrics();
		AppSettings.displayWidth=AppSettings.screenWidth=dm.widthPixels;
		AppSettings.displayHeight=AppSettings.screenHeight=dm.heightPixels;
		// screenWidth is capped by getMaxWidth while displayWidth keeps the full width, and
		// landscape is computed from the capped value.
		AppSettings.screenWidth=Math.min(this.getMaxWidth(), AppSettings.screenWidth);
		this.landscape=AppSettings.screenWidth>AppSettings.screenHeight;
	}
	
	
	
	@Override
	public void onInitializeInterface() {
	}
	

	
	
	@Override
	public final EditorTaskHost getToolbar() {
		return this.keyboardUi;
	}

	
	
	/**
	 * The toast view is inflated once and reused. The show time recorded here lets showWindow and
	 * onStartInput keep the window hidden for one second afterwards.
	 */
	public final void showToast(final String file) {
		this.pendingFile=file;
    	 if(this.toast==null){
			 this.toast=Toast.makeText(this, "", Toast.LENGTH_LONG);
    		 View v = LayoutInflater.from(this).inflate(R.layout.facebook_toast, null);
    		this.toast.setView(v);
    		this.toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
    	 }    	 
    	 this.toast.show();
    	 this.toastShownTime=System.currentTimeMillis();
		 
	}

	@Override
	public View findViewById(int id) {
		// Looks only inside rootView, so setupView must have run before any call.
		return this.rootView.findViewById(id);
	}

	@Override
	public final boolean isFullscreen(){
		// Reports updatingText, which is set while loadDocument replaces the text or through
		// setWrap.
		return updatingText;
	}
	@Override
	public final void setReadOnly(final boolean readOnly) {
		// Stored in composing and read back by isBusy.
		this.composing=readOnly;
	}

	@Override
	public final void saveDocument() {
		// Sets lastKeyMode to 0x10, which getWindowWidth then returns.
		this.lastKeyMode=0x10;
	}

	
	@Override
	public final void applyLayout(boolean visible,final int cursorY,final boolean auto) {
		// Showing returns early when the hint is already visible. It hides the overlay, offers a
		// paste message when clips exist, and scales the hint in from its centre over 250 ms.
		if(visible){
			if(this.selectHintView.getVisibility()==View.VISIBLE)
				return;
			this.setKeyboardShown(true);
			if(this.keyboardUi.getClipCount(false)!=0)
				this.topMenu.showMessage((this.getString(android.R.string.paste)),new KeyboardClickListener(this),(int)Math.max(0, this.viewHeight-cursorY-90*AppSettings.density));
			this.selectHintView.setVisibility(View.VISIBLE);
			ScaleAnimation animate = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			animate.setDuration(250);
			this.selectHintView.startAnimation(animate);
		}else{
			if(this.selectHintView.getVisibility()!=View.VISIBLE)
				return;
			// The top menu is hidden only for automatic calls; the hint itself is always hidden.
			if(auto)
				this.topMenu.hide();
			this.selectHintView.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Back closes the handwriting overlay first. Otherwise it discards the note through
		// showKeyboard, which also hides the window.
		if(this.keyHandlerField.isOverlayVisible())
			this.keyHandlerField.hide();
		else
			this.showKeyboard();
	}


	@Override
	public int getCandidatesHiddenVisibility() {
		// Keeps the candidates view visible even when the framework would hide it.
		return View.VISIBLE;
	}

	@Override
	public boolean isFinishing() {
		return false;
	}
	
	@Override
	public final boolean isModified(){
		return true;
	}

	@Override
	public final boolean handleKey(int code, final boolean auto) {
		// Codes 4 and 5 are refused here and return false without any change.
		if(code==4||code==5)
			return false;
		if(ViewModeUtils.needsRemap(code))
			code=2;
		this.topMenu.hide();
		// Asking for the current mode only hides the top menu and reports success.
		if(code==this.mode)
			return true;
		final int oldMode = this.mode;
		if(code!=this.mode)
			this.setKeyboardShown(true);
		if(code==4&&(AppSettings.currentNote==null||AppSettings.currentNote.layer.count==0))
			return false;
		// lastMode remembers only mode 3 or a text mode, which hideMenus later uses to return to
		// text editing.
		if(oldMode==3||ViewModeUtils.isTextMode(oldMode))
			this.lastMode=oldMode;
		this.mode = code;
		if(!ViewModeUtils.isTextMode(code)){
			// Non-text modes get a mostly opaque white background. The selection collapses to its
			// end and editor input is disabled while the editor is attached.
			this.findViewById(R.id.app_root).setBackgroundColor(0xebffffff);
			int pos = this.editor.getSelectionEnd();
			int pos2 = this.editor.getSelectionStart();
			if(pos>=0&&pos!=pos2)
				try{
					this.editor.setSelection(pos);
				}catch(Exception ex){
					
				}
			if(this.editor.isAttached)
				this.editor.enableInput(false);
		}else{
			// Text modes get a faint background and re-enabled input, with zoom reset to 1 and
			// scrolling to the end of the content.
			this.findViewById(R.id.app_root).setBackgroundColor(0x40ffffff);
			this.editor.enableInput(true);

			if(this.editor.zoom!=1)
				this.editor.zoom=1;
			this.editor.scrollToLine(this.editor.getLayoutHeight(), true);
			
		}
		// Span state at the cursor is refreshed only when moving from a non-text mode into a text
		// mode.
		if(!ViewModeUtils.isTextMode(oldMode)&&ViewModeUtils.isTextMode(this.mode)){
			this.editor.cursorHelper.refreshSpans((FiiSpannableStringBuilder)this.editor.getText(), this.editor.getSelectionStart(), false);
		}
		this.editor.invalidate();

		return true;
		
	}


	@Override
	public final void setPageIndex(int index) {
		// Stored in displayMode and returned by getPageCount.
		this.displayMode=index;
	}

	@Override
	public final int getPageCount() {
		return this.displayMode;
	}

	@Override
	public final void setFontSize(int index) {
		// Stored in pageIndex and returned by getMarginBottom.
		this.pageIndex=index;
		
	}

	@Override
	public final int getMarginBottom() {
		return this.pageIndex;
	}

	
	@Override
	public final void setMode(final int contextId) {
		// Stored in requestCode, which hideKeyboard uses when sending the note.
		requestCode=contextId;
	}

	@Override
	public final int getMode() {
		// Returns currentStyle, which is set through setCandidateIndex.
		return this.currentStyle;
	}


	/**
	 * Returns the level-0 text size from before the zoom changes. The undo timer is recorded
	 * only when the text isn't being replaced.
	 */
	@Override
	public final int setZoom(final int zoom) {
		// currentNote must be non-null. The new size uses fontSizeLevel and reaches WriteState,
		// the editor and any table edit box; padding follows the same formula as loadDocument, and
		// the editor cache is reset to state 0.
		int returnValue = AppSettings.currentNote.getTextSize(0);
		if(!this.updatingText)
			this.textEditor.recordTimer(returnValue);
			AppSettings.currentNote.setZoom(zoom);
		final int textSize = AppSettings.currentNote.getTextSize(this.fontSizeLevel);
		WriteState.getInstance().apply(this,textSize);
		
		
			// Divided by spScale because TextView.setTextSize(float) takes sp units, while the
			// value here is computed in pixels.
			this.editor.setTextSize(AppSettings.currentNote.getScale(this.fontSizeLevel)*22*AppSettings.density/AppSettings.spScale);
			if(this.editor.tableEditor!=null)
				this.editor.tableEditor.editBox.setTextSize(AppSettings.currentNote.getScale(this.fontSizeLevel)*22*AppSettings.density/AppSettings.spScale);
	    	this.editor.setPadding((int) (( AppSettings.currentNote.getLeftMargin()*AppSettings.currentNote.getScale(this.fontSizeLevel)+14.0F)*AppSettings.density), (int) (0.0F*AppSettings.density),(int) (AppSettings.density*14.0F),0);
		this.editor.cache.setState(0);
		return returnValue;
	}

	



	@Override
	public final int getCandidateCount() {
		return this.requestCode;
	}

	@Override
	public final void setCandidateIndex(final int index) {
		this.currentStyle=index;
		
	}



    @Override
	public final void showKeyboard() {
		// Throws away the current note, starts a fresh scratch note and hides the window.
		saveAndClose();
    	this.loadDocument();
    	this.hideWindow();
	}
	/**
	 * Spans are cleaned and the note saved before it is sent to the host under requestCode (the
	 * sender reads a saved note from its file); currentNote must be non-null.
	 */
	@Override
	public final void hideKeyboard() {
		SpanUtils.clean((SpannableStringBuilder) AppSettings.currentNote.text);
		this.clipboardManager.update(true, false);
		new ImageInserter().sendToKeyboard(this,this.requestCode);
	}
	@Override
	public final void setLocked(final boolean visible) {
    	// Acts only while text is being edited, either in the main editor or in a visible table
    	// edit box; in mode 4 it switches the selection instead.
    	if(ViewModeUtils.isTextMode(this.mode)||(this.mode==5&&this.editor.tableEditor.editBox.getVisibility()==View.VISIBLE)){
    		// When the cursor helper does not handle the request, non-empty table text with an
    		// item source becomes a new item in its own layer.
    		if(!this.editor.cursorHelper.tryHandle(visible))
		    	if(this.mode==5&&this.editor.tableEditor.editBox.getText().length()>0&&this.editor.tableEditor.itemSource!=null){
			    	ItemLayer layer=new ItemLayer();
			        com.selrara.fiinote.model.NoteItem item = this.editor.tableEditor.itemSource.createItem(this,null ,null);
			        float scale = AppSettings.currentNote.getScale(this.fontSizeLevel);
			        // Scroll offsets are divided by the note scale to get note coordinates. For
			        // example, scrollY 300 at scale 1.5 moves the item by −200.
			        item.moveBy(-this.editor.getScrollX()/scale, -this.editor.getScrollY()/scale);
			        layer.addItem(item);
			        this.keyboardUi.insertLayer(AppSettings.currentNote.id, layer, AppSettings.currentNote.folder, visible);
		    	}
    	}else if(this.mode==4)
    		this.editor.selection.setActive(visible);
    }
	@Override
	public final void setKeyboardShown(boolean val){
    	// Only true has an effect, hiding the overlay; false is ignored.
    	if(val){
    		if(this.keyHandlerField.isOverlayVisible())
    			this.keyHandlerField.hide();
    	}
	}
	@Override
	public final void setWrap(final boolean visible) {
    	// Sets the same updatingText flag that isFullscreen reports and that setZoom checks.
    	this.updatingText=visible;
	}
	@Override
	public final void showToast(final int resId, final int duration){
		 Toast.makeText(this, resId,duration).show();
	}

	@Override
	public final void setColorIndex(final int index) {
		// fontSizeLevel is the level passed to getScale and getTextSize in every size computation
		// above; getCurrentPage returns it.
		this.fontSizeLevel=index;
	}
	@Override
	public final int getCurrentPage() {
		return this.fontSizeLevel;
	}
	@Override
	public final EditActionRecorder getKeyHandler() {
		return this.textEditor;
	}
	@Override
	public final void setOrientation(final int index) {
		// Stored in viewHeight, which getPageSize returns and applyLayout uses for the message
		// offset.
		this.viewHeight=index;
	}
	@Override
	public final int getPageSize() {
		return this.viewHeight;
	}
	@Override
	public final void setState(final int type) {
		// Stored in keyboardType and returned by getStatus.
		this.keyboardType=type;
	}
	@Override
	public final int getStatus() {
		return this.keyboardType;
	}
	
	
	@Override
	public final boolean isBusy() {
		return this.composing;
	}
	@Override
	public final ColorDialog getColorDialog() {
		return this.colorPalette;
	}
	@Override
	public final int getPreviousMode() {
		return this.lastMode;
	}
	@Override
	public final int getCurrentMode() {
		return this.mode;
	}
	@Override
	public final int getPendingMode() {
		return 0;
	}
	@Override
	public final boolean isLandscape() {
		// Always false, whatever the landscape field holds.
		return false;
	}
	@Override
	public final EditorPreferences getEditorPreferences() {
		return this.menuController;
	}


	@Override
	public final ClipboardManager2 getAutoSave() {
		return this.clipboardManager;
	}


	@Override
	public final boolean isSoftKeyboardShown(){
		return this.softKeyboardShown;
	}

	@Override
	public final HandwritingCursorOverlay getInputController() {
		return this.keyHandlerField;
	}
	@Override
	public final AttachmentPicker getAttachmentPicker() {
		return this.cursorHandler;
	}


	@Override
	public final boolean isSelectionActive() {
		return this.selectionActive;
	}

	@Override
	public final GestureHandler getGestureHandler() {
		return this.gestureHandler;
	}

	@Override
	public final com.selrara.fiinote.editor.core.Editor getEditor() {
		return this.editor;
	}

	@Override
	public final FiiEditText getEditText() {
		// Returns the main editor in text modes and the table edit box in mode 5 while it is
		// visible; otherwise it returns null.
		return ViewModeUtils.isTextMode(this.mode)?this.editor:(this.mode==5&&this.editor.tableEditor.editBox.getVisibility()==View.VISIBLE)?this.editor.tableEditor.editBox:null;
	}

	@Override
	public final void refreshToolbar() {
		
	}

	@Override
	public final void hideMenus() {
		
		// Does nothing while text is being edited. Leaving table mode returns to lastMode when
		// that is a text mode.
		if(ViewModeUtils.isTextMode(this.mode)||(this.mode==5&&this.editor.tableEditor!=null&&this.editor.tableEditor.editBox.getVisibility()==View.VISIBLE)){
		}else if(this.mode==5&&ViewModeUtils.isTextMode(this.lastMode)){
			this.handleKey(this.lastMode,false);
		}else{
			int def=AppSettings.load(null).defState;
			// Picks 2 when the default state is 2. Otherwise it picks 1 for a handwrite default or
			// when handwriteFirst is off, and 2 when handwriteFirst is on. The switch counts as
			// automatic unless the current mode is 5.
			this.handleKey(def!=2&&(ViewModeUtils.isHandwriteMode(def)||!AppSettings.load(null).handwriteFirst)?1:2,this.mode!=5);
		}
	}

	@Override
	public final MessageBar getTopMenu() {
		return this.topMenu;
	}


	@Override
	public final int getWindowWidth() {
		// Returns lastKeyMode: 0 until saveDocument sets it to 0x10.
		return this.lastKeyMode;
	}

	@Override
	public final void clearSelection() {
	}
	@Override
	public final void setVisible(final boolean visible) {
		// Stored in hidden and returned by isReadOnly.
		this.hidden=visible;
	}
	@Override
	public final boolean isReadOnly() {
		return this.hidden;
	}
	@Override
	public final boolean isReady() {
		return this.ready;
	}


	@Override
	public final boolean isDirty() {
		// Returns the selecting flag, which is not changed in this class.
		return this.selecting;
	}


	@Override
	public final boolean hasHardwareKeyboard() {
		return this.softKeyboard;
	}


	@Override
	public final void attachEditText(int mode, FiiEditText children){
	
	}
	@Override
	public final ColorPicker getColorPalette() {
		return this.colorPicker;
	}

	
	
	
}

package com.selrara.fiinote.editor;

import android.app.KeyguardManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import com.selrara.common.DrawerController;
import com.selrara.fiinote.commonviews.BgView;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.commonviews.GuideWindowController;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.editor.topmenu.TopMenuController;
import com.selrara.fiinote.util.ViewUtils;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import java.util.Calendar;

public class FiiNote extends FiiNoteBase {

	public BgView background;
	
	private KeyguardManager keyguardManager;
	public ScrollFrameLayout scrollFrame;
	public CommandBar topMenu3;

    public static int OPEN_ATTACHMENT=4;

	
	public final DrawerController drawerController = new DrawerController(this);
	public final GuideWindowController dialogHelper = new GuideWindowController(this);
	public final TopMenuController topMenuController = new TopMenuController(this);

	public int cursorLine;
	public int cursorColumn;
	
	public int jumpY;

	public String currentNoteName;
	public int editorState;

	public final NoteEntry currentNote() {
		NoteEntry info = NoteStorage.findPage(AppSettings.load(null).currentPage, NoteStorage.storeFor(AppSettings.currentBook));
		// A removed page counts as missing, so the fallback below picks a folder note.
		if(info!=null && info.isRemoved())
			info = null;
		if(info==null){
			String folder = AppSettings.load(null).currentFolder();
			BookHandle store = NoteStorage.notesStore();
			info = store.findFolderNote(folder);
			if(info == null){
				// A note wanted for a special folder is created under "##all" instead.
				if(NoteStorage.isSpecialFolder(folder)){
					folder = "##all";
				}
				info = store.createNote(this, folder, null, 0);
			}
			// folder may have become "##all" by now, so currentBook names the folder the note was
			// found or created in.
			AppSettings.currentBook = "##notes/"+folder;
		}
		return info;
	}

	public final void refreshPanel() {
		if(!NoteStorage.isTrashPath(AppSettings.currentBook))
			topMenuController.notesPanel.refresh();
		else																															
			if(topMenuController.trashBar.commandBar!=null)	topMenuController.trashBar.commandBar.refresh();
	}
	
	public final void updateMenuIcon(){
		int icon = com.selrara.fiinote.R.drawable.menu_b;
		
			if(AppSettings.currentItem==null){
				topMenuController.menuButton.setImageResource(ThemeColors.backgroundColor==Color.BLACK? com.selrara.fiinote.R.drawable.menu_w : icon  );
				ViewUtils.tintIcon(topMenuController.menuButton);
			}else{
				NoteEntry eo = NoteStorage.storeFor(AppSettings.currentItem.storeName).findNote(AppSettings.currentItem.noteName);
				// Claimed wins over playing, and playing wins over a plain colour mark.
				if(eo!=null && (eo.colorIndex!=0 || eo.claimed || eo.playing)){
					Drawable d;
					if(eo.claimed){
						// mutate() on a new drawable keeps the colour filter from reaching other
						// users of the shared resource.
						d = getResources().getDrawable(com.selrara.fiinote.R.drawable.claim).getConstantState().newDrawable().mutate();
					}else if(eo.playing){
						d = getResources().getDrawable(com.selrara.fiinote.R.drawable.play2).getConstantState().newDrawable().mutate();
						// -0x1000000 equals Color.BLACK. Without a pen colour, the play icon is
						// white on any other background and black on black.
						d.setColorFilter(eo.colorIndex!=0 ? AppSettings.penColors[eo.colorIndex-1] : ThemeColors.backgroundColor != -0x1000000 ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_ATOP);
					}else{
						d = getResources().getDrawable(com.selrara.fiinote.R.drawable.fav_b).getConstantState().newDrawable().mutate();
						// colorIndex is 1-based here, and 0 means no colour.
						d.setColorFilter(AppSettings.penColors[eo.colorIndex-1], PorterDuff.Mode.SRC_ATOP);
					}
					// 160 is the baseline dpi, so the bitmap is scaled to the screen density.
					if(d instanceof BitmapDrawable) ((BitmapDrawable)d).setTargetDensity((int)(160*AppSettings.density));
					topMenuController.menuButton.setImageDrawable(d);
				}else{
					topMenuController.menuButton.setImageResource(ThemeColors.backgroundColor==Color.BLACK? com.selrara.fiinote.R.drawable.menu_w : icon );
					ViewUtils.tintIcon(topMenuController.menuButton);
					if(AppSettings.load(null).helpSet==2 && !keyguardManager.inKeyguardRestrictedInputMode())	topMenuController.menuButton.setBackgroundResource(com.selrara.fiinote.R.drawable.cred);
				}
			}
	}

	public final void showSelectedNote() {
		if(AppSettings.currentItem==null) return; 
		
			if(AppSettings.currentItem.type==0){
				NoteConfig config = NoteStorage.storeFor(AppSettings.currentItem.storeName).getConfig(NoteStorage.pathTail(AppSettings.currentItem.storeName));
				background.applyBackground(config.color, config.image, config.opacity, AppSettings.currentItem.style());
			}else{
				background.applyBackground(AppSettings.currentItem.bgColor, AppSettings.currentItem.bgImage, AppSettings.currentItem.type, AppSettings.currentItem.style());
			}

			ThemeColors.apply(AppSettings.currentItem.style());
			AppSettings.selectBook(AppSettings.currentBook);
			final NoteEntry eo = NoteStorage.findPage(AppSettings.currentItem.noteName, NoteStorage.storeFor(AppSettings.currentItem.storeName));
			refreshPanel();
            topMenuController.updateState();
			final long time;
			// If the entry is not found, the item's own modified time is used. A time of 0 leaves
			// the calendar at now.
			time = eo==null? AppSettings.currentItem.modified: eo.time;
			Calendar cal = Calendar.getInstance();
			if(time!=0) cal.setTimeInMillis(time);
			updateButtons();
			topMenuController.year = cal.get(Calendar.YEAR);
			topMenuController.month = cal.get(Calendar.MONTH);
			topMenuController.day = cal.get(Calendar.DAY_OF_MONTH);
			drawerController.update();
	}

	public final void updateButtons() {
		final boolean notTrash = !NoteStorage.isTrashPath(AppSettings.currentBook);
		if(notTrash) {
			// The edit bar shows only in viewMode 0 while editing an editable item. INVISIBLE
			// keeps the title bar's layout space.
			if(viewMode == 0 && editor.flags.editing && AppSettings.currentItem!=null && AppSettings.currentItem.isEditable()){
				topMenuController.editBar.show();
				topMenuController.titleBar.setVisibility(View.INVISIBLE);
			}else{
				topMenuController.titleBar.setVisibility(View.VISIBLE);
				topMenuController.editBar.hide();
			}
			topMenuController.trashBar.hide();
		}else{
			topMenuController.titleBar.setVisibility(View.INVISIBLE);
			topMenuController.trashBar.show();
			topMenuController.editBar.hide();
		}
	}

	

	// Duration follows a sine-eased distance, driven by the fling speed when there is one.
	final void animateScroll(int y, final int dy, int vel) {
		int sx = AppSettings.scrollRange;
		int half = sx/2;
		// The ratio is clamped to 1, so any dy at or beyond scrollRange eases the same. Ratio 0
		// gives dx ≈ 0.77·half and ratio 1 gives dx ≈ 1.23·half.
		float a = (float)((Math.min(1f, Math.abs(dy)*1f/sx) -.5f)*0.4712389167638204); 
		float dx = half*(float)Math.sin(a)+half;
		int speed = Math.abs(vel);
		// A fling takes four times the milliseconds dx needs at that speed, e.g. 300 px at 1500
		// px/s gives 200·4 = 800. With no speed, dy equal to scrollRange gives (1+3)·100 = 400 ms.
		int t = speed>0 ? Math.round(1000f*Math.abs(dx/speed))*4 : (int)(((float)Math.abs(dy)/sx+3f)*100f);
		// Every animation is capped at 650 ms, so the 800 ms fling above runs in 650.
		t = Math.min(t, 650);
		
		scrollFrame.scrollAnimated(y, dy, t); 
	}

		
	
		
		public final void runLater(final int line, final int cursor, final int x, final boolean keepText){
			ViewUtils.post(this, new RunLaterTask(this, keepText, line, cursor, x), true);
	}
		
	@Override
	public final void applyTypeface(Typeface typeface) {
		super.applyTypeface(typeface);
		if(editor.currentEditor!=null)	editor.currentEditor.editText.setTypeface(typeface);
		topMenuController.setTypeface(typeface);
	}

	public final void showInputMenu(View btn) {
	    if(btn==null) {
	    	topMenu3.dismissMode(0);
	    	switchPanel(5, false);
	    	if(topMenuController.menuGroup.activeButton!=null) topMenuController.menuGroup.activeButton.setSelected(true);
	    	if(editor.currentEditor.editText.getVisibility()==View.VISIBLE){
	  		// && binds tighter than ||. Mode 2 always opens handwriting, and mode 3 opens it only
	  		// when handwriteFirst is set.
	  		if(previousMode==2 || previousMode==3 && AppSettings.load(null).handwriteFirst){
	  			editor.handwriteView.open();
	  		}else{
	  			inputMethodManager.showSoftInput(editor.currentEditor.editText, 0);
	  		}
	    	}
	    } else {
	      setKeyboardShown(true);
	      String[] values = new String[] { getString(com.selrara.fiinote.R.string.keyboard), getString(com.selrara.fiinote.R.string.handwrite) };
	    	
	      int maxWidth = (int)(150*AppSettings.density);
	      EditorFocusListener listener = new EditorFocusListener(this);
	      int w = btn.getWidth();
	      // The popup is at least 150 dp wide and never narrower than the button.
	      if(maxWidth<w) maxWidth=w;
	      SelectableArrayAdapter adapter = new SelectableArrayAdapter<>(this, com.selrara.fiinote.R.layout.popup_menu_list_item2, com.selrara.fiinote.R.id.list_item_tv, values);
	      DropdownMenu pu3 = new DropdownMenu(this, adapter, -1, maxWidth);
	      pu3.listener = listener;
	      // This centres the popup under the button, e.g. w 100 and maxWidth 300 gives -100. A
	      // button not yet laid out gets offset 0.
	      int x = w >0? (-maxWidth+w)/2: 0; 
	      pu3.popupWindow.showAsDropDown(btn, x, 0);
	    }
	  }

}

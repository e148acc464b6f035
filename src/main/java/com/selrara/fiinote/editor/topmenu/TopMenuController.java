/*
 * Runs the editor's top toolbar: it finds the toolbar views, slides the tool rows in or out as the
 * editor's mode changes, and handles taps on the add button, page title, scroll buttons and other
 * button. It also builds the popup menus for input modes, page actions, move-to folders, revisions
 * and favorite colors. Most branches read the shared AppSettings.currentNote and currentBook and
 * the editor's currentMode. The constructor only builds the helper toolbars and the touch
 * listener. The view fields stay null until initViews runs, and most other methods dereference
 * them.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.commonviews.AddBtn;
import com.selrara.fiinote.commonviews.DropdownListener;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.commonviews.PopupMenuAdapter;
import com.selrara.fiinote.dlg.LockDialog;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteViewer;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.leftmenu.RecentPagesPanel;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.DateFormats;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.PageUtil;
import com.selrara.fiinote.storage.StoragePaths;

import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.text.FiiScaleSpan;
import com.selrara.fiinote.widgets.DateUtil;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.ArrayList;

public final class TopMenuController
{
	/**
	 * Posted to scrollAnimMenu by show when it returns to mode 0 with a slide. Its cancelled and
	 * hiding flags are set just before posting, and show for any other mode sets cancelled and
	 * removes the callback, so a pending hide cannot run after the rows are shown again.
	 */
	private SlideAnimationRunnable hideRunnable=new SlideAnimationRunnable(this); // View.post
	/**
	 * Slides a view in from one full width of itself to the right (x from 1 to 0, relative to
	 * self) with no vertical movement; initViews sets its 200 ms duration.
	 */
	private Animation slideAnimation=new TranslateAnimation(Animation.RELATIVE_TO_SELF,1,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0);

	/**
	 * Listener reused for every input mode popup opened from the scroll buttons.
	 */
	private DropdownListener popupListener=new MenuDismissCallback(this);
	LinearLayout scrollAnimMenu;
	public AddBtn addButton;

	private View scrollAnimMenu2;

	public ZoomInfoView zoomInfo;

	public ScrollButtons scrollButtons;
	public View toolbar;
	public TitleTextView pageTitle;
	public ImageView otherButton; // "other" button
	public RelativeLayout toolbarContainer;

	private TextView dragRemoveHint;

	public MenuScrollView menuGroup;
	public Menu2 menuGroup2;
	final FiiNote editor;
	public final TrashToolbar toolbarHelper;
	public final ListToolbar fileMenu;
	public final TitleBar listMenu;

	protected final MenuTouchListener touchListener;

	/**
	 * month is zero-based: showPopupMenu displays month+1 and pads only while month<9, so month 8
	 * is shown as "09".
	 */
	public int year, month, day; // date shown in the page menu

	/**
	 * Set by updateLayoutMetrics; true on tablets or on screens wider than 588 dp.
	 */
	public boolean wideLayout;
	/**
	 * Set by updateLayoutMetrics; show hides otherButton when this is false.
	 */
	public boolean hasVerticalRoom;
	// ///////////////////////////////////////////////////
	// Text spans
	// ///////////////////////////////////////////////////

	private final static SpannableStringBuilder createCountSpan(String readableText, int number)
	{
		// The number is appended straight after the label, and both spans cover only its digits.
		// For example, a seven-character label with number 3 gets spans over index 7 to 8, and the
		// digit is drawn at 65% size.
		SpannableStringBuilder builder=new SpannableStringBuilder(readableText+number);
		builder.setSpan(new FiiScaleSpan(1),readableText.length(),builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new RelativeSizeSpan(0.65f),readableText.length(),builder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}

	private FiiSpannableStringBuilder createPreferenceSpan(int srcWidth)
	{
		// A single object replacement character stands in for the badge, which BadgeSpan draws
		// from the preference label and the popup width.
		FiiSpannableStringBuilder builder=new FiiSpannableStringBuilder("\uFFFC");
		builder.setSpan(new BadgeSpan(editor.getString(R.string.preference),srcWidth),0,1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return builder;
	}

	/**
	 * Handles a click on the toolbar buttons (add, title, back, scroll buttons).
	 */
	static void onToolbarClick(TopMenuController controller,View view)
	{
		// Mode used by scroll zone 4 when neither branch below changes it, which happens when the
		// default state is not a text mode and handwriteFirst is set.
		int targetMode=2;
		if(controller.editor instanceof FiiNote)
		{
			if(view==controller.toolbarHelper.backButton)
			{
				controller.editor.onBackPressed();
				return;
			}
			if(view==controller.toolbarHelper.restoreText)
			{
				// Restores only the current page, by id, from the trash store.
				NoteStorage.restoreNotes(controller.editor,null,NoteStorage.trashStore(),null,new String[]{AppSettings.currentNote.id});
				return;
			}
			if(view==controller.addButton)
			{
				// In view mode, with no book or a special folder open, the add button just enters
				// edit mode and does not add a page.
				if(controller.editor.currentMode==0&&(AppSettings.currentBook==null
						||NoteStorage.isSpecialFolder(AppSettings.currentBook)))
				{
					controller.editor.setEditMode(true,false);
					return;
				}
				// A page is added only when processEditorState returns false and the storage check
				// passes. AddPageCallback then runs through ViewUtils.runChecked.
				if(!controller.editor.processEditorState(false)&&NoteStorage.checkStorage(controller.editor,true))
				{
					ViewUtils.runChecked(controller.editor,new AddPageCallback(controller),true);
				}
				return;
			}
			if(view==controller.pageTitle||view==controller.toolbarHelper.titleView)
			{
				// State 0 opens the title menu for pages with attachments, else starts editing;
				// the page's own title (state 1) saves the page and opens the title editor.
				if(((TitleTextView)view).getState()==0)
				{
					if(AppSettings.currentNote!=null&&AppSettings.currentNote.attachCount>0)
					{
						controller.editor.showPopupMenu(view);
						return;
					}
					controller.editor.setEditMode(true,false);
					return;
				}
				if(AppSettings.currentNote!=null)
				{
					controller.editor.saveState(false);
					controller.editor.categoryManager.refresh(true);
					controller.listMenu.show();
				}
				return;
			}
		}
		else if(view==controller.addButton||view==controller.toolbarHelper.restoreText)
		{
			controller.editor.processEditorState(false);
			return;
		}
		// Any remaining tap needs a current page. A view that matches none of the branches, such
		// as the other button, or a scroll zone outside 1 to 4, falls through to showPopupMenu.
		if(AppSettings.currentNote!=null)
		{
			if(view==controller.scrollButtons)
			{
				// A page that is encrypted and not yet unlocked gets the lock dialog instead of a
				// mode change.
				if(AppSettings.currentNote.encrypted&&AppSettings.currentNote.password==null)
				{
					new LockDialog(controller.editor,null,null,false).open();
					return;
				}
				int button=controller.scrollButtons.getPressedZone();
				if(button==1)
				{
					// On phones outside view mode, zone 1 opens the mode popup instead of
					// switching straight to the keyboard.
					if(!controller.editor.isTablet&&controller.editor.currentMode!=0)
					{
						controller.showPopupMenu(view);
						return;
					}
					controller.editor.handleKey(1,true);
					if(ViewModeUtils.isKeyboardMode(controller.editor.currentMode))
						controller.editor.showKeyboard();
					return;
				}
				if(button==2)
				{
					controller.editor.handleKey(2,true);
					if(ViewModeUtils.isHandwriteMode(controller.editor.currentMode))
						controller.editor.editor.inputHandler.open();
					return;
				}
				if(button==3)
				{
					controller.editor.handleKey(3,true);
					return;
				}
				if(button==4)
				{
					// Zone 4 does nothing while the calc panel is open. Otherwise it switches away
					// from non-text modes unless a table cell editor is visible in mode 5. The
					// target is defState when that is a text mode, else 1 when handwriteFirst is
					// off, else 2.
					if(!controller.editor.editor.calcPanel.isVisible())
					{
						if(!ViewModeUtils.isTextMode(controller.editor.currentMode)
								&&(controller.editor.currentMode!=5||controller.editor.editor.tableEditor==null
								||controller.editor.editor.tableEditor.editBox.getVisibility()!=View.VISIBLE))
						{
							FiiNote editor=controller.editor;
							if(ViewModeUtils.isTextMode(AppSettings.load(null).defState))
								targetMode=AppSettings.load(null).defState;
							else if(!AppSettings.load(null).handwriteFirst)
								targetMode=1;
							editor.handleKey(targetMode,true);
						}
						if(ViewModeUtils.isTextMode(controller.editor.currentMode))
						{
							try
							{
								controller.editor.editor.bringPointIntoView(controller.editor.editor.getSelectionEnd());
							}
							catch(Exception e)
							{
								// scrolling to the cursor is optional
							}
						}
					}
					return;
				}
			}
			controller.showPopupMenu(view);
		}
	}

	/**
	 * Shows the list of folders the current page can be moved to.
	 */
	static void showMoveToMenu(TopMenuController controller,View view,boolean excludeTrash)
	{
		// Rows are recent folders first, then public and archive entries, and, unless excludeTrash
		// is set, trash and duplicate.
		ArrayList<CharSequence> list=new ArrayList<>();
		String[] folders=AppSettings.load(null).recentMoveTo;
		// Recent folders come first, then the fixed entries; MenuClickHandler gets the same folders
		// array, so its positions line up with this list.
		if(folders!=null&&folders.length>0)
		{
			for(String folder:folders)
				list.add(NoteStorage.displayName(controller.editor,folder));
		}
		list.add(SpanUtils.colored(controller.editor.getString(R.string.pub_db)+"/...",Color.BLUE));
		list.add(SpanUtils.colored(controller.editor.getString(R.string.archive_db)+"/...",Color.BLUE));
		if(!excludeTrash)
		{
			list.add(SpanUtils.colored(controller.editor.getString(R.string.trashbox_db)+"/",Color.BLUE));
			list.add(controller.editor.getString(R.string.duplicate));
		}
		CharSequence[] sequences=list.toArray(new CharSequence[0]);
		// Popup width is 200 dp converted to pixels.
		DropdownMenu popupMenu=new DropdownMenu(controller.editor,null,-1,(int)(200*AppSettings.density));
		popupMenu.listener=new MenuClickHandler(controller,folders);
		popupMenu.listView.setAdapter(new PopupMenuAdapter(controller.editor,sequences,-1,0,popupMenu,false));
		// Anchored to the top right of the window that holds the view, with no offset.
		popupMenu.popupWindow.showAtLocation(view,Gravity.RIGHT|Gravity.TOP,0,0);
	}

	/**
	 * Lists the saved revisions of the current page, oldest first; a tapped one opens in the viewer,
	 * which can restore it over the page.
	 */
	public static void showRevisions(final TopMenuController controller,View view)
	{
		// Requires a current page. The id and file path are captured here, so a tap later still
		// uses the page that opened the menu.
		final String id=AppSettings.currentNote.id,page=AppSettings.currentNote.getFilePath();
		final String[] names=PageUtil.listRevisions(id);
		CharSequence[] items=new CharSequence[names.length];
		for(int i=0;i<names.length;i++)
			items[i]=java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(Long.parseLong(names[i].substring(0,names[i].indexOf('.')))));
		DropdownMenu popupMenu=new DropdownMenu(controller.editor,null,-1,(int)(200*AppSettings.density));
		popupMenu.listener=new DropdownListener()
		{
			@Override
			public boolean onItemClick(int which)
			{
				// The viewer gets the chosen revision file under the temp histories folder as its
				// source and the page path as its destination.
				controller.editor.startActivity(new Intent(controller.editor,FiiNoteViewer.class)
						.putExtra("SOURCE_FILE",StoragePaths.getTempPath()+"histories/"+id+"/"+names[which]).putExtra("DEST_FILE",page));
				return true;
			}

			@Override
			public void onDismiss()
			{
			}
		};
		popupMenu.listView.setAdapter(new PopupMenuAdapter(controller.editor,items,-1,0,popupMenu,false));
		popupMenu.popupWindow.showAtLocation(view,Gravity.RIGHT|Gravity.TOP,0,0);
	}

	/**
	 * Static bridge so other classes in the package can reach the private restoreToolbar.
	 */
	static void restoreToolbarOf(TopMenuController controller,boolean animate)
	{
		controller.restoreToolbar(animate);
	}

	/**
	 * Shows the favorite colors popup for the current page.
	 */
	static void showFavoriteMenu(TopMenuController controller,View view)
	{
		// Nothing opens in mode -1, without a current page, or when the page's entry is not found
		// in its folder's store.
		if(controller.editor.currentMode!=-1&&AppSettings.currentNote!=null)
		{
			NoteEntry pageEntry=NoteStorage.storeFor(AppSettings.currentNote.folder)
					.find(AppSettings.currentNote.id);
			if(pageEntry!=null)
			{
				// A color of 0 means no favorite; any other value n refers to pen color n-1.
				int favIndex=pageEntry.color;
				ViewGroup group=(ViewGroup)ViewInflater.inflate(controller.editor,R.layout.fav_popup_menu_layout);
				int[] ids={R.id.fav_1,R.id.fav_2,R.id.fav_3,R.id.fav_4,R.id.fav_5,R.id.fav_6};
				int slot;
				// A favorited page puts the remove icon in slot 0 and shifts the colors one slot
				// on. With seven pen colors and favIndex 3, colors 0, 1, 3, 4 and 5 fill slots 1
				// to 5, skipping 2 and 6.
				if(favIndex!=0)
				{
					// first slot removes the favorite
					Drawable drawable=controller.editor.getResources().getDrawable(R.drawable.fav_remove_w).getConstantState()
							.newDrawable();
					// Setting the target density to density*160 scales the bitmap to the screen,
					// since a density of 1 equals 160 dpi.
					if(drawable instanceof BitmapDrawable)
						((BitmapDrawable)drawable).setTargetDensity((int)(AppSettings.density*160));
					((ImageView)group.findViewById(ids[0])).setImageDrawable(drawable);
					slot=1;
				}
				else
				{
					slot=0;
				}
				for(int color=0;color<AppSettings.penColors.length;color++)
				{
					// the page's own color and color 6 get no slot
					if(color!=favIndex-1&&color!=6)
					{
						Drawable drawable=controller.editor.getResources().getDrawable(R.drawable.fav_b).getConstantState()
								.newDrawable().mutate();
						drawable.setColorFilter(AppSettings.penColors[color],PorterDuff.Mode.SRC_ATOP);
						if(drawable instanceof BitmapDrawable)
							((BitmapDrawable)drawable).setTargetDensity((int)(AppSettings.density*160));
						((ImageView)group.findViewById(ids[slot++])).setImageDrawable(drawable);
					}
				}
				// ColorClick gets the slot ids and favIndex so it can map a tapped slot back to
				// the same skipped-color layout built above.
				new PopupMenu(controller.editor,group,60,0,new ColorClick(controller,ids,favIndex)).showAt(view);
			}
		}
	}

	/**
	 * Shows the title and other button again and hides the Menu Scroll group
	 * @param animate
	 */
	private void restoreToolbar(boolean animate)
	{
		// Unlocks the scroll buttons locked by show before the menu groups are hidden.
		scrollButtons.locked=false;
		// Redraws the scroll buttons and re-lays out the animated group so the unlocked state
		// shows at once.
		scrollButtons.invalidate();
		scrollAnimMenu.requestLayout();

		listMenu.setRightMarginEnabled(wideLayout);
		pageTitle.setVisibility(View.VISIBLE);

		otherButton.setVisibility(View.VISIBLE);

		// Title text, buttons and page theme are refreshed before the tool rows are hidden.
		editor.refreshTitle();
		editor.updateButtons();

		refreshPage();

		zoomInfo.setTextColor(ThemeColors.accentColor);
		menuGroup.setVisibility(View.GONE);
		menuGroup2.setVisibility(View.GONE);

		addButton.setState(5);
	}

	/**
	 * Clears the flag of the current page.
	 */
	final void clearPageFlag()
	{
		NoteEntry pageEntry;
		BookHandle bookHandle;
		// The lookup, the flag change and the save run under NoteStorage.lock. The store is saved
		// only when the flag was actually set, and the title is refreshed after the lock is
		// released.
		synchronized(NoteStorage.lock)
		{
			bookHandle=NoteStorage.storeFor(AppSettings.currentNote.folder);
			pageEntry=bookHandle.find(AppSettings.currentNote.id);
			if(pageEntry!=null&&pageEntry.flagged)
			{
				pageEntry.flagged=false;
				bookHandle.save(editor);
			}
		}
		editor.refreshTitle();
	}

	public final void updateLayoutMetrics()
	{
		// Determine if the layout is the large tablet or small tablet / phone
		wideLayout=editor.isTablet||AppSettings.screenWidth>AppSettings.density*294*2;

		int menuScroll=MenuScrollView.computeContentWidth(editor.isTablet,false);
		// The add button area is 294 dp on tablets (249+45) and 108 dp on phones (63+45).
		int addButtonPrimary=(int)((editor.isTablet?249*AppSettings.density:63*AppSettings.density)+45*AppSettings.density);

		// Half of the width left after a 24 dp margin, the add button area and the menu strip,
		// minus 18 dp, must not be negative. At density 1, a 720 px phone with a 500 px strip
		// gives (720-24-108-500)/2-18 = 26, so there is room.
		hasVerticalRoom=(int)((AppSettings.screenWidth-24*AppSettings.density-addButtonPrimary-menuScroll)/2-18*AppSettings.density)>=0;
	}

	/**
	 * Responds to the selected input mode menu item. The indexes are, in order,
	 * keyboard, handwrite, paint, calc.
	 *
	 * @param menuIndex
	 */
	public final void onMenuItemSelected(int menuIndex) 
	{
		// isPageEditable returns false without a page, and opens the lock dialog for a locked one,
		// so nothing below runs in either case.
		if(isPageEditable())
		{
			switch(menuIndex)
			{
				case 0:
					// In view mode with clickToEdit on, no attachments and a keyboard default
					// state, a toast reminds the user that tapping the page also edits; the mode
					// switch below still happens.
					if(editor.currentMode==0
						&&AppSettings.load(editor).clickToEdit
						&&AppSettings.currentNote.attachCount==0
						&&ViewModeUtils.isKeyboardMode(
							AppSettings.load(null).defState))
					{
						editor.showToast(R.string.click_to_edit,Toast.LENGTH_LONG);
					}
	
					editor.handleKey(1,true);
	
					if(ViewModeUtils.isKeyboardMode(editor.currentMode))
						editor.showKeyboard();
					break;
	
				case 1:
					editor.handleKey(2,true);
	
					if(ViewModeUtils.isHandwriteMode(editor.currentMode))
						editor.editor.inputHandler.open();
					break;
	
				case 2:	// Paint
					if(editor.currentMode==0
						&&AppSettings.load(editor).clickToEdit
						&&AppSettings.currentNote.attachCount==0
						&&AppSettings.load(null).defState==3)
					{
						editor.showToast(R.string.click_to_edit,Toast.LENGTH_LONG);
					}
					editor.handleKey(3,true);
					break;
				case 3: // Calc
					// With attachments the page switches to mode 7 and the calc panel opens.
					// Otherwise pendingMode is set to 7 before handleKey receives it.
					if(AppSettings.currentNote!=null
							&&AppSettings.currentNote.attachCount>0)
					{
						editor.handleKey(7,true);
						editor.editor.calcPanel.show();
					}
					else
					{
						editor.pendingMode=7;
						editor.handleKey(editor.pendingMode, true);
					}
					break;
				default:
					AppSettings.load(null);
					break;
			}
		}
	}

	public final void setTypeface(Typeface tf)
	{
		scrollButtons.setTypeface(tf);
		pageTitle.setTypeface(tf);
		zoomInfo.setTypeface(tf);
		fileMenu.setTypeface(tf);
		toolbarHelper.setTypeface(tf);
	}

	/**
	 * Shows the input mode menu of the scroll buttons or the page menu of the other button.
	 *
	 * @param view The view in which to base the dialog's position
	 */
	public final void showPopupMenu(View view)
	{
		// Hides the editor's third top menu before either popup opens.
		editor.topMenu3.hide();

		// Top positioned menu for scroll buttons
		if( view == scrollButtons )
		{
			// showAsDropDown places the popup under the anchor, so an offset of minus the anchor's
			// height lifts its top to the anchor's top edge.
			final int y = -view.getHeight();

			// Initialize dimensions
			int popupWidth = (int)(150*AppSettings.density);

			// Initialize labels
			String plus = (editor.isReady() ? "+" : "");
			AppSettings.load(null);
			String[] labels = {
					editor.getString(R.string.keyboard)+plus, editor.getString(R.string.handwrite)+plus,
					editor.getString(R.string.paint),
					editor.getString(R.string.calc)};
			AppSettings.load(null);

			int resource = R.layout.popup_menu_list_item;

			// Initialize selected mode
			int currentMode;
			// In modes 4 and 5 the highlighted row follows previousMode, the mode in use before
			// them.
			if( editor.currentMode == 4 || editor.currentMode == 5 )
				currentMode = editor.previousMode;
			else
				currentMode = editor.currentMode;
			int modePosition;

			// In view mode no row is selected and the list uses the second item layout.
			if( currentMode == 0 )
			{
				modePosition = -1;
				resource = R.layout.popup_menu_list_item2;
			}
			else
			{
				if( editor.editor.calcPanel.isVisible() )
					modePosition = 4;	// Keypad mode
				else if( ViewModeUtils.isTypingMode(currentMode) )
					modePosition = 0;	// Keyboard mode
				else if( currentMode == 7 )
					modePosition = 3;	// Calc mode
				else if( currentMode == 2 )
					modePosition = 1;	// Handwriting mode
				else
					modePosition = 2;	// Painting mode
			}

			DropdownListener listener = this.popupListener;
			final int srcWidth = view.getWidth();
			if( popupWidth < srcWidth )
				popupWidth = srcWidth;
			// Centers the popup over the anchor. Because popupWidth is never below srcWidth, the
			// offset is zero or negative: a 100 px anchor with a 150 px popup gives -25.
			int xOffset = srcWidth > 0 ? (srcWidth+-popupWidth) / 2 : 0;

			// Initialize popup window
			DropdownMenu popupMenu = new DropdownMenu(editor,
					new SelectableArrayAdapter<String>(editor, resource, R.id.list_item_tv, labels),
					modePosition, popupWidth );
			popupMenu.listener = listener;
			popupMenu.popupWindow.showAsDropDown(view, xOffset, y);
		}
		// Page menu
		else if( view == otherButton || view == toolbarHelper.otherIcon )
		{
			// In mode 4 the other button only calls processEditorState and shows no menu.
			if(editor.currentMode==4)
			{
				editor.processEditorState(false);
			}
			else
			{
				// On first use the preference entry starts showing its badge
				if(AppSettings.load(null).helpSet==2)
				{
					AppSettings.setHelpSet(1);
					otherButton.post(new BackgroundRunnable(this));
				}
				
				boolean hasPageFlag = false;
				boolean hasLinkedPage=false;
				boolean hasSound=false;
				int revisionLength=0;

				if(AppSettings.currentNote!=null)
				{
					NoteEntry pageEntry=NoteStorage.storeFor(AppSettings.currentNote.folder)
							.find(AppSettings.currentNote.id);
					if(pageEntry!=null&&pageEntry.flagged)
						hasPageFlag=true;

					// When the page has no revisions left, its stored flag is cleared; the local
					// hasPageFlag keeps its earlier value for this menu.
					revisionLength=PageUtil.listRevisions(AppSettings.currentNote.id).length;
					if(revisionLength==0&&hasPageFlag)
						clearPageFlag();

					// A page counts as linked when its layer's pageStyle exists and is a file.
					hasLinkedPage=AppSettings.currentNote.layer.pageStyle!=null
							&&AppSettings.currentNote.layer.pageStyle.isFile();

					hasSound=AppSettings.currentNote.layer.hasPlayable();
				}

				DropdownListener popupMenuDismissCallback;
				int popupWidth;
				DropdownMenu popupMenu;
				CharSequence[] elements;
				int moveToIndex;
				int dateIndex;

				// Page menu inside the trash
				if(NoteStorage.isTrashPath(AppSettings.currentBook))
				{
					moveToIndex = -1;
					popupMenuDismissCallback=new MenuItemCallback(this,view);

					popupWidth = (int)(195*AppSettings.density);
					// The trash menu has six fixed rows and no move-to or date row, so both
					// indexes are -1.
					elements = new CharSequence[6];
					elements[0] = SpanUtils.colored(editor.getString(R.string.delete),Color.RED);
					elements[1] = editor.getString(R.string.move_to);
					// The revision row is red with "!" when the page is flagged and has revisions,
					// shows the revision count when there are revisions, and shows the plain label
					// when there are none.
					elements[2] = (revisionLength>0?(hasPageFlag?SpanUtils.colored(editor.getString(R.string.revision_history) + " !",Color.RED):createCountSpan(editor.getString(R.string.revision_history),revisionLength)):editor.getString(R.string.revision_history));
					elements[3] = editor.getString(R.string.empty_trash);
					elements[4] = editor.getString(R.string.all_pages);
					elements[5] = (AppSettings.load(null).helpSet==1?createPreferenceSpan(popupWidth):editor.getString(R.string.preference));

					dateIndex = -1;
				}
				// Not trash
				else
				{
					popupMenuDismissCallback=new MenuSelectCallback(this,hasSound,view,hasPageFlag,hasLinkedPage);
					popupWidth = (int)(205*AppSettings.density);

					// Ten fixed slots plus one each for a linked page, Android KitKat or later,
					// and a playable sound. On KitKat without sound or a linked page this gives 11
					// slots: move-to at 5, date at 9 and preference at 10.
					elements = new CharSequence[(hasLinkedPage?1:0)
							+((Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT?1:0)+10+(hasSound?1:0))];
					// index 0 is the icon row
					int localPlace=1;
					if(hasSound)
						elements[localPlace++] =SpanUtils.colored(editor.getString(R.string.play),Color.RED);
					elements[localPlace++] = editor.getString(R.string.synchronize);
					elements[localPlace++] = editor.getString(R.string.new_page);
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
						elements[localPlace++] = "<"+editor.getString(R.string.template)+">";
					elements[localPlace++] = SpanUtils.colored(editor.getString(R.string.delete),Color.RED);
					moveToIndex = localPlace;
					elements[localPlace++] = editor.getString(R.string.move_to);
					elements[localPlace++] = (revisionLength>0?(hasPageFlag?SpanUtils.colored(editor.getString(R.string.revision_history)+" !",Color.RED):createCountSpan(editor.getString(R.string.revision_history),revisionLength)):editor.getString(R.string.revision_history));
					if(hasLinkedPage)
						elements[localPlace++]=editor.getString(R.string.crop);
					elements[localPlace++]=editor.getString(R.string.share_to)+"...";
					elements[localPlace++] = editor.getString(R.string.insert)+"...";
					dateIndex = localPlace;

					// Day and month are zero-padded to two digits; day 5 and month 8 give "05" and
					// "09".
					String nameStr = (day<10?"0":"") + "" + day;
					String monStr = (month<9?"0":"") + "" + (month+1);

					final boolean isToday = DateUtil.isToday(year, month, day);
					final SpannableStringBuilder builder;
					// With dateOrder 1 the text reads day-month and the color span covers the
					// leading day. Otherwise it reads month-day and the span covers the trailing
					// day. The day uses inkColorDefault when the date is today and linkColor
					// otherwise.
					if(DateFormats.current()!=null&&DateFormats.current().dateOrder==1) // day-month order
					{
						builder = new SpannableStringBuilder(nameStr+"-"+monStr);
						builder.setSpan(new ForegroundColorSpan(isToday ? AppSettings.load(null).inkColorDefault : AppSettings.load(null).linkColor), 0,nameStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else
					{
						builder = new SpannableStringBuilder(monStr+"-"+nameStr);
						builder.setSpan(new ForegroundColorSpan(isToday ? AppSettings.load(null).inkColorDefault : AppSettings.load(null).linkColor), builder.length()-nameStr.length(),builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					elements[localPlace++] = builder;
					// The last slot, so localPlace is not advanced.
					elements[localPlace] = AppSettings.load(null).helpSet==1?createPreferenceSpan(popupWidth):editor.getString(R.string.preference);
				}
						
				//Initialize popup menu.
				//////////////
				popupMenu = new DropdownMenu(editor,
						null,
						-1, popupWidth);
				popupMenu.listener = popupMenuDismissCallback;
				
				final PopupMenuAdapter adapter;
				{
					
					adapter=new PopupMenuAdapter(
							editor,
							elements,
							dateIndex,
							R.drawable.create_w, moveToIndex,
							R.drawable.copy_w,
							popupMenu,	true);
					// Only the normal page menu gets the icon bar; its first icon shows the lock
					// or unlock state of the current page.
					if(!NoteStorage.isTrashPath(AppSettings.currentBook))
					{
						adapter.setIcons(AppSettings.currentNote!=null && AppSettings.currentNote.encrypted ?
										R.drawable.lock_w : R.drawable.unlock_w,
								R.drawable.shortcut,
								R.drawable.fav_w);
					}
					else
						popupMenu.listView.hideIconBar();
					popupMenu.listView.setAdapter(adapter);
				}
				
				// Anchored to the top right of the window, as the other popups in this class are.
				popupMenu.popupWindow.showAtLocation(view, Gravity.RIGHT|Gravity.TOP, 0, 0);
			}
		}
	}

	/**
	 * The first tool row shows alone.
	 */
	public final void selectPrimary()
	{
		menuGroup.setVisibility(View.VISIBLE);
		menuGroup2.setVisibility(View.GONE);
	}

	/**
	 * The second row, the tools of the object being edited, shows under the first.
	 */
	public final void selectSecondary()
	{
		menuGroup.setVisibility(View.VISIBLE);
		menuGroup2.setVisibility(View.VISIBLE);
	}

	public final void refresh(boolean enabled)
	{
		menuGroup.rebuildToolbar(enabled);
	}

	/**
	 * The eraser, line style and brush colour buttons of the paint strip take taps again.
	 */
	public final void enablePenOptions()
	{
		setPenOptionsEnabled(true);
	}

	/**
	 * Greys out the pen buttons, for a pen that draws without them or a page that cannot change.
	 */
	public final void disablePenOptions()
	{
		setPenOptionsEnabled(false);
	}

	private void setPenOptionsEnabled(boolean enabled)
	{
		// Missing buttons are skipped, and disabled ones are dimmed to 40% opacity.
		View[] buttons={menuGroup.eraserButton,menuGroup.dottedLineButton,menuGroup.brushColorButton};
		for(View v:buttons)
		{
			if(v!=null)
			{
				v.setEnabled(enabled);
				v.setAlpha(enabled?1f:0.4f);
			}
		}
	}

	public final void show(boolean slide,boolean animate)
	{
		// show does nothing in modes -1 and 6.
		if(editor.currentMode!=-1&&editor.currentMode!=6)
		{
			if(editor.currentMode==0)
			{
				// In view mode, a slide with a known previous mode locks the scroll buttons and
				// defers the hide to hideRunnable, with hiding set to animate; otherwise the
				// toolbar is restored at once.
				menuGroup.clearButtonRefs();

				if(editor.previousMode!=-1&&slide)
				{
					scrollButtons.locked=true;
					hideRunnable.cancelled=false;
					hideRunnable.hiding=animate;
					scrollAnimMenu.post(hideRunnable);
				}
				else
				{
					restoreToolbar(animate);
				}
			}
			else
			{
				scrollButtons.locked=false;
				scrollButtons.invalidate();
				scrollAnimMenu.requestLayout();

				pageTitle.setVisibility(View.GONE);
				// The add button opens except in mode 4, mode 7, and mode 5 while the editor is
				// not ready.
				if(editor.currentMode!=4&&(editor.currentMode!=5||editor.isReady())&&editor.currentMode!=7)
				{
					showAddButtonOpen();
				}
				else
				{
					hideAddButton();
				}
				otherButton.setVisibility(hasVerticalRoom?View.VISIBLE:View.GONE);

				zoomInfo.setTextColor(ThemeColors.accentColor);
				// Any running animation on the group is stopped before a new one starts; cancel is
				// called only on API level 8 or later.
				Animation animation = scrollAnimMenu.getAnimation(); // Cancel animation first
				if( animation != null )
					if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO )
						animation.cancel();

				// Stops a hide posted by an earlier switch to view mode from running after the
				// rows reappear.
				hideRunnable.cancelled = true;
				scrollAnimMenu.removeCallbacks(hideRunnable);

				if(slide)
				{
					slideAnimation.cancel();
					// The shared animation is reset so it can restart from its first frame.
					slideAnimation.reset();
					menuGroup.scrollTo(0,0);
					refresh(AppSettings.currentNote!=null&&AppSettings.currentNote.isMultiMode());
					// When the rows already show, only scrollAnimMenu2 slides. Otherwise the first
					// row is made visible and the whole scrollAnimMenu group slides. The second
					// row slides too whenever it is visible.
					if( menuGroup.getVisibility() == View.VISIBLE )
					{
						scrollAnimMenu2.startAnimation(slideAnimation);
						if(menuGroup2.getVisibility()==View.VISIBLE) menuGroup2.startAnimation(slideAnimation);
					}
					else
					{
						menuGroup.setVisibility(View.VISIBLE);
						scrollAnimMenu.startAnimation(slideAnimation);
						if(menuGroup2.getVisibility()==View.VISIBLE) menuGroup2.startAnimation(slideAnimation);
					}

					// The scroll listener is attached only when a tool item can be added, and the
					// horizontal scroll bar is turned off meanwhile; otherwise any earlier
					// listener is removed.
					if(menuGroup.canAddToolItem())
					{
						menuGroup.setHorizontalScrollBarEnabled(false);
						slideAnimation.setAnimationListener(new ScrollAnimationListener(this));
					}
					else
					{
						slideAnimation.setAnimationListener(null);
					}
				}
				else
				{
					menuGroup.setVisibility(View.VISIBLE);
					menuGroup.scrollTo(0,0);
					refresh(AppSettings.currentNote!=null&&AppSettings.currentNote.isMultiMode());
				}
			}
		}
	}

	public final void refreshPage()
	{
		// Updates the static BrowserActivity.darkTheme from the current page and pushes it to the
		// add button and the trash toolbar.
		BrowserActivity.darkTheme=ViewUtils.isDarkTheme(AppSettings.currentNote);
        addButton.setBlackTheme(BrowserActivity.darkTheme);
        toolbarHelper.setBlackTheme(BrowserActivity.darkTheme);
	}

	/**
	 * Marks the page title active, as when the page or its selection is being worked on.
	 */
	public final void setActive(boolean active)
	{
		pageTitle.setActivated(active);
		pageTitle.invalidate();
	}

	public final void showDropZone(boolean visible,boolean placement)
	{
		dragRemoveHint.setVisibility(visible?View.VISIBLE:View.GONE);
		// The hint is blue when placement is set and pale yellow otherwise.
		dragRemoveHint.setBackgroundColor(visible?(placement?0xFF0000FF:0xFFFFE57F):0xFFFFE57F);
	}

	public final void showAddButtonOpen()
	{
        // Mirrors hideAddButton with target states 3 and 4 swapped.
        addButton.animateTo(3,addButton.type==4,true);
	}

	public final void hideAddButton()
	{
		addButton.animateTo(4,addButton.type==3,false);
	}

	public final void initViews()
	{
		// Gives slideAnimation its 200 ms duration here, before show can start it.
		slideAnimation.setDuration(200);

		zoomInfo=(ZoomInfoView) editor.findViewById(R.id.zoom_info);
		scrollAnimMenu=(LinearLayout)editor.findViewById(R.id.scroll_anim_menu); // animated menu scroll group

		menuGroup=(MenuScrollView)editor.findViewById(R.id.menu_group);
		menuGroup2=(Menu2)editor.findViewById(R.id.menu_group2);
		// The second row is bound to its scroll view as soon as it is found.
		menuGroup2.bindScrollView();

		scrollAnimMenu2=(View)editor.findViewById(R.id.scroll_anim_menu2);

		scrollButtons=(ScrollButtons)editor.findViewById(R.id.scroll_buttons);
		ScrollButtons.fitTextSize(editor);

		toolbar=(View)editor.findViewById(R.id.toolbar);
		addButton=(AddBtn)editor.findViewById(R.id.menuAddText);

		pageTitle=(TitleTextView)editor.findViewById(R.id.pagetitle);
        TitleTextView.release();

		otherButton=(ImageView)editor.findViewById(R.id.menuOther);

		toolbarContainer=(RelativeLayout)editor.findViewById(R.id.toolbar_container);

        // One listener instance serves the add button, the scroll buttons, the title and the other
        // button.
        addButton.setOnTouchListener(touchListener);
        scrollButtons.setOnTouchListener(touchListener);
        pageTitle.setOnTouchListener(touchListener);
        otherButton.setOnTouchListener(touchListener);

		dragRemoveHint=(TextView)editor.findViewById(R.id.drag_remove_hint);
	}

	public final void showRecentMenu()
	{
		// The recent pages layout is shown first, then RecentPagesPanel is created for the editor.
		editor.pageScrollFrame.showLayout(R.layout.nest_menu_recent_layout,true,true,null,false);
		new RecentPagesPanel(editor,true);
	}

	public final boolean isPageEditable()
	{
		if(AppSettings.currentNote!=null)
		{
			if(AppSettings.currentNote.encrypted&&AppSettings.currentNote.password==null)
			{
				new LockDialog(editor,null,null,false).open();
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds only the helper toolbars and the touch listener; the view fields stay null until
	 * initViews.
	 */
	public TopMenuController(FiiNote editor) {
		this.editor = editor;
		this.fileMenu=new ListToolbar(editor);
		this.listMenu=new TitleBar(editor);
		this.toolbarHelper=new TrashToolbar(editor);
		touchListener = new MenuTouchListener(this);
	}

}

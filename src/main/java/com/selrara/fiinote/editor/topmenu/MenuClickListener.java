/*
 * Dispatches clicks on the top menu's buttons by comparing the clicked view with MenuScrollView's
 * fields in turn. Each click first closes the page frame's menu and dismisses the popup helper,
 * then stops if no note is open. Some branches call straight into the activity or its controllers.
 * Others build a popup from a layout and give it a listener that holds this object, or change the
 * current mode through handleKey.
 */
package com.selrara.fiinote.editor.topmenu;

import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.leftmenu.SearchPanel;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class MenuClickListener implements View.OnClickListener {
	final MenuScrollView menuView;
	
	MenuClickListener(MenuScrollView menuView){
		this.menuView = menuView;
	}
	
	@Override
	public final void onClick(View v) {
		// Open menus are closed before the note check, so this also happens when no note is open.
		menuView.activity.pageScrollFrame.closeMenu(true);
		menuView.activity.popupHelper.dismiss();
		if(AppSettings.currentNote==null)
			return;
		if(v == menuView.closeButton){
			menuView.refreshAfterSettingChange();
		}
		else if(v == menuView.moreButton){
			// Turns on two-row mode and rebuilds the toolbar with the dark or light icons of the
			// current note.
			AppSettings.set2RowMode(true);
			menuView.rebuildToolbar(AppSettings.currentNote!=null && AppSettings.currentNote.isDark());
		}
		else if(v == menuView.undoButton){
			menuView.activity.historyManager.undo();
		}
		else if(v == menuView.redoButton){
			menuView.activity.historyManager.redo();
		}
		else if(v == menuView.todayButton){
			menuView.activity.insertDate();
		}
		else if(v == menuView.hashCube){
			// Shows the search layout in the panel parent and binds a SearchPanel to it.
			View view = menuView.activity.pageScrollFrame.showLayout(R.layout.search, true, true, menuView.activity.pageScrollFrame.panelParent, false);
			new SearchPanel(menuView.activity,view,4,null,0,0,null);
		}
		else if(v == menuView.pasteButton){
			// In mode 4, with selected text in a text mode, or with a selection in the visible
			// table edit box in mode 5, the button opens the edit popup instead of pasting.
			if(menuView.activity.currentMode==4
				|| (ViewModeUtils.isTextMode(menuView.activity.currentMode) && menuView.activity.editor.hasSelection())
				|| (menuView.activity.currentMode==5
						&& menuView.activity.editor.tableEditor.editBox.getVisibility()==View.VISIBLE
						&& menuView.activity.editor.tableEditor.editBox.hasSelection())
			){
				menuView.showEditPopup(v);
			}
			else{
				menuView.activity.clipboardController.paste();
			}
		}
		else if(v == menuView.textMoreCube){
			ViewGroup layout = (ViewGroup)ViewInflater.inflate(menuView.activity,R.layout.kx_popup_menu_layout);
			PopupMenu popupMenu = new PopupMenu(menuView.activity,layout,174,0,new TextFormatClickListener(this));
			popupMenu.showAt(v);
		}
		else if(v == menuView.fontSizeCube){
			ViewGroup layout = (ViewGroup)ViewInflater.inflate(menuView.activity,R.layout.font_menu_layout);
			// Marks the current bold, underline and strike settings as selected in the popup.
			if(AppSettings.styleBold)
				layout.findViewById(R.id.bold_w).setSelected(true);
			if(AppSettings.styleUnderline)
				layout.findViewById(R.id.u_w).setSelected(true);
			if(AppSettings.styleStrike)
				layout.findViewById(R.id.strike_w).setSelected(true);
			// Italic and the two scroll offset options are disabled in mode 2, and in mode 5 when
			// it was entered from mode 2. Otherwise they are enabled and marked from the stored
			// settings, with scrollOffset 1 or 2 choosing one of the two.
			if(!(menuView.activity.currentMode==2 || (menuView.activity.currentMode==5 && menuView.activity.previousMode == 2))){
				ViewUtils.setEnabled(layout.findViewById(R.id.italic_w), true);
				ViewUtils.setEnabled(layout.findViewById(R.id.sb_w), true);
				ViewUtils.setEnabled(layout.findViewById(R.id.xb_w), true);
				if(AppSettings.styleItalic)
					layout.findViewById(R.id.italic_w).setSelected(true);
				if(AppSettings.scrollOffset==1)
					layout.findViewById(R.id.sb_w).setSelected(true);
				if(AppSettings.scrollOffset==2)
					layout.findViewById(R.id.xb_w).setSelected(true);
			}
			else{
				ViewUtils.setEnabled(layout.findViewById(R.id.italic_w), false);
				ViewUtils.setEnabled(layout.findViewById(R.id.sb_w), false);
				ViewUtils.setEnabled(layout.findViewById(R.id.xb_w), false);
			}
				
			PopupMenu popupMenu = new PopupMenu(menuView.activity,layout,174,0,new FormatToggleClickListener(this));
			popupMenu.showAt(v);
		}
		else if(v == menuView.selectButton){
			// handleKey(4, true) is tried only outside mode 4. If it returns false, or in mode 4,
			// the group popup opens; otherwise handleKey runs a second time when the selection has
			// items.
			if(menuView.activity.currentMode==4 || !menuView.activity.handleKey(4,true)){
				menuView.showGroupPopup(v);
			}
			else{
				if(menuView.activity.editor.selection.hasItems())
					menuView.activity.handleKey(4, true);
			}
		}
		else if(v == menuView.deleteButton){
			menuView.activity.deleteSelected(false);
		}
		else if(v == menuView.flipButton){
			final CharSequence[] totalitems = { menuView.activity.getString(R.string.horizontal) , menuView.activity.getString(R.string.vertical) };
			final BooleanOptionListener listener = new BooleanOptionListener(this);
			final int width = v.getWidth();
			// The dropdown is at least 180 dp wide and never narrower than the button.
			int wid = (int)(180 * AppSettings.density);
			if(wid < width)
				wid = width;
			final SelectableArrayAdapter adap = new SelectableArrayAdapter<>(menuView.activity,R.layout.popup_menu_list_item2,R.id.list_item_tv,totalitems);
			final DropdownMenu popupWindow = new DropdownMenu(menuView.activity, adap ,-1 ,wid );
			popupWindow.listener = listener;
			// Centers the dropdown under the button: a 60 px button with a 360 px dropdown gives
			// offx -150. If the button starts at x 900 on a 1080 px screen, 900 - 150 + 360 = 1110
			// overflows, so offx becomes -300 and the dropdown's right edge lines up with the
			// button's.
			int offx = (-wid + width)/2;
			final int[] location = new int[2];
			v.getLocationInWindow(location);
			// keep the dropdown inside the screen
			if(location[0] + offx + wid > AppSettings.screenWidth)
				offx = -wid + width;
			popupWindow.popupWindow.showAsDropDown(v,offx,0);
		}
		else if(v == menuView.selectAllButton){
			// In mode 5 the button returns to the previous mode and reselects the tool if that is
			// mode 3. Otherwise it enters mode 5, and in a FiiNote it shows the full help text
			// once and a short toast after that.
			if(menuView.activity.currentMode==5){
				menuView.activity.selectAllPending = false;
				menuView.activity.handleKey(menuView.activity.previousMode, false);
				if(menuView.activity.currentMode==3){
					menuView.selectToolFor(true);
				}
			}
			else{
				menuView.activity.handleKey(5, true);
				menuView.selectAllButton.setSelected(true);
				if(menuView.activity instanceof FiiNote){
					if(AppSettings.load(menuView.activity).helpTextbox){
						AppSettings.setHelpTextbox(false);
						menuView.activity.dialogHelper.showText(R.string.help_textbox,false);
					}
					else{
						menuView.activity.showToast(R.string.help_textbox2, Toast.LENGTH_SHORT);
					}
				}
			}
		}
		else if(v == menuView.eraserButton){
			// Leaves mode 5 for mode 3 before the eraser is selected.
			if(menuView.activity.currentMode==5){
				menuView.activity.handleKey(3, true);
			}
			
			if(menuView.selectedButton != null){
				// A second click on the eraser while it is already selected opens the size popup
				// and returns without changing the selection.
				if(menuView.selectedButton == menuView.eraserButton){
					// The size is rounded to pick the preselected entry: 4.7 becomes 5 and marks
					// e_small, 20 marks e_middle, any other size marks e_big, and a negative size
					// marks e_knife.
					int siz = (int)(Constants.ItemRendererRegistry.defaultTool.getSize() + 0.5f);
					new PopupMenu( 
							menuView.activity, 
							(ViewGroup)ViewInflater.inflate(menuView.activity,R.layout.eraser_popup_menu_layout), 
							60, 
							(Constants.ItemRendererRegistry.defaultTool.getSize()<0) ? R.id.e_knife : ( (siz == 5) ? R.id.e_small : ( (siz==20) ? R.id.e_middle : R.id.e_big) ), 
							new EraserSizeClickListener(this)
					).showAt(v);
					return;
				}
				else{
					menuView.selectedButton.setSelected(false);
				}
			}
			MenuScrollView.clearSelectionState(menuView);
			menuView.selectedButton = menuView.eraserButton;
			menuView.selectedButton.setSelected(true);
			// A negative eraser size in mode 3 also turns the knife on and shows its handle.
			if(menuView.activity.currentMode==3 && Constants.ItemRendererRegistry.defaultTool.getSize() < 0){
				menuView.activity.editor.selection.setActive(true);
				menuView.activity.editor.cellHandler.show(0, true, 0);
			}
			menuView.activity.topMenuController.refreshPage();
			menuView.activity.editor.invalidate();
		}
		else if(v == menuView.dottedLineButton){
			// Line style and brush color both need selected items; without any, a long toast asks
			// the user to select first.
			if(!menuView.activity.editor.selection.hasItems()){
				menuView.activity.showToast(R.string.prompt_select_first, Toast.LENGTH_LONG);
			}
			else{
				ViewGroup layout = (ViewGroup)ViewInflater.inflate(menuView.activity,R.layout.line_style_popup);
				PopupMenu popupMenu = new PopupMenu(menuView.activity,layout,174,0,new BrushTypeClickListener(this));
				popupMenu.showAt(v);
			}
		}
		else if(v == menuView.brushColorButton){
			if(!menuView.activity.editor.selection.hasItems()){
				menuView.activity.showToast(R.string.prompt_select_first, Toast.LENGTH_LONG);
			}
			else{
				menuView.activity.colorController.show(v,0,false);
			}
		}
		else if(v == menuView.alignButton){
			ViewGroup layout = (ViewGroup)ViewInflater.inflate(menuView.activity,R.layout.layleft_popup_menu_layout);
			// For right-to-left notes the normal and opposite entries swap images, because those
			// alignments point the other way there.
			if(AppSettings.currentNote.rightToLeft){
				((ImageView)layout.findViewById(R.id.laynormal)).setImageResource(R.drawable.layright_w);
				((ImageView)layout.findViewById(R.id.layop)).setImageResource(R.drawable.layleft_w);
				ViewUtils.styleIcon((ImageView)layout.findViewById(R.id.laynormal));
				ViewUtils.styleIcon((ImageView)layout.findViewById(R.id.layop));
			}
			// Preselects the entry for the current alignment; any alignment other than normal or
			// opposite marks the middle entry.
			new PopupMenu(
					menuView.activity, 
					layout, 
					60, 
					(AppSettings.layoutAlignment==Layout.Alignment.ALIGN_NORMAL) ? R.id.laynormal : ((AppSettings.layoutAlignment==Layout.Alignment.ALIGN_OPPOSITE) ? R.id.layop : R.id.laymiddle), 
					new AlignmentClickListener(this)
			).showAt(v);
		}
	}
}

/*
 * Turns raw touches on the list toolbar's views into button actions. A down event resets the
 * editor's touch state, clears the selection, activates the top menu controller, hides the top
 * menu and marks the view pressed. An up event acts only if the view is still pressed, and picks
 * the action by comparing the view with ListToolbar's fields.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.commonviews.PopupMenuAdapter;
import com.selrara.fiinote.storage.AppSettings;

final class ListToolbarTouchListener implements View.OnTouchListener {
	final ListToolbar toolbar;
	public ListToolbarTouchListener(final ListToolbar toolbar){
		super();
		this.toolbar = toolbar;
	}
	private boolean consumed;
	@Override
	public final boolean onTouch(View v, MotionEvent e) {
		final int a = e.getAction();
		final int y = (int)e.getY();
		final int x = (int)e.getX();
		if(a == MotionEvent.ACTION_DOWN) {
			consumed = false;
			toolbar.editor.editor.resetTouchState();
			toolbar.editor.editor.selection.clear();
			toolbar.editor.topMenuController.setActive(true);
			toolbar.editor.topMenu.hide();
			// A view that implements TouchFilter can refuse the pressed look for this touch, and
			// then its up event does nothing.
			if(!(v instanceof TouchFilter) || ((TouchFilter)v).canPress(e))
				v.setPressed(true);
		}
		if(!consumed) {
			// A cancel, or a move that leaves the view's bounds, drops the press, so lifting the
			// finger no longer triggers the button.
			if (a==MotionEvent.ACTION_CANCEL || (a==MotionEvent.ACTION_MOVE && (x<0 || y<0 || x>v.getWidth() || y>v.getHeight()))) {
				v.setPressed(false);
			}
			else if(a==MotionEvent.ACTION_UP) {
				final boolean pressed = v.isPressed();
				if(pressed){
					if(v==toolbar.selectAllText){
						toolbar.editor.editor.blockHandler.selectAll();
					}
					else if(v==toolbar.backButton){
						toolbar.editor.editor.blockHandler.exitSelection();
					}
					else if(v==toolbar.copyIcon){
						toolbar.editor.editor.blockHandler.copy();
					}
					else if(v==toolbar.upIcon){
						toolbar.editor.editor.blockHandler.moveUp();
					}
					else if(v==toolbar.downIcon){
						toolbar.editor.editor.blockHandler.moveDown();
					}
					else if(AppSettings.currentNote==null){
						
					}
					else{
						// Reached only when a note is open, for the menu icon or any other view;
						// without a note, those views do nothing.
						toolbar.editor.setKeyboardShown(true);
						if(v==toolbar.menuIcon){
							// The entry order must match the indexes ListPopupCallback checks:
							// color, to top, to bottom, delete.
							java.util.ArrayList<CharSequence> list = new java.util.ArrayList<CharSequence>();
							list.add ( toolbar.editor.getString( R.string.change_color ) );
							list.add ( toolbar.editor.getString( R.string.prompt_bring_selected_to_top ) );
							list.add ( toolbar.editor.getString( R.string.prompt_bring_selected_to_bottom ) );
							list.add ( toolbar.editor.getString( R.string.delete ) );
							final CharSequence[] totalitems = (CharSequence[])list.toArray(new CharSequence[0]);
							// The menu is 200 dp wide and is placed at the top right of the window
							// that holds the icon.
							final DropdownMenu dialog = new DropdownMenu(toolbar.editor,null,-1,(int)( 200 * AppSettings.density ) );
							dialog.listener = new ListPopupCallback(toolbar);
							dialog.listView.setAdapter(new PopupMenuAdapter(toolbar.editor, totalitems, -1, 0, dialog , false));
							dialog.popupWindow.showAtLocation(v,Gravity.TOP|Gravity.RIGHT,0,0);

						}
					}
					v.setPressed(false);
				}
			}
		}
		// Returning true keeps the move and up events of the gesture coming to this listener.
		return true;
	}

}

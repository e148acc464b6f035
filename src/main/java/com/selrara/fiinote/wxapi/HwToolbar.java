/*
 * Custom view that draws an eight-slot toolbar in two modes: keyboard mode uses table row 0 and
 * handwriting mode uses row 1. onDraw splits the width into equal slots and draws an icon or a
 * color swatch in each. It then stores each slot's full touch rectangle in buttonBounds, which
 * dispatchTouchEvent hit-tests, so touches only match slots after at least one draw. A press shows
 * a popup label and highlights the slot. The release runs the slot's action unless RepeatHandler
 * has already repeated it. selectedIndex and longPressed are shared with RepeatHandler.
 */
package com.selrara.fiinote.wxapi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public class HwToolbar extends View {
	/**
	 * Indexed [mode][slot]. A null entry marks a color swatch slot: slots 2 and 3 in keyboard
	 * mode, and slots 3, 4 and 5 in handwriting mode. Labels and icons leave the same slots null.
	 */
	final private Drawable[][] icons=new Drawable[2][];
	final private String[][] labels=new String[2][];
	/**
	 * One rectangle per slot. onDraw first uses it as the icon square, then leaves it as the
	 * slot's full-height touch area.
	 */
	final private Rect[] buttonBounds={new Rect(),new Rect(),new Rect(),new Rect(),new Rect(),new Rect(),new Rect(),new Rect()};
	private Paint fillPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean pressed;
	private final Paint highlightPaint=new Paint();
	/**
	 * Set by RepeatHandler on its first repeat so that the release does not run the action a
	 * second time.
	 */
	boolean longPressed;
	/**
	 * One-based slot number of the current press; 0 means no slot is selected.
	 */
	int selectedIndex;
	public boolean keyboardMode=true;
	final ImeHost host;

	public HwToolbar(Context c,AttributeSet attrs) {
		super(c,attrs);
		// The context must implement ImeHost; any other context makes this cast throw.
		host=(ImeHost) c;
		keyboardLabel=c.getString(R.string.keyboard);
		sendLabel=c.getString(R.string.send);
		Resources r=c.getResources();
		keyboardIcon=r.getDrawable(R.drawable.ic_menu_keyboard_black);
		sendIcon=r.getDrawable(R.drawable.send);
		this.setDrawingCacheEnabled(false);

		labels[1]=new String[] {
				c.getString(R.string.undo),c.getString(R.string.redo)
				,c.getString(R.string.eraser),null,null,null,c.getString(android.R.string.cancel),c.getString(android.R.string.ok)
		};
		labels[0]=new String[] {
				c.getString(R.string.undo),c.getString(R.string.redo)
				,null,null,c.getString(R.string.space),c.getString(R.string.add_line),"BACKSPACE",keyboardLabel
		};

		icons[1]=new Drawable[8];
		icons[1][0]=r.getDrawable(R.drawable.undo_b);
		icons[1][1]=r.getDrawable(R.drawable.redo_b);
		icons[1][2]=r.getDrawable(R.drawable.e_knife_b);
		icons[1][6]=r.getDrawable(R.drawable.delete2_b);
		icons[1][7]=r.getDrawable(R.drawable.gou);

		icons[0]=new Drawable[8];
		icons[0][0]=r.getDrawable(R.drawable.undo_b);
		icons[0][1]=r.getDrawable(R.drawable.redo_b);
		icons[0][4]=r.getDrawable(R.drawable.kongge_b);
		icons[0][5]=r.getDrawable(R.drawable.huanhang_b);
		icons[0][6]=r.getDrawable(R.drawable.backspace_b);
		icons[0][7]=keyboardIcon;

		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setColor(0x8033b5e5);

		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(AppSettings.density);
		strokePaint.setColor(0xFFFFFFFF);
	}
	
	private String getLabel(int m,int i) {
		// In keyboard mode, slot 7 shows "keyboard" when the current note has IME enabled and
		// "send" otherwise, including when there is no current note.
		return m==0&&i==7?(AppSettings.currentNote!=null&&AppSettings.currentNote.isImeEnabled()?keyboardLabel:sendLabel):labels[m][i];
	}
	
	private Drawable getIcon(int m,int i) {
		return m==0&&i==7?(AppSettings.currentNote!=null&&AppSettings.currentNote.isImeEnabled()?keyboardIcon:sendIcon):icons[m][i];
	}

	@Override
	public PointerIcon onResolvePointerIcon (MotionEvent event, int pointerIndex) {
		// Type 1000 is PointerIcon.TYPE_ARROW, the standard arrow pointer.
		return PointerIcon.getSystemIcon(getContext(),1000);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		if (action==MotionEvent.ACTION_DOWN) {
			for(int i=0;i<8;i++)
				if (buttonBounds[i].contains((int)x, (int)y)) {
					int m[]=new int[2];
					// Gets the view's window position, so the popup is centred on the slot in
					// window coordinates and anchored at the toolbar's top edge.
					this.getLocationInWindow(m);

					host.getEditor().popup.show(AppSettings.currentNote!=null&&AppSettings.currentNote.hasPendingEdit());
					if (getLabel(keyboardMode?0:1,i)!=null)
						host.getEditor().popup.show(host.getEditor(), getLabel(keyboardMode?0:1,i), m[0]+buttonBounds[i].centerX(), m[1], 0, 0);
					else {
						// buttons without a label are color swatches
						int idx=i+100-(keyboardMode?2:3);
						int colo=ThemeColors.toDisplayColor(host.getColorPalette().getColor(idx));
						host.getEditor().popup.textView.setTextColor(colo);
						// toHexString of an ARGB value minus its first two characters drops the
						// alpha byte. For example, 0xFF3366CC gives "ff3366cc", which is shown as
						// "#3366CC".
						host.getEditor().popup.show(host.getEditor(), "#"+Integer.toHexString(colo).substring(2).toUpperCase(), m[0]+buttonBounds[i].centerX(), m[1], 0, 0);
					}
					pressed=true;
					longPressed=false;
					selectedIndex=i+1;
					invalidate(buttonBounds[i].left,buttonBounds[i].top,(int)(buttonBounds[i].right+0.5f),(int)(buttonBounds[i].bottom+0.5f));
					// space, new line and backspace repeat while held
					if (keyboardMode&&selectedIndex>=5&&selectedIndex<=7)
						repeatHandler.sendMessageDelayed(repeatHandler.obtainMessage(2),selectedIndex==5||selectedIndex==7?400:520);
					return true;
				}
		} 

		if (pressed) {
			if (action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL) {
				// Stops any pending repeat, whether the gesture ends normally or is cancelled.
				repeatHandler.removeMessages(2);
				pressed=false;
				if (selectedIndex>0) {
					host.getEditor().popup.dismiss();
					invalidate();
					// Once a repeat has fired, the held key has already acted, so the release does
					// nothing more.
					if (!longPressed) {
						if (keyboardMode) {
							if (selectedIndex==1) {
								(host.getInputController().isWriting()?host.getInputController().writeArea.strokeStore:host.getKeyHandler()).undo();
							} else if (selectedIndex==2) {
								(host.getInputController().isWriting()?host.getInputController().writeArea.strokeStore:host.getKeyHandler()).redo();
							} else if (selectedIndex==8) {
								// The keyboard button shows the soft keyboard in a way that
								// depends on the host type, or hides it when the note has no IME
								// enabled.
								if (AppSettings.currentNote!=null&&AppSettings.currentNote.isImeEnabled()) {
									if (host instanceof FiiNoteIME) {
										((FiiNoteIME)host).setKeyboardShown(true);
										host.getEditor().requestFocus();
										((FiiNoteIME)host).inputMethodManager.showSoftInput(host.getEditor(),0);
									} else if (host instanceof FiiKeyboard) {
										host.getEditor().popup.hide();
										((FiiKeyboard)host).showKeyboard();
										((FiiKeyboard)host).rootView.postDelayed(new ExitRunnable(this),50);
									} else
										host.handleKey(1, true);
								} else
									host.hideKeyboard();
							} else if (selectedIndex==5) {
								host.getEditor().cursorHelper.insertText(" ", false, true);
							} else if (selectedIndex==7) {
								host.getEditor().cursorHelper.deleteChars(1);
							} else if (selectedIndex==6) {
								host.getEditor().cursorHelper.insertText("\n", false, true);
							} else {
								// selectedIndex is the slot plus one, so this offset is one larger
								// than in onDraw. For example, selectedIndex 3 (slot 2) gives
								// palette index 100. The palette is only reselected when the index
								// changes.
								int idx=selectedIndex+100-(keyboardMode?3:4);
								if (idx!=host.getColorPalette().getCurrentColorIndex()) {
									host.getColorPalette().select(idx);
								}
							}
						} else {
							if (selectedIndex==1) {
								host.getInputController().writeArea.cancelStroke();
								host.getInputController().writeArea.strokeStore.undo();
							} else if (selectedIndex==2) {
								host.getInputController().writeArea.cancelStroke();
								host.getInputController().writeArea.strokeStore.redo();
							} else if (selectedIndex==3) {
								// The eraser slot toggles the write area's lock only while writing
								// is active.
								if (host.getInputController().isWriting()) {
									host.getInputController().writeArea.cancelStroke();
									host.getInputController().writeArea.setLocked(!host.getInputController().writeArea.isLocked());
								}
							} else if (selectedIndex==7) {
								host.getInputController().writeArea.resetState();
							} else if (selectedIndex==8) {
								host.getInputController().writeArea.commit();
							} else {
								// Picking a color in handwriting mode always unlocks the write
								// area. It reselects even the current color if the area was
								// locked.
								boolean locked=host.getInputController().writeArea.isLocked();
								host.getInputController().writeArea.setLocked(false);
								int idx=selectedIndex+100-(keyboardMode?3:4);
								if (locked||idx!=host.getColorPalette().getCurrentColorIndex()) {
									host.getColorPalette().select(idx);
								}
							}
						}
					}
				}
				return true;
			} else if (selectedIndex>0&&!buttonBounds[selectedIndex-1].contains((int)x, (int)y)) {
				repeatHandler.removeMessages(2);
				invalidate(buttonBounds[selectedIndex-1].left,buttonBounds[selectedIndex-1].top,(int)(buttonBounds[selectedIndex-1].right+0.5f),(int)(buttonBounds[selectedIndex-1].bottom+0.5f));
				selectedIndex=0;
				host.getEditor().popup.dismiss();
			}
		}

		// The whole gesture is consumed while a button is held, and touches outside any button are
		// not.
		return pressed;
	}
	
	Rect clipBounds=new Rect();

	@Override
	protected void onDraw(Canvas c) {
		c.getClipBounds(clipBounds);
		// An empty clip means there is nothing to draw, and the touch bounds keep their last
		// values.
		if (clipBounds.width()==0&&clipBounds.height()==0)
			return;

		// Slot width is the view width divided by eight. For an 800 px view, w is 100 and the slot
		// centres are at 50, 150, and so on up to 750.
		int w=(int) (getWidth()/8+0.5f);
		int cy=getHeight()/2;
		int idx=host.getColorPalette().getCurrentColorIndex();
		boolean lock=host.getInputController().writeArea.isLocked();

		for(int i=0;i<8;i++) {
			int cx=(int)(i*w+w*0.5f);
			// Places a 16 dp square, centred in the slot, to hold the icon.
			buttonBounds[i].set((int)(cx-8*AppSettings.density), (int)(cy-8*AppSettings.density), (int)(cx+8*AppSettings.density), (int)(cy+8*AppSettings.density));

			if (getIcon(keyboardMode?0:1,i)!=null) {
				getIcon(keyboardMode?0:1,i).setBounds(buttonBounds[i]);
				if (i==0) {
					boolean can=(keyboardMode?host.getKeyHandler():host.getInputController().writeArea.strokeStore).canUndo();
					// Undo and redo icons drop to alpha 85 (255/3) when there is nothing to undo
					// or redo.
					getIcon(keyboardMode?0:1,i).setAlpha(can?255:255/3);
				} else if (i==1) {
					boolean can=(keyboardMode?host.getKeyHandler():host.getInputController().writeArea.strokeStore).canRedo();
					getIcon(keyboardMode?0:1,i).setAlpha(can?255:255/3);
				} else if (!keyboardMode&&i==2&&lock) {
					// In handwriting mode a ring around the eraser shows that the write area is
					// locked.
					c.drawCircle(cx, cy, 9*AppSettings.density, strokePaint);
				}
				getIcon(keyboardMode?0:1,i).draw(c);
			} else {
				int ii=i+100-(keyboardMode?2:3);
				fillPaint.setColor(ThemeColors.toDisplayColor(host.getColorPalette().getColor(ii)));

				c.drawCircle(cx, cy, 7*AppSettings.density, fillPaint);
				// A ring marks the selected color. In handwriting mode it is hidden while the area
				// is locked, because the eraser ring is shown instead.
				if ((keyboardMode||!lock)&&idx==ii)
					c.drawCircle(cx, cy, 9*AppSettings.density, strokePaint);
			}

			// the touch area covers the whole slot
			buttonBounds[i].set(i*w, cy-getHeight()/2, (i+1)*w, cy+getHeight()/2);
		}

		if (pressed) {
			if (selectedIndex>0&&selectedIndex<=8)
				c.drawRect(buttonBounds[selectedIndex-1], highlightPaint);
		}
	}

	/**
	 * Posts message 2 to RepeatHandler, which reads this toolbar's selectedIndex and longPressed.
	 */
	private final Handler repeatHandler=new RepeatHandler(this);
	
	private String keyboardLabel,sendLabel;
	private Drawable keyboardIcon,sendIcon;
}

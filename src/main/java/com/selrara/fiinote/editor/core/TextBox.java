/*
 * Hosts the text editor that edits the text of the selected note item in place. Its own onDraw is
 * empty, and the editor calls drawBox instead. drawBox maps the canvas through the item's matrix
 * and the note's font scale, then draws the text, its line spans, the resize frame and handle, and
 * the table editor's extras. Invalidation is forwarded to the editor. onPreDraw keeps
 * measuredWidth, which onMeasure applies as an exact width, in step with the item, then writes the
 * laid-out width, height, text and direction back into the selected TextItem or the BoxItem label.
 * A taller, unrotated, top-level text item can push qualifying items below it down, and the move
 * is recorded in history. Selection changes, clicks and Ctrl shortcuts are routed to the editor,
 * menus and history.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.android.EditableFactory;
import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.core.write.WriteState;
import com.selrara.fiinote.editor.render.TextScroller;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.text.LineSpan;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.LinkedList;

public class TextBox extends FiiEditText {
	
	public FiiNote note;
	
	public TextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The context must be the FiiNote activity, or this cast throws ClassCastException.
		note = (FiiNote) context;
		
		setScroller((TextScroller) null);
		
		getPaint().setAntiAlias(true);
		
		strokePaint.setStyle(Paint.Style.STROKE);
		// Dashes and gaps are each 2 dp, so at density 2 the resize frame is drawn with 4 px
		// dashes and 4 px gaps.
		strokePaint.setPathEffect(new DashPathEffect(new float[] { 2 * AppSettings.density, 2 * AppSettings.density }, 0));
		
		setText(new FiiSpannableStringBuilder());
		
		// The watcher is kept in a field as well as being registered as a listener.
		textWatcher = new TextChangeWatcher(note, this);
		addTextChangedListener(textWatcher);
	}
	
	/**
	 * The box being edited takes precedence over the view-mode default. At density 2 the default is 110 px in table mode and 72 px otherwise.
	 */
	@Override
	protected final float computeBoxHeight(int line) {
		if (note.editor.tableEditor.isActive()) {
			return note.editor.tableEditor.getCellHeight();
		} else {
			return ViewModeUtils.isTableMode(note.currentMode) ? 55 * AppSettings.density : 36 * AppSettings.density;
		}
	}
	
	/**
	 * Shared by every instance, and drawBox resets its color and width before each use.
	 */
	private static final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * Set on selection changes and clicks; drawBox shows the resize handle for 1950 ms after it.
	 */
	protected long lastTouchTime;
	
	/**
	 * On-screen scale of the text, recomputed by drawBox; it is 0 when the text is empty, and
	 * above 1.05 it turns on smooth text drawing.
	 */
	public float zoomScale;
	
	/**
	 * Called by the editor to draw this view inside the note, because onDraw does nothing; each
	 * call starts again from the canvas's current matrix.
	 */
	public final void drawBox(Canvas canvas) {
		
		NoteItem item = note.editor.tableEditor.selected;
		if (item == null || AppSettings.currentNote == null) {
			return;
		}
		
		// The layout is built at this scale, so the canvas is later scaled by 1/density to bring
		// layout pixels back to item units.
		float density = AppSettings.currentNote.getScale(note.fontLevel);
		
		canvas.getMatrix(drawMatrix);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (canvas.isHardwareAccelerated()) {
				// Only on hardware-accelerated canvases is the y value from
				// AppSettings.getLocationInWindow added to the matrix.
				drawMatrix.postTranslate(0, AppSettings.getLocationInWindow((EditorHost) note)[1]);
			}
		}
		
		if (item instanceof TextItem) {
			drawMatrix.preConcat(((TextItem) item).matrix);
			if (((TextItem) item).rtl) {
				// For right-to-left text, the origin moves left by the view width in item units,
				// so the layout's right edge lands on the item's origin.
				drawMatrix.preTranslate(-getWidth() / density, 0);
			}
			
		} else {
			drawMatrix.preConcat(((BoxItem) item).matrix);
			// Raised by half the label height, so the text is centred vertically on the box's text
			// point.
			drawMatrix.preTranslate(((BoxItem) item).getTextX(), ((BoxItem) item).getTextY() - ((BoxItem) item).label.height / 2);
		}
		canvas.setMatrix(drawMatrix);
		
		// Example: at density 2, a 200 px wide layout covers 100 item units.
		canvas.scale(1 / density, 1 / density);
		
		if (getText().length() > 0) {
			
			drawMatrix.getValues(matrixValues);
			
			// Point(0,0)和Point(0,1)距离为实际缩放
			zoomScale = (float) (Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X] + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]) / density);
			
			// While resizing, the frame and handle follow the height being dragged rather than the
			// laid-out content height.
			float height = note.editor.tableEditor.resizing ? note.editor.tableEditor.resizeHeight : getContentHeight();
			if (note.editor.tableEditor.resizing) {
				// 绘制选中的框
				strokePaint.setColor(ThemeColors.frameColor);
				strokePaint.setStrokeWidth(1 * AppSettings.density / zoomScale);// 除以zoomScale，使线宽不随缩放变化
				canvas.drawRect(0, 0, getWidth(), height, strokePaint);
			}
			
			if (item instanceof TextItem) {
				
				// The handle is drawn while resizing, or for up to 1950 ms after the last touch or
				// selection change.
				if (note.editor.tableEditor.resizing || System.currentTimeMillis() - lastTouchTime < 1950) {
					
					ThemeColors.handleStrokePaint.setColor(ThemeColors.handleColor);
					ThemeColors.handleStrokePaint.setStrokeWidth(1.5f * AppSettings.density / zoomScale);
					// The fill is white when the handle color is black, and black otherwise, so
					// the ring stands out.
					ThemeColors.handleFillPaint.setColor((Color.BLACK == ThemeColors.handleColor) ? Color.WHITE : Color.BLACK);
					// 绘制Style.STROKE的圈圈
					canvas.drawCircle(getWidth(), height, 8 * AppSettings.density / zoomScale, ThemeColors.handleFillPaint);
					// The radius is 8 dp divided by zoomScale, so it keeps its screen size. The
					// fill is drawn first so the outline stays on top.
					canvas.drawCircle(getWidth(), height, 8 * AppSettings.density / zoomScale, ThemeColors.handleStrokePaint);
					
					if (!note.editor.tableEditor.resizing) {
						// The redraw comes after 2000 ms, which is past the 1950 ms window, so the
						// handle disappears without another touch.
						note.editor.postInvalidateDelayed(2000);
					}
				}
				
			}
			
		} else {
			// A zero zoomScale also keeps the smooth-text branch below off for empty text.
			zoomScale = 0;
		}
		
		CharSequence text = getText();
		if (text != null && text instanceof Spannable && text.length() != 0) {
			LineSpan[] lineSpans = ((Spannable) text).getSpans(0, text.length(), LineSpan.class);
			if (lineSpans.length > 0) {
				// If no layout exists yet, super.onPreDraw is called to build one, and any
				// exception it throws is ignored.
				if (getLayout() == null) {
					Log.d("FreeNote", "onPreDraw: force make layout");
					
					try {
						super.onPreDraw();
					} catch (Exception e) {
					}
				}
				
				LineSpan.drawAll(canvas, (Spannable) text, lineSpans, getLayout(), 0, 0, density);
			}
		}
		
		if (note.editor.tableEditor != null) {
			// Runs on every drawBox call, so the item is synced with the text each frame.
			note.editor.tableEditor.updateItemFromText();
		}
		
		// 放大时以平滑模式绘制文字
		if (zoomScale > 1.05f) {
			// The flag is set and cleared while holding the WriteState monitor, so it is true only
			// for this draw. super.onDraw is used because this class's onDraw is empty.
			synchronized (WriteState.getInstance()) {
				WriteState.getInstance().smoothText = true;
				super.onDraw(canvas);
				WriteState.getInstance().smoothText = false;
			}
		} else {
			super.onDraw(canvas);
		}
		
		/** text前后插件 **/
		if (note.editor.tableEditor != null) {
			// Table-editor extras are drawn after the text, so they appear above it.
			note.editor.tableEditor.draw(canvas, 0);
		}
	}
	
	// 是否启用键盘
	boolean textEditorEnabled = true;
	
	/**
	 * 交给编辑器统一刷新
	 */
	@Override
	public void invalidate() {
		// Does nothing until note and editor exist, because the box is built before the editor.
		if (note == null || note.editor == null) {
			return;
		}
		note.editor.invalidate();
	}
	
	@Override
	public void invalidate(int left, int top, int right, int bottom) {
		if (note == null || note.editor == null) {
			return;
		}
		
		// Partial invalidations are dropped while note drawing is suspended or the box is not
		// visible.
		if (note.drawingSuspended) {
			return;
		}
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		// While the editor is busy, only regions wider than minTouchSizePx trigger a redraw. When
		// it is idle, every region does.
		if (right - left > AppSettings.minTouchSizePx || !note.editor.isBusy()) {
			
			note.editor.invalidate();
		}
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// In mode 2, or in mode 5 entered from mode 2 (or from mode 3 with handwriteFirst), the
		// focus change runs while onCheckIsTextEditor returns false. The flag is restored
		// afterwards.
		if (note != null && (note.currentMode == 2 || note.currentMode == 5 && (note.previousMode == 2 || (note.previousMode == 3 && AppSettings.load(null).handwriteFirst)))) {
			textEditorEnabled = false;
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
			textEditorEnabled = true;
		} else {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
		
	}
	
	@Override
	protected final Editable.Factory getEditableFactory() {
		return EditableFactory.getInstance();
	}
	
	@Override
	public boolean onCheckIsTextEditor() {
		return textEditorEnabled;
	}
	
	@Override
	public boolean isFocused() {
		// Reports focus whenever note is set, whatever the view's real focus is.
		if(note != null){
			return true;
		}
		
		return super.isFocused();
	}
	
	/**
	 * The view never scrolls itself; bringPointIntoView asks the editor to scroll instead.
	 */
	@Override
	public void scrollTo(int x, int y) {
	}
	
	@Override
	public void move(int x, int y, boolean force) {
	}
	
	@Override
	public int getHorizontalScrollRange() {
		// These public overrides return the protected compute results.
		return computeHorizontalScrollRange();
	}
	
	@Override
	public int getVerticalScrollRange() {
		return computeVerticalScrollRange();
	}
	
	@Override
	public int getTotalPaddingLeft() {
		// Padding is reported as zero because drawBox and bringPointIntoView map layout
		// coordinates without any padding offset.
		return 0;
	}
	
	@Override
	public int getTotalPaddingTop() {
		return 0;
	}
	
	// 文字在drawBox中绘制
	@Override
	public void onDraw(Canvas canvas) {
	}
	
	@Override
	public void superOnDraw(Canvas canvas) {
	}
	
	/**
	 * Scratch objects reused by drawBox and bringPointIntoView; drawMatrix is overwritten by
	 * canvas.getMatrix on each draw.
	 */
	private final RectF tempRect = new RectF();
	private final Matrix tempMatrix = new Matrix();
	private final float[] matrixValues = new float[9];
	private Matrix drawMatrix = new Matrix();
	
	/**
	 * Maps a small caret rectangle from layout pixels, through the item's matrix, into editor
	 * coordinates and passes it to ensureCursorVisible. It always returns false.
	 */
	@Override
	public boolean bringPointIntoView(int offset) {
		if (note == null || AppSettings.currentNote == null) {
			return false;
		}
		if (getVisibility() == View.INVISIBLE) {
			return false;
		}
		// Skips the 8192 dp placeholder width that onMeasure uses before a real width is known.
		if (getWidth() >= (int) (8192 * AppSettings.density)) {
			return false;
		}
		
		NoteItem item = note.editor.tableEditor.selected;
		if (item == null) {
			return false;
		}
		Log.d("FreeNote", "bringPointIntoView");
		
		Layout layout = getLayout();
		if (layout == null) {
			return false;
		}
		int line = layout.getLineForOffset(offset);
		// x stays 0 if getPrimaryHorizontal throws.
		int x = 0;
		try {
			x = (int) layout.getPrimaryHorizontal(offset);
		} catch (Exception e) {
		}
		
		int top = layout.getLineTop(line);
		int bottom = layout.getLineTop(line + 1);
		
		/**
		 * 坐标先除以density，映射后再乘回
		 */
		float density = AppSettings.currentNote.getScale(note.fontLevel);
		if (item instanceof TextItem) {
			((TextItem) item).rtl = (layout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT);
			
			// The rectangle spans half a line height from the caret, leftward for right-to-left
			// text, and is divided into item units. Example: x 100, top 0, bottom 40, density 2
			// gives (50, 0, 60, 20).
			tempRect.set(x / density, top / density, ((((TextItem) item).rtl ? -(bottom - top) : (bottom - top)) / 2 + x) / density, bottom / density);
			
			if (((TextItem) item).rtl) {
				tempMatrix.set(((TextItem) item).matrix);
				tempMatrix.preTranslate(-getWidth() / density, 0);
				tempMatrix.mapRect(tempRect);
			} else {
				((TextItem) item).matrix.mapRect(tempRect);
			}
			
		} else {
			// Box labels use the direction of the caret's own line, while text items use paragraph
			// 0 and store it in rtl.
			boolean isRTL = (layout.getParagraphDirection(line) == Layout.DIR_RIGHT_TO_LEFT);
			
			tempRect.set(x / density, top / density, ((isRTL ? -(bottom - top) : (bottom - top)) / 2 + x) / density, bottom / density);
			
			tempMatrix.set(((BoxItem) item).matrix);
			tempMatrix.preTranslate(((BoxItem) item).getTextX(), ((BoxItem) item).getTextY() - ((BoxItem) item).label.height / 2);
			tempMatrix.mapRect(tempRect);
		}
		
		// The note's top offset is removed in item units, before the rectangle is scaled back by
		// density.
		tempRect.offset(0, -AppSettings.currentNote.getTopOffset());
		
		// 换回编辑器的坐标系
		tempRect.left *= density;
		tempRect.right *= density;
		tempRect.top *= density;
		tempRect.bottom *= density;
		
		note.editor.ensureCursorVisible(tempRect);
		
		return false;
	}
	
	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		// Restarts the 1950 ms handle window in drawBox.
		lastTouchTime = System.currentTimeMillis();
		if (note != null && note.editor != null) { // the box is built while note_layout inflates, before FiiNote has its editor
			note.editor.textSelection.selectRange(selStart, selEnd);
			// the selection ended: the mode's bar comes back in place of the selection bar, as on the page
			if (ranged && selStart == selEnd)
				note.editor.refreshToolbar(true, AppSettings.currentNote != null && AppSettings.currentNote.isDark());
		}
		// Remembers whether the selection was a range, so the toolbar is refreshed only on the
		// change from a range to a caret.
		ranged = selStart != selEnd;
		super.onSelectionChanged(selStart, selEnd);
	}

	private boolean ranged;
	
	private final TextWatcher textWatcher;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is set exactly to measuredWidth, falling back to 8192 dp when it is below 10.
		// The height is fixed at 1048576, so the layout is never cut off by the view height, and
		// getContentHeight reads the real height from the layout.
		Log.d("FreeNote", "onMeasure:" + measuredWidth);
		
		if (measuredWidth < 10) {
			measuredWidth = (int) (8192 * AppSettings.density);
		}
		
		super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1048576, MeasureSpec.EXACTLY));
	}
	
	int measuredWidth;
	
	/**
	 * 文本内容所需的宽度
	 * 
	 * @return
	 */
	public final float getContentWidth() {
		// Fixed-width text items use their width times the scale. Other text items use the desired
		// text width, capped at 8192 dp. Boxes use textWidth times the scale. The result is 0
		// without a selected item or a current note.
		NoteItem item = note.editor.tableEditor.selected;
		if (item == null) {
			return 0;
		}
		return AppSettings.currentNote == null ? 0 : (item instanceof TextItem ? (((TextItem) item).fixedWidth ? (((TextItem) item).width * AppSettings.currentNote.getScale(note.fontLevel)) : Math.min(
				StaticLayout.getDesiredWidth(getText(), getPaint()), (int) (8192 * AppSettings.density)))
				: ((BoxItem) item).textWidth * AppSettings.currentNote.getScale(note.fontLevel));
	}
	
	public final float getContentHeight() {
		Layout layout = getLayout();
		// Falls back to one line height before a layout exists.
		return layout == null ? getLineHeight() : layout.getHeight();
	}
	
	@Override
	public int getLineHeight() {
		// Example at density 2 with text size 44: 44 / 44 * 58.4 + 0.5 truncates to 58. With a
		// line spacing of 1.5 this gives 87 + 0.5, which truncates to 87.
		return (int) (AppSettings.lineSpacings[AppSettings.currentNote == null ? 0 : AppSettings.currentNote.getStyleIndex()]
				* (int) ((getPaint().getTextSize() / (22 * AppSettings.density)) * (29.2f * AppSettings.density) + 0.5f)
				+ 0.5f);
	}
	
	@Override
	public boolean onPreDraw() {
		// Each early exit still runs super.onPreDraw, so the default pre-draw work always happens.
		if (getVisibility() == View.INVISIBLE) {
			return super.onPreDraw();
		}
		
		Layout textlayout = getLayout();
		if (textlayout == null) {
			return super.onPreDraw();
		}
		if (AppSettings.currentNote == null) {
			return super.onPreDraw();
		}
		
		float density = AppSettings.currentNote.getScale(note.fontLevel);
		
		NoteItem item = note.editor.tableEditor.selected;
		int width;
		if (item != null && (!(item instanceof TextItem) || ((TextItem) item).fixedWidth)) {
			// 固定宽度：直接使用项的宽度
			width = (int) ((item instanceof TextItem ? ((TextItem) item).width : ((BoxItem) item).textWidth) * density + 0.5f);
			if (measuredWidth != width) {
				measuredWidth = width;
				note.editor.invalidate();
				requestLayout();
			}
		} else {
			// 宽度随内容自适应
			width = (int) getContentWidth();
			
			// An auto-width box is allowed between content + 20 dp and content + 60 dp. Example at
			// density 2 with content 300: 340 to 420 is kept, and anything else becomes 380.
			if (measuredWidth < width + 20 * AppSettings.density || measuredWidth > width + 60 * AppSettings.density) {
				// When the layout is narrower than its content and the content is wider than
				// fontLevel, the text item is frozen at the current width (at least fontLevel) as
				// a fixed width, so the text wraps instead of growing. The else branch above
				// excludes boxes, so the cast holds.
				if (item != null && width > 0 && measuredWidth < width + 20 * AppSettings.density && width > note.fontLevel) {
					// 只有当Layout太小了的时候，才进行适应内容
					if (measuredWidth < note.fontLevel) {
						measuredWidth = note.fontLevel;
					}
					((TextItem) item).fixedWidth = true;
					((TextItem) item).width = (int) (measuredWidth / density);
				} else {
					measuredWidth = (int) (width + 40 * AppSettings.density);
				}
				
				// A redraw is asked only for non-empty content, but a new layout is requested
				// either way.
				if (width > 0) {
					note.editor.invalidate();
				}
				requestLayout();
			}
		}
		
		if (item != null) {
			if (item instanceof TextItem) {
				
				float oldHeight = ((TextItem) item).height;
				float oldBottom = ((TextItem) item).bounds.bottom;
				
				((TextItem) item).rtl = (textlayout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT);
				
				if (!((TextItem) item).fixedWidth) {
					((TextItem) item).width = (int) (width > 0 ? (measuredWidth / density) : 0);
				}
				
				((TextItem) item).height = (int) (getContentHeight() / density + 0.5f);
				((TextItem) item).text = (FiiSpannableStringBuilder) getText();
				((TextItem) item).updatePath();
				((TextItem) item).updateBounds();
				
				// Pushing items down happens only on a top-level layer, and only when rotation is
				// within 3 degrees of 0.
				if (AppSettings.currentNote.layer.parent == null) {
					// 文本框有旋转时，不推开下方的项
					int rotation = ViewUtils.getRotation(((TextItem) item).matrix);
					if (rotation < 3 || rotation > 357) {
						
						float newBottom = ((TextItem) item).bounds.bottom;
						
						// Only growth counts, and only when the item already had a height and a
						// bottom before this pass.
						if (oldHeight > 0 && oldBottom > 0 && newBottom > oldBottom) {
							// 文本框变高
							TextItem textItem = (TextItem) item;
							float top = textItem.bounds.top;
							float left = textItem.bounds.left;
							float right = textItem.bounds.right;
							
							boolean pushDown = false;
							// The scan ends with no push as soon as a type 9 or 60 item overlaps
							// the old box, or another kind of item (not 40, 9 or 60) reaches below
							// the old bottom. Otherwise it pushes when a type 40 or 9 item, or a
							// type 60 item with such a child, starts between the old and new
							// bottoms and overlaps horizontally.
							for (NoteItem other = (NoteItem) AppSettings.currentNote.layer.head; other != null; other = (NoteItem) other.next) {
								if ((other.type == 9 || other.type == 60) && other.bounds.top < oldBottom && other.bounds.bottom > top
										&& other.bounds.right > left && other.bounds.left < right) {
									pushDown = false;
									break;
								}
								if (other.type != 40 && other.type != 9 && other.type != 60 && other.bounds.bottom > oldBottom) {
									pushDown = false;
									break;
								}
								if (!pushDown && (other.type == 40 || other.type == 9 || other.type == 60) && other != textItem
										&& other.bounds.top >= oldBottom && other.bounds.top < newBottom && other.bounds.right >= left
										&& other.bounds.left <= right) {
									if (other.type != 40 && other.type != 9) {
										for (NoteItem child : ((ElementChange) other).children) {
											if (child.type == 40 || child.type == 9) {
												pushDown = true;
												break;
											}
										}
									} else {
										pushDown = true;
									}
								}
							}
							
							if (pushDown) {
								
								// Every qualifying item whose top is at or below the old bottom
								// moves by the growth. Example: an old bottom of 200 and a new
								// bottom of 230 move them 30 down.
								float moveHeight = newBottom - oldBottom;
								LinkedList<NoteItem> linkedList = new LinkedList<NoteItem>();
								for (NoteItem other = (NoteItem) AppSettings.currentNote.layer.head; other != null; other = (NoteItem) other.next) {
									if (other == textItem || other.bounds.top < oldBottom) {
										continue;
									}
									if (other.type == 40 || other.type == 9) {
										linkedList.add(other);
									} else if (other.type == 60) {
										for (NoteItem child : ((ElementChange) other).children) {
											if (child.type == 40 || child.type == 9) {
												linkedList.add(other);
												break;
											}
										}
									}
								}
								
								// The move is recorded in history before the items are moved.
								note.historyManager.recordMove(textItem, linkedList, 0, moveHeight);
								
								note.editor.selection.moveItems(linkedList, 0, moveHeight);
								
								// 刷新滚动条
								note.editor.touchController.refresh();
							}
						}
						
					}
				}
				
			} else if (((BoxItem) item).label != null) {
				((BoxItem) item).label.height = (int) (getContentHeight() / density + 0.5f);
				((BoxItem) item).label.text = (FiiSpannableStringBuilder) getText();
				((BoxItem) item).label.updatePath();
			}
		}
		
		return super.onPreDraw();
	}
	
	@Override
	public void click(MotionEvent event) {
		int offset = -1;
		
		Layout layout = getLayout();
		if (layout != null) {
			// A tap on a clickable span is handled by SpanUtils and ends the click.
			offset = getAccurateOffset(layout, (int) event.getX(), (int) event.getY(), true);
			
			if (offset != -1) {
				
				if (SpanUtils.handleClick(this, offset)) {
					return;
				}
				
			}
		}
		
		lastTouchTime = System.currentTimeMillis();
		invalidate();
		
		// When the previous mode is 2, or 3 with handwriteFirst, the caret is placed at the tapped
		// offset directly and super.click is skipped. If this throws, the selection stays
		// unchanged.
		if (note.previousMode == 2 || note.previousMode == 3 && AppSettings.load(null).handwriteFirst) {
			
			try {
				offset = getOffset(getLayout(), (int) event.getX(), (int) event.getY(), false);
				Selection.setSelection(getText(), offset);
			} catch (Exception e) {
			}
			
			note.editor.tableEditor.refreshSelection();
			
			return;
		}
		
		super.click(event);
		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Shortcuts apply only in mode 5; in every other mode the key goes to the default
		// handling.
		if (note.currentMode == 5) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					note.showKeyboard(false);
					note.editor.cursorHelper.insertText("\t", false, true);
				}
				// Tab inserts a tab on key down and consumes both the down and up events.
				return true;
			} else if ((event.getMetaState() & KeyEvent.META_CTRL_ON) != 0) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0 && event.getKeyCode() == KeyEvent.KEYCODE_PERIOD) {
						if (note instanceof FiiNote) {
							note.topMenuController.menuGroup.increaseFontSize();
						}
						
					} else if ((event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0 && event.getKeyCode() == KeyEvent.KEYCODE_COMMA) {
						if (note instanceof FiiNote) {
							note.topMenuController.menuGroup.decreaseFontSize();
						}
						
					} else if (event.getKeyCode() == KeyEvent.KEYCODE_A) {
						// When the box is visible, select-all applies to its text. Otherwise, in a
						// text mode with non-empty note text, it switches back to the previous
						// mode and selects all in the editor.
						if (getVisibility() == View.VISIBLE) {
							selectAll();
							invalidate();
							return true;
						}
						
						if (ViewModeUtils.isTextMode(note.previousMode) && AppSettings.currentNote != null && AppSettings.currentNote.text != null && AppSettings.currentNote.text.length() > 0) {
							/**
							 * 有些标签，允许选择item
							 */
							note.selectionLocked = false;
							note.handleKey(note.previousMode, false);
							note.editor.selectAll();
							
							invalidate();
							return true;
						}
						
					} else if (event.getKeyCode() == KeyEvent.KEYCODE_C) {
						note.setLocked(true);
					} else {
						
						if (event.getKeyCode() == KeyEvent.KEYCODE_B) {
							
							// Bold, italic and underline change only while the box is visible, but
							// the key is consumed either way.
							if (getVisibility() == View.VISIBLE) {
								note.topMenuController.menuGroup.toggleBold();
								note.editor.cursorHelper.applyBold();
							}
							
							return true;
						}
						if (event.getKeyCode() == KeyEvent.KEYCODE_I) {
							if (getVisibility() == View.VISIBLE) {
								note.topMenuController.menuGroup.toggleItalic();
								note.editor.cursorHelper.applyItalic();
							}
							
							return true;
						}
						if (event.getKeyCode() == KeyEvent.KEYCODE_U) {
							if (getVisibility() == View.VISIBLE) {
								note.topMenuController.menuGroup.toggleUnderline();
								note.editor.cursorHelper.applyUnderline();
							}
							
							return true;
						}
						
						if (event.getKeyCode() == KeyEvent.KEYCODE_F) {
							if (note instanceof FiiNote) {
								note.showSearchPanel();
							}
						} else if (event.getKeyCode() == KeyEvent.KEYCODE_N) {
							if (note instanceof FiiNote) {
								note.duplicatePage();
							}
						} else if (event.getKeyCode() == KeyEvent.KEYCODE_X) {
							note.setLocked(false);
						} else if (event.getKeyCode() == KeyEvent.KEYCODE_V) {
							note.clipboardController.paste();
						} else if (event.getKeyCode() == KeyEvent.KEYCODE_Z) {
							
							// Ctrl+Z undoes and Ctrl+Y redoes through the note's history manager.
							note.historyManager
									.undo();
						} else if (event.getKeyCode() == KeyEvent.KEYCODE_Y) {
							note.historyManager.redo();
						}
					}
				}
				return true;
			}
		}
		
		// Keys not consumed above go to the default EditText handling.
		return super.dispatchKeyEvent(event);
	}
}

/*
 * Draws a floating handle beside the current selection, or a draggable help button when nothing is
 * selected in certain modes, and turns drags on it into scale and rotation of the selected items.
 * draw() works out where the handle goes from the selection bounds and stores the hit area in
 * handleRect. onTouchEvent() uses handleRect, so draw() must run before touches can hit the
 * handle. A press records the pivot. Moves turn distance and angle around that pivot into scale
 * and rotateAngle, which drawCached() applies to the cached selection bitmap. On release the
 * transform is committed through applyTransform() and the history manager, or a short tap cycles
 * the rotate mode. downX set to Integer.MIN_VALUE marks that no gesture is in progress, and the
 * code checks it throughout.
 */
package com.selrara.fiinote.editor.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.model.LinkBlock;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.browser.RoundButton;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * Holds the state of one handle gesture at a time, so draw() and onTouchEvent() must run on the
 * same thread.
 */
public final class SelectionHandle {
	private final FiiNote note;
	private final Editor editor;

	// 触点
	private int downX = Integer.MIN_VALUE, downY = Integer.MIN_VALUE;
	// 拖动距离
	private int dragDx = Integer.MIN_VALUE, dragDy = Integer.MIN_VALUE;
	/**
	 * Centre of the handle. After the selection branch of draw() it is in viewport coordinates. In
	 * the help-button branch it is measured from the visible extent, and scroll is added only when
	 * drawing.
	 */
	private int handleX, handleY;
	/**
	 * Hit area in viewport coordinates, matching MotionEvent coordinates. When it is empty,
	 * onTouchEvent() returns false straight away.
	 */
	private Rect handleRect = new Rect();
	/**
	 * Bounds taken at ACTION_DOWN. Null means the press hit the help button instead of a
	 * selection. The selection branch clears it on release.
	 */
	private RectF selectionBounds;

	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Paint.FontMetrics textMetrics;
	private Drawable selectBlack, selectWhite, knifeBlack, knifeWhite,fptBlack,fptWhite,bothBlack,bothWhite;

	private final TextPaint countPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Paint.FontMetrics countMetrics;

	/**
	 * Builds the paints and the themed icons once. The count paint uses 0.7 of the main text size
	 * so the number fits beside the rotate and scale glyphs.
	 */
	protected SelectionHandle(FiiNote note, Editor editor) {
		this.note = note;
		this.editor = editor;

		textPaint.setTextSize(25 * AppSettings.density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
		textMetrics = textPaint.getFontMetrics();

		countPaint.setTextSize(25 * AppSettings.density * 0.7f);
		countPaint.setTextAlign(Paint.Align.CENTER);
		countPaint.setFakeBoldText(true);
		countMetrics = countPaint.getFontMetrics();

		// newDrawable() gives this class its own Drawable instances, so setBounds() calls here do
		// not move other users of the same resource.
		selectBlack = note.getResources().getDrawable(R.drawable.select_b)
				.getConstantState().newDrawable();
		selectWhite = note.getResources().getDrawable(R.drawable.select_w)
				.getConstantState().newDrawable();
		knifeBlack = note.getResources().getDrawable(R.drawable.e_knife_b)
				.getConstantState().newDrawable();
		knifeWhite = note.getResources().getDrawable(R.drawable.e_knife_w)
				.getConstantState().newDrawable();
		fptBlack = note.getResources().getDrawable(R.drawable.fpt_b)
				.getConstantState().newDrawable();
		fptWhite = note.getResources().getDrawable(R.drawable.fpt_w)
				.getConstantState().newDrawable();
		bothBlack = note.getResources().getDrawable(R.drawable.bothsides_b)
				.getConstantState().newDrawable();
		bothWhite = note.getResources().getDrawable(R.drawable.bothsides_w)
				.getConstantState().newDrawable();

		fillPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Sets the colour and width of the shared ThemeColors.strokePaint before drawing a 23dp
	 * circle. Later code that strokes with the same paint, such as the pivot ring in draw(), sets
	 * its own values first.
	 */
	private static void drawSelectionBackground(Canvas canvas, int cx, int cy) {
		ThemeColors.strokePaint.setColor(ThemeColors.handleColor);
		ThemeColors.strokePaint.setStrokeWidth(3 * AppSettings.density);

		RoundButton.drawCircleBackground(canvas, cx, cy, 23 * AppSettings.density, ThemeColors.handleColor);
	}
	/**
	 * Chooses what to draw inside the handle, in this order: a given icon, then "T" for a caret,
	 * then "A" for mode 5, then the selected-item count with rotate and scale glyphs. Text is
	 * centred vertically by putting the baseline at cy + (-descent - ascent) / 2. With ascent -20
	 * and descent 5, the baseline is cy + 7.5, so the glyph body sits at cy.
	 */
	private void drawHandle(Canvas canvas, boolean text, boolean auto,
			Drawable icon, int num, int cx, int cy) {
		// 绘制选择操作按钮
		if (icon != null) {
			drawSelectionBackground(canvas, cx, cy);

			// The icon is a square 16dp wide centred on (cx, cy).
			icon.setBounds((int) (cx - 16 * AppSettings.density / 2),
					(int) (cy - 16 * AppSettings.density / 2),
					(int) (cx + 16 * AppSettings.density / 2),
					(int) (cy + 16 * AppSettings.density / 2));
			icon.draw(canvas);
		} else {
			textPaint.setColor(
                    ThemeColors.handleColor == Color.BLACK ? Color.WHITE
                    : Color.BLACK);
			if (text) {
				drawSelectionBackground(canvas, cx, cy);
				canvas.drawText("T", cx, (int) (cy + (-textMetrics.descent - textMetrics.ascent) / 2.0f),
						textPaint);
			} else if (auto) {
				drawSelectionBackground(canvas, cx, cy);
				canvas.drawText("A", cx, cy
						+ (-textMetrics.descent - textMetrics.ascent) / 2.0f,
						textPaint);
			} else {
				drawSelectionBackground(canvas, cx, cy);
				// Glyphs are drawn unless rotateMode is 0 and more than one item is selected. That
				// case falls through to the plain count at 165.
				if (AppSettings.load(null).rotateMode != 0 || num <= 1) {
					int px = (int) (cx - 8 * AppSettings.density);
					int py = (int) (cy - 8 * AppSettings.density);
					int pw = (int) (cx + 8 * AppSettings.density);
					int ph = (int) (cy + 8 * AppSettings.density);
					// The rotate glyph goes at the top-left corner. It is drawn in modes 0 and 2,
					// and also for a single item in mode 1, where it is faded to alpha 128.
					if (AppSettings.load(null).rotateMode == 0 || AppSettings.load(null).rotateMode == 2 || num == 1) {
						// This drawable is loaded from resources on every call instead of being
						// cached like the other icons.
						Drawable rotate = note
								.getResources()
								.getDrawable(
										ThemeColors.handleColor == Color.BLACK ? R.drawable.rotate_r_b
												: R.drawable.rotate_r_w);
						
						rotate.setAlpha(AppSettings.load(null).rotateMode == 1 ? 128 : 255);
						rotate.setBounds((int) (px - 7 * AppSettings.density),
								(int) (py - 7 * AppSettings.density),
								(int) (px + 7 * AppSettings.density),
								(int) (py + 7 * AppSettings.density));
						rotate.draw(canvas);
					}
					// The scale glyph goes at the bottom-right corner. It is drawn in modes 0 and
					// 1, and also for a single item in mode 2, where it is faded.
					if (AppSettings.load(null).rotateMode == 0 || AppSettings.load(null).rotateMode == 1 || num == 1) {
						Drawable scale = ThemeColors.handleColor == Color.BLACK ? bothBlack : bothWhite;
						scale.setAlpha( AppSettings.load(null).rotateMode == 2 ? 128 : 255);
						scale.setBounds((int) (pw - 7 * AppSettings.density),
								(int) (ph - 7 * AppSettings.density),
								(int) (pw + 7 * AppSettings.density),
								(int) (ph + 7 * AppSettings.density));
						scale.draw(canvas);
					}
					// The count takes the corner whose glyph was not drawn. That is the top-left
					// in mode 1 and the bottom-right otherwise.
					if (num > 1) {
						if(AppSettings.load(null).rotateMode == 1){
							px = (int) (cx - 8 * AppSettings.density);
							py = (int) (cy - 8 * AppSettings.density);
						}else{
							px = (int) (cx + 8 * AppSettings.density);
							py = (int) (cy + 8 * AppSettings.density);
						}
						countPaint
								.setColor(ThemeColors.handleColor == Color.BLACK ? Color.WHITE
										: Color.BLACK);
						canvas.drawText(
								String.valueOf(num),
								px,
								py
										+ (-countMetrics.descent - countMetrics.ascent)
										/ 2.0f, countPaint);
					}
				} else {
					// With rotateMode 0 and several items, only the count is shown, in the larger
					// text paint.
					canvas.drawText(String.valueOf(num), cx, cy
							+ (-textMetrics.descent - textMetrics.ascent) / 2.0f,
							textPaint);
				}
			}
		}
	}

	/**
	 * Returns bounds in unscaled note coordinates, or null when there is nothing to anchor to. In
	 * mode 4 these are the selection bounds, once at least one item is selected. In mode 5 and the
	 * text modes they can be a zero-size rectangle at the text selection centre, which draw()
	 * treats as a caret. The returned tmpRect is shared scratch space and is overwritten on the
	 * next call.
	 */
	private final RectF getSelectionBounds() {
		if (note.currentMode == 4) {
			if (editor.selection.getCount() > 0) {
				return editor.selection.bounds;
			}
		} else if (note.currentMode == 5) {
			NoteItem item = editor.tableEditor.selected;
			if (item == null || item.bounds.isEmpty()) {
				return null;
			}
			
			// While the edit box is visible and reports a selection centre, that centre is used
			// instead of the item bounds.
			if (editor.tableEditor.editBox.getVisibility() == View.VISIBLE
					&& editor.tableEditor.editBox.getLayoutSelectionCenter(tmpPoint)) {
				// Layout points come in screen-scaled units. Dividing by the scale gives
				// item-local units before they are mapped through the item matrix.
				float screenScale = AppSettings.currentNote.getScale(note.fontLevel);
				tmpPoint[0] /= screenScale;
				tmpPoint[1] /= screenScale;
				
				Matrix tc;
				if (item instanceof TextItem) {
					final TextItem t = (TextItem) item;
					// For a flipped text item, the point is first shifted left by the edit box
					// width, in unscaled units, and then mapped through the item matrix.
					if (t.flipped) {
						tc = new Matrix();
						tc.setTranslate(-editor.tableEditor.editBox.getWidth() / screenScale, 0);
						tc.postConcat(t.matrix);
					} else {
						tc = t.matrix;
					}
				} else {
					// Any non-text item here is cast to BoxItem. The point is offset to the label
					// origin, at the text x and the text y minus half the label height.
					BoxItem b = (BoxItem) item;
					tc = new Matrix();
					tc.setTranslate(b.getTextX(), b.getTextY() - b.label.height / 2);
					tc.postConcat(b.matrix);
				}
				
				tc.mapPoints(tmpPoint);
				// A rectangle with zero width and zero height is how draw() and onTouchEvent()
				// recognise a caret.
				tmpRect.left = tmpRect.right = tmpPoint[0];
				tmpRect.top = tmpRect.bottom = tmpPoint[1];
				return tmpRect;
			} else {
				return item.bounds;
			}
		} else if(ViewModeUtils.isTextMode(note.currentMode)){
			if(editor.getLayoutSelectionCenter(tmpPoint)){
				float screenScale = AppSettings.currentNote.getScale(note.fontLevel);
				tmpRect.left = tmpRect.right = tmpPoint[0] / screenScale;
				tmpRect.top = tmpRect.bottom = tmpPoint[1] / screenScale;
				return tmpRect;
			}
		}
		return null;
	}

	/**
	 * Radians while a gesture is running, because it is an atan2 difference. It is converted to
	 * degrees only when committed.
	 */
	private float rotateAngle;
	private float scale = 1.0f;
	/**
	 * Offsets in note units that move the transform when the pivot had to be clamped to zero.
	 * drawCached() multiplies them by screenScale.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * Once set, rotation keeps following the finger for the rest of the gesture, even after the
	 * arc shrinks back below the threshold.
	 */
	private boolean rotating;
	/**
	 * Applies a committed transform to every selected item, or to the mode 5 table item. It
	 * returns the rotation actually used, after snapping. rect is grown to cover the padded bounds
	 * both before and after the transform, so the caller can redraw exactly that area.
	 */
	public final float applyTransform(float scale, float rotate, float x,
			float y, final float cx, final float cy, Rect rect) {
		NoteItem item = null;
		// -1 means there is no reference item, which skips snapping.
		float adjust = -1;
		if (note.currentMode == 5) {
			if(editor.tableEditor.selected instanceof TextItem){
				adjust = ViewUtils.getRotation(((TextItem)editor.tableEditor.selected).matrix);
			}else{
				adjust = ViewUtils.getRotation(((BoxItem)editor.tableEditor.selected).matrix);
			}
		} else {
			item = editor.selection.getLastSelected();
			if (item != null) {
				adjust = ViewUtils.getRotation(item.matrix);
			}
		}

		// Snaps to the reference item's current angle plus a multiple of 90 when the proposed
		// angle is within 5 degrees of it. Example: adjust 30, rotate 122 gives diff -92, then
		// 268, which lies in (265, 275), so rotate becomes 120.
		if (adjust >= 0) {
			float diff = adjust - rotate;
			if (diff < 0) {
				diff += 360;
			}
			// Inputs are in [0, 360), so after the wrap diff also stays in [0, 360).
			diff = diff % 360;
			if (diff < 5 || diff > 355) {
				rotate = adjust;
			} else if (diff > 175 && diff < 185) {
				rotate = adjust - 180;
			} else if (diff > 85 && diff < 95) {
				rotate = adjust - 90;
			} else if (diff > 265 && diff < 275) {
				rotate = adjust + 90;
			}
		}
		
		if (note.currentMode == 5) {
			float radius = editor.tableEditor.selected.getPadding();
			// Padding and one extra pixel are added because integer truncation could otherwise
			// leave the antialiased edge out of the dirty area.
			rect.union((int) (editor.tableEditor.selected.bounds.left - radius),
					(int) (editor.tableEditor.selected.bounds.top - radius),
					(int) (editor.tableEditor.selected.bounds.right + radius + 1),
					(int) (editor.tableEditor.selected.bounds.bottom + radius + 1));
			editor.tableEditor.selected.transform(scale, rotate, x, y, cx, cy, editor.matrix);
			radius = editor.tableEditor.selected.getPadding();
			rect.union((int) (editor.tableEditor.selected.bounds.left - radius),
					(int) (editor.tableEditor.selected.bounds.top - radius),
					(int) (editor.tableEditor.selected.bounds.right + radius + 1),
					(int) (editor.tableEditor.selected.bounds.bottom + radius + 1));
		} else {
			// Walks the layer's linked list and transforms each selected item around the same
			// centre (cx, cy), so a group keeps its layout.
			NoteItem i = (NoteItem) AppSettings.currentNote.layer.head;
			while (i != null) {
				if (i.selected) {
					float radius = i.getPadding();
					rect.union((int) (i.bounds.left - radius),
							(int) (i.bounds.top - radius),
							(int) (i.bounds.right + radius + 1),
							(int) (i.bounds.bottom + radius + 1));
					i.transform(scale, rotate, x, y, cx, cy, editor.matrix);
					radius = i.getPadding();
					rect.union((int) (i.bounds.left - radius),
							(int) (i.bounds.top - radius),
							(int) (i.bounds.right + radius + 1),
							(int) (i.bounds.bottom + radius + 1));
				}
				i = (NoteItem) i.next;
			}
		}
		// The layer is refreshed once, after every item has been moved.
		AppSettings.currentNote.layer.update(AppSettings.currentNote);
		
		return rotate;
	}
	
	private int animType, animCount;
	private Drawable animIcon;
	/**
	 * Starts a 250 ms handle animation. Type 0 grows the handle, type 1 shrinks it, and any other
	 * type dips and recovers. The knife icon is used for the eraser. Otherwise the icon is null
	 * when items are selected, so the count is drawn instead.
	 */
	public final void show(int type, boolean isEraser, int selectedCount) {
		this.animType = type;
		startTime = System.currentTimeMillis();
		this.animIcon = isEraser ? (ThemeColors.handleColor == Color.BLACK ? knifeBlack
				: knifeWhite)
				: selectedCount > 0 ? null :(ThemeColors.handleColor == Color.BLACK ? selectBlack
				: selectWhite);
		this.animCount = selectedCount;
		editor.invalidate();
	}

	/**
	 * Scratch buffers reused by getSelectionBounds() to avoid allocating during drawing.
	 */
	private float[] tmpPoint = new float[2];
	private RectF tmpRect = new RectF();
	
	/**
	 * scrollX and scrollY are the view's scroll in pixels. screenScale converts note units to
	 * pixels before zoom is applied.
	 */
	public final void draw(Canvas canvas, float scrollX, float scrollY,
			float screenScale) {
		long time = System.currentTimeMillis();

		// For the first 250 ms after startTime, an animation is drawn instead. hide() sets
		// startTime to 0, so the static handle shows at once.
		if (time - startTime > 250) {
			final RectF rect = getSelectionBounds();
			
			if (rect == null) {
				// With no selection, the help button is shown in mode 4, or in mode 3 with the
				// lasso tool or with the eraser when the default tool size is negative. Otherwise
				// the handle is hidden.
				if (note.currentMode == 4
						|| (note.currentMode == 3 && (editor.drawer
								.getCurrentTool() == Constants.ItemRendererRegistry.lassoTool || (note.topMenuController.menuGroup
								.isEraserSelected() && Constants.ItemRendererRegistry.defaultTool.getSize() < 0)))) {

					// When no press is active, any leftover drag offset is dropped.
					if (downX == Integer.MIN_VALUE) {
						dragDx = dragDy = 0;
					}

					float w = editor.computeHorizontalScrollExtent() * editor.zoom;
					float h = editor.computeVerticalScrollExtent() * editor.zoom;

					// When the button has no position yet, or its position is outside the visible
					// extent, it is placed at 70% of the extent. Example: width 1000 and density 2
					// give 28 + 700 + 52 = 780.
					if ((handleX == 0 && handleY == 0) || handleX > w
							|| handleY > h) {
						handleX = (int) (0 + 14 * AppSettings.density + w * 0.7f);
						handleY = (int) (0 + 0 * AppSettings.density + h * 0.7f);

						handleX += 52 * AppSettings.density / 2;
						handleY += 52 * AppSettings.density / 2;
					}

					// This rectangle is not shifted by scroll, because scroll is added only when
					// drawing. That keeps it in viewport coordinates.
					handleRect.set(
							(int) (handleX - 52 * AppSettings.density / 2 + dragDx),
							(int) (handleY - 52 * AppSettings.density / 2 + dragDy),
							(int) (handleX + 52 * AppSettings.density / 2 + dragDx),
							(int) (handleY + 52 * AppSettings.density / 2 + dragDy));

					drawHandle(
							canvas,
							false,
							false,
							note.currentMode == 4 ? (ThemeColors.handleColor == Color.BLACK ? selectBlack
									: selectWhite)
									: (note.topMenuController.menuGroup.isEraserSelected() ? (ThemeColors.handleColor == Color.BLACK ? knifeBlack
											: knifeWhite)
											: (ThemeColors.handleColor == Color.BLACK ? fptBlack
													: fptWhite)), 0,
							(int) (handleX + dragDx + scrollX),
							(int) (handleY + dragDy + scrollY));

					// While pressed, the button gets a highlight.
					if (downX != Integer.MIN_VALUE) {
						LinkBlock.drawHighlight(
								canvas,
								(int) (handleX + dragDx + scrollX),
								(int) (handleY + dragDy + scrollY), 1.0f);
					}
				} else {
					handleRect.setEmpty();
				}

				return;
			}
			
			// A zero-width rectangle is a caret. The handle is hidden while inputHandler's
			// lastY is above −1000.
			if (rect.width() == 0) {
				if (note.editor.inputHandler.lastY > -1000f) {
					handleRect.setEmpty();
					return;
				}
			} else if (note.currentMode == 5
					&& (editor.isLayoutClipped() || (editor.inputHandler != null && editor.inputHandler.isShowing())
							|| (editor.calcPanel != null && editor.calcPanel.isVisible()))) {
				handleRect.setEmpty();
				return;
			}

			if (downX == Integer.MIN_VALUE) {
				dragDx = dragDy = 0;
			}

			// note: screenScale相当于缩放数
			float gx = (rect.centerX() + AppSettings.currentNote.getLeftMargin() * AppSettings.density)
					* screenScale * editor.zoom;
			float gy = (rect.centerY() - (ViewModeUtils.isTextMode(note.currentMode) ? 0 :  AppSettings.currentNote.getTopOffset()))
					* screenScale * editor.zoom;

			if (gx < 0) {
				gx = 0;
			}
			if (gy < 0) {
				gy = 0;
			}
			
			// THRESHOLD is the visible width. centerY is the visible height minus whichever input
			// panel is showing.
			final float THRESHOLD = editor.computeHorizontalScrollExtent()
					* editor.zoom;
			float destX = gx;
			float destY = gy;
			float centerY = editor.computeVerticalScrollExtent() * editor.zoom;
			if(editor.inputHandler.isShowing()){
				centerY -= editor.inputHandler.getPanelHeight();
			}else if(editor.calcPanel.isVisible()){
				centerY -= editor.calcPanel.getHeight();
			}
			
			// If the scroll is more than an eighth of the extent away from the position that would
			// centre the selection, gx and gy are only capped at half the extent. Otherwise they
			// become the selection centre relative to the current scroll. Example: width 1000 and
			// gx 2600 give a centring scroll of 2100. At scrollX 2080 the gap is 20, which is
			// under 125, so gx becomes 520.
			if (Math.abs(scrollX - (int)(gx - THRESHOLD / 2)) > THRESHOLD / 8
					|| Math.abs(scrollY - (int)(gy - centerY / 2)) > centerY / 8) {

				if (gx > THRESHOLD / 2) {
					gx = THRESHOLD / 2;
				}
				if (gy > centerY / 2) {
					gy = centerY / 2;
				}
			} else {
				gx = destX - scrollX;
				gy = destY - scrollY;
			}

			// The handle sits 20% of the extent to the right of and below that anchor.
			handleX = (int) (gx + THRESHOLD * 0.2f);
			handleY = (int) (gy + centerY * 0.2f);
			
			// 检查选区与把手是否发生重叠
			BoxItem memoItem = null;
			// When exactly one item rendered by LinkBlock is selected in mode 4, its vertices are
			// checked against the handle. This keeps the handle from covering that item's corner
			// controls.
			if (note.currentMode == 4 && editor.selection.getCount() == 1) {
				NoteItem i = (NoteItem) AppSettings.currentNote.layer.head;
				while (i != null) {
					if (i.selected && Constants.ItemRendererRegistry.getRenderer(i.type) instanceof LinkBlock) {
						memoItem = (BoxItem) i;
						break;
					}
					i = (NoteItem) i.next;
				}
			}
			if (memoItem != null) {
				final float[] vertice;
				if (ItemKinds.isTransformed(memoItem)) {
					// pointCount counts floats, so pointCount / 2 points are mapped into a buffer
					// of pointCount floats.
					vertice = new float[memoItem.pointCount];
					memoItem.matrix.mapPoints(vertice, 0, memoItem.points, 0, memoItem.pointCount / 2);
				} else {
					vertice = memoItem.points;
				}
				for (int i = 0; i < memoItem.pointCount; i += 2) {
					float vx = (vertice[i] + AppSettings.currentNote.getLeftMargin()
							* AppSettings.density)
							* screenScale * editor.zoom;
					float vy = (vertice[i + 1] - (ViewModeUtils.isTextMode(note.currentMode) ? 0 : AppSettings.currentNote
							.getTopOffset()))
							* screenScale * editor.zoom;
					// The test checks a 16dp box around each vertex against the 52dp handle
					// square. On the first overlap the handle moves 68dp to the left.
					if (handleX + scrollX < vx + 16 * AppSettings.density / 2
							&& vx - 16 * AppSettings.density / 2 < handleX
									+ scrollX + 52 * AppSettings.density
							&& handleY + scrollY < vy + 16 * AppSettings.density
									/ 2
							&& vy - 16 * AppSettings.density / 2 < handleY
									+ scrollY + 52 * AppSettings.density) {
						handleX -= 68 * AppSettings.density;
						break;
					}
				}
			}

			// 把手区域的左上角
			int left = (int) (handleX + 14 * AppSettings.density + dragDx + scrollX);
			int top = (int) (handleY + 0 * AppSettings.density + dragDy + scrollY);

			handleRect.set(
					left,
					top,
					(int) (left + 52 * AppSettings.density),
					(int) (top + 52 * AppSettings.density));
			// For now handleX and handleY become the handle's centre in content pixels. They are
			// turned back into viewport values at the end of the branch.
			handleX = handleRect.centerX();
			handleY = handleRect.centerY();

			// While pressed, a line is drawn from the handle to the pivot point, 14dp right of the
			// selection centre, with a grey ring there. This shows where scaling and rotation are
			// measured from.
			if (downX > Integer.MIN_VALUE) {
				editor.path.rewind();
				editor.path.moveTo(handleX, handleY);
				editor.path.lineTo(14 * AppSettings.density + destX, 0
						* AppSettings.density + destY);

				ThemeColors.linePaint.setColor(ThemeColors.lineColor);
				canvas.drawPath(editor.path, ThemeColors.linePaint);
				int c = (int) (25 * AppSettings.density / 2);
				ThemeColors.strokePaint.setColor(0xFF808080);
				ThemeColors.strokePaint.setStrokeWidth(5*AppSettings.density);
				canvas.drawCircle(14 * AppSettings.density + destX, 0
						* AppSettings.density + destY, c, ThemeColors.strokePaint);
			}

			// A caret shows "T", mode 5 shows "A", and otherwise the handle shows the selection
			// count in mode 4 or 0 elsewhere.
			drawHandle(canvas, rect.width() == 0, note.currentMode == 5,
					null, note.currentMode == 4 ? editor.selection.getCount() : 0,
					handleX, handleY);

			if (downX != Integer.MIN_VALUE) {
				LinkBlock.drawHighlight(canvas, handleX, handleY,
						1.0f);
			}

			// Shifting by the scroll puts the hit area and centre in the same viewport coordinates
			// as touch events.
			handleRect.offset((int) -scrollX, (int) -scrollY);
			handleX -= scrollX;
			handleY -= scrollY;
		} else {
			// During the animation, a redraw is requested every 10 ms until 250 ms have passed.
			editor.postInvalidateDelayed(10);
			canvas.save();
			float scale;
			// While the handle grows in mode 4, the live selection count replaces the icon as soon
			// as anything is selected.
			if (animType == 0) {
				scale = interpolator
						.getInterpolation((time - startTime) / 250.0f);
				if(note.currentMode == 4){
					animCount = editor.selection.getCount();
					if(animCount > 0){
						animIcon = null;
					}
				}
			} else if (animType == 1) {
				scale = interpolator
						.getInterpolation(1 - (time - startTime) / 250.0f);
			} else {
				// The dip shrinks from 1 to 1/3 over the first 83 ms, then grows back to 1 over
				// the next 166 ms. Example: at 41.5 ms the interpolator gives 0.5, so the scale is
				// 1 - 1/3 = 2/3.
				if (time - startTime < 250 * 1 / 3) {
					scale = 1 - interpolator
							.getInterpolation((time - startTime) / 83.0f) * 2 / 3;
				} else {
					scale = 1 / 3.0f
							+ interpolator
									.getInterpolation((time - startTime - 250 / 3) / 166.0f) * 2 / 3;
					if(note.currentMode == 4){
						animCount = editor.selection.getCount();
						if(animCount > 0){
							animIcon = null;
						}
					}
				}
			}
			// Scaling is about the handle centre, so the handle pulses in place.
			canvas.scale(scale, scale,
					(int) (handleX + dragDx + scrollX),
					(int) (handleY + dragDy + scrollY));
			
			drawHandle(canvas, false, false, animIcon, animCount,
					(int) (handleX + dragDx + scrollX),
					(int) (handleY + dragDy + scrollY));

			canvas.restore();
		}
	}

	/**
	 * Draws the cached selection bitmap with the gesture's live transform. First it is translated
	 * to its initial position, then scaled and rotated about the selection centre in scaled page
	 * units, then moved by the clamping offset. rotateAngle is still in radians here, so it is
	 * converted for postRotate().
	 */
	public final void drawCached(final Canvas canvas,
			final Bitmap selectBitmap, final float initDx, final float initDy,
			final float screenScale) {
		RectF rect = getSelectionBounds();

		if (rect == null) {
			return;
		}
		
		float itemInitX, itemInitY;
		// Mode 4 takes its start position from the selection. Every other mode takes it from the
		// table editor.
		if(note.currentMode == 4){
			itemInitX = editor.selection.initX;
			itemInitY = editor.selection.initY;
		}else{
			itemInitX = editor.tableEditor.initX;
			itemInitY = editor.tableEditor.initY;
		}
		
		editor.matrix.setTranslate(itemInitX * screenScale + initDx, itemInitY
				* screenScale + initDy);
		editor.matrix.postScale(scale, scale, (rect.centerX() + AppSettings.currentNote.getLeftMargin()
				* AppSettings.density)* screenScale,
				(rect.centerY() - AppSettings.currentNote.getTopOffset())* screenScale);
		editor.matrix.postRotate(
				(float) (rotateAngle * 180 / Math.PI),
				(rect.centerX() + AppSettings.currentNote.getLeftMargin() * AppSettings.density)
						* screenScale,
				(rect.centerY() - AppSettings.currentNote.getTopOffset()) * screenScale);
		editor.matrix
				.postTranslate(offsetX * screenScale, offsetY * screenScale);

		canvas.drawBitmap(selectBitmap, editor.matrix,
                ThemeColors.bitmapPaint);
	}

	
	private long startTime;
	/**
	 * Setting startTime to 0 makes draw() skip the animation and show the static handle.
	 */
	public final void hide(){
		this.startTime = 0;
		editor.invalidate();
	}
	
	/**
	 * True only while a handle gesture is running on a selection that has width, and the scroller
	 * is idle.
	 */
	public final boolean isActive() {
		return selectionBounds != null && selectionBounds.width() > 0  && this.downX > Integer.MIN_VALUE && editor.mScroller.isFinished();
	}
	
	private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
	private float pivotX, pivotY;
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Stays true until the finger moves 10dp or more, or the view scrolls. A release while it is
	 * still true in mode 4 counts as a tap.
	 */
	private boolean tapCandidate;
	/**
	 * Returns true when the event belongs to the handle. Moves and releases are consumed only
	 * while downX marks an active gesture.
	 */
	protected final boolean onTouchEvent(MotionEvent event) {
		if (handleRect.isEmpty()) {
			return false;
		}

		int action = event.getAction();
		int touchX = (int) event.getX();
		int touchY = (int) event.getY();

		if (action == MotionEvent.ACTION_DOWN) {
			editor.overlayHandler.dismiss();
			// The bounds are captured at the press, so later moves are measured against the
			// selection as it was when the gesture began.
			this.selectionBounds = getSelectionBounds();
			if (selectionBounds != null) {
				if (handleRect.contains(touchX, touchY)) {
					tapCandidate = true;

					editor.resetTouchState();

					editor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					downX = touchX;
					downY = touchY;

					dragDx = dragDy = 0;

					// Each press starts a new gesture with no rotation, unit scale and rotation
					// not yet latched.
					rotateAngle = 0;
					scale = 1.0f;
					rotating = false;

					float screenScale = AppSettings.currentNote.getScale(note.fontLevel);
					// The pivot is the selection centre in scaled page pixels, before zoom. A
					// negative pivot is clamped to 0, and the excess is kept in offsetX or offsetY
					// in note units. Example: centre plus margin -10 at scale 2 gives pivotX -20,
					// so offsetX is 10 and pivotX is 0.
					pivotX = (selectionBounds.centerX() + AppSettings.currentNote.getLeftMargin()
							* AppSettings.density)
							* screenScale;
					pivotY = (selectionBounds.centerY() - (ViewModeUtils.isTextMode(note.currentMode) ? 0 :  AppSettings.currentNote
							.getTopOffset()))
							* screenScale;
					
					if (pivotX < 0) {
						offsetX = -pivotX / screenScale;
						pivotX = 0;
					} else {
						offsetX = 0;
					}
					if (pivotY < 0) {
						offsetY = -pivotY / screenScale;
						pivotY = 0;
					} else {
						offsetY = 0;
					}

					// 如果中心点在视图区域过于偏离，移动视图位置，确保用户能看到操作
					final float THRESHOLD = editor
							.computeHorizontalScrollExtent() * editor.zoom;
					float centerY = editor.computeVerticalScrollExtent() * editor.zoom;
					if(editor.inputHandler.isShowing()){
						centerY -= editor.inputHandler.getPanelHeight();
					}else if(editor.calcPanel.isVisible()){
						centerY -= editor.calcPanel.getHeight();
					}
					
					// tmpX and tmpY are the zoomed scroll values that would centre the pivot. When
					// the view is off by more than an eighth of the extent, it scrolls there,
					// dividing by zoom to get back to scroll units.
					int tmpX = (int) (pivotX* editor.zoom - THRESHOLD / 2);
					int tmpY = (int) (pivotY* editor.zoom - centerY / 2);
					if (Math.abs(editor.getScrollX()* editor.zoom - tmpX) > THRESHOLD / 8
							|| Math.abs(editor.getScrollY()* editor.zoom - tmpY) > centerY / 8) {
						editor.move((int)(tmpX / editor.zoom),(int)(tmpY / editor.zoom), true);
					}
					editor.invalidate();
					return true;
				}
			} else {
				// 命中橡皮按钮或者点文
				if (note.currentMode == 4
						|| (note.currentMode == 3 && (editor.drawer
								.getCurrentTool() == Constants.ItemRendererRegistry.lassoTool || (note.topMenuController.menuGroup
								.isEraserSelected() && Constants.ItemRendererRegistry.defaultTool.getSize() < 0)))) {
					// A press on the help button shows a hint toast for the current tool and then
					// starts tracking a drag of the button.
					if (handleRect.contains(touchX, touchY)) {
						if (note.currentMode == 4) {
							note.cancelToast();
							note.showToast((CharSequence) note
									.getString(R.string.help_select),
									Toast.LENGTH_LONG);
						} else {
							if (note.topMenuController.menuGroup.isEraserSelected()) {
								note.cancelToast();
								note.showToast((CharSequence) note
										.getString(R.string.help_eraser),
										Toast.LENGTH_LONG);
							}else{
								note.showToast(note.getString(R.string.prompt_click2exit), Toast.LENGTH_LONG);
							}
						}

						editor.resetTouchState();
						downX = touchX;
						downY = touchY;

						dragDx = dragDy = 0;

						rotateAngle = 0;
						scale = 1.0f;
						rotating = false;
						
						editor.invalidate();
						return true;
					}
				}
				return false;
			}
		}

		// 手柄操作
		if (downX > Integer.MIN_VALUE) {
			// With no selection, moves drag the help button. On release the drag is folded into
			// handleX and handleY. Only ACTION_UP, not cancel, calls processEditorState(false).
			if (this.selectionBounds == null) {
				// 橡皮或点文
				if (note.currentMode == 4
						|| (note.currentMode == 3 && (editor.drawer
								.getCurrentTool() == Constants.ItemRendererRegistry.lassoTool || (note.topMenuController.menuGroup
								.isEraserSelected() && Constants.ItemRendererRegistry.defaultTool.getSize() < 0)))) {
					if (action == MotionEvent.ACTION_MOVE) {
						dragDx = touchX - downX;
						dragDy = touchY - downY;

						editor.invalidate();
					} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						downX = downY = Integer.MIN_VALUE;

						handleX += dragDx;
						handleY += dragDy;
						dragDx = dragDy = 0;

						rotating = false;
						
						if (action == MotionEvent.ACTION_UP) {
							if (note.currentMode == 4) {
								note.processEditorState(false);
							} else {
								note.processEditorState(false);
							}
						}

						editor.invalidate();
					}
					return true;
				}
			} else {
				// 处理旋转、缩放操作
				if (action == MotionEvent.ACTION_MOVE) {

					// While the scroller is still moving, the press point follows the finger, so
					// movement during the scroll is not counted as scale or rotation.
					if (!editor.mScroller.isFinished()) {
						tapCandidate = false;
						downX = touchX;
						downY = touchY;
						return true;
					}
					
					// In mode 4, moves within 10dp are ignored while the press still counts as a
					// tap.
					if(note.currentMode == 4 
							&& tapCandidate 
							&& Math.abs(touchX - downX) < 10 * AppSettings.density
							&& Math.abs(touchY - downY) < 10 * AppSettings.density){
						return true;
					}
					
					tapCandidate = false;
					
					dragDx = touchX - downX;
					dragDy = touchY - downY;

					// gx and gy are the pivot in viewport pixels, with the same 14dp horizontal
					// offset as the pivot ring in draw().
					final float gx = pivotX
							* editor.zoom
							+ 14
							* AppSettings.density
							- editor.getScrollX()
							* editor.zoom;

					final float gy = pivotY
							* editor.zoom
							+ 0
							* AppSettings.density
							- editor.getScrollY()
							* editor.zoom;
							
					final float ds = (float) Math
							.sqrt((touchX - gx) * (touchX - gx) + (touchY - gy)
									* (touchY - gy));
					final float dSrc = (float) Math
							.sqrt((downX - gx) * (downX - gx) + (downY - gy)
									* (downY - gy));
					// Moving away from the pivot grows the scale along dSrc / (2 * dSrc - ds), up
					// to a cap of 4 at 1.75 times the start distance. Moving closer shrinks it
					// linearly. Example: with dSrc 100, ds 150 gives 2, ds 175 gives 4, and ds 50
					// gives 0.5.
					if (ds >= dSrc * 7 / 4) {
						scale = 4;
					} else if (ds > dSrc) {
						scale = dSrc / (2 * dSrc - ds);
					} else if (ds < dSrc) {
						scale = ds / dSrc;
					} else {
						scale = 1.0f;
					}
					
					// For a caret, the distance ratio goes to the pinch handler as a zoom and
					// rotation is skipped.
					if(selectionBounds.width() == 0){
						editor.pinchHandler.beginScale(ds / dSrc);
						return true;
					}
					
					// Rotation is computed only in rotate modes 0 and 2, and mode 2 keeps the
					// scale at 1. Mode 1 therefore only scales.
					if(AppSettings.load(null).rotateMode == 0 || AppSettings.load(null).rotateMode == 2){
						scale = AppSettings.load(null).rotateMode == 2 ? 1.0f : scale;
						
						// The angle is the unnormalised difference in radians between the current
						// and starting directions from the pivot.
						float angle = (float) (Math.atan2(touchY - gy, touchX - gx) - Math
								.atan2(downY - gy, downX - gx));
						// 旋转产生的弧长超过阈值后才开始旋转
						if (rotating
								|| angle * ds > 20.9439510239319549230842892218f
										* AppSettings.density
								|| angle * ds < -20.9439510239319549230842892218f
										* AppSettings.density
								|| note.currentMode == 5
								|| editor.selection.getLastSelected() != null) {
							rotating = true;
							rotateAngle = angle;
						}
					}
					
					editor.invalidate();
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					// On release, the gesture markers are cleared first, so a later draw() no
					// longer shows the pressed state.
					downX = downY = Integer.MIN_VALUE;
					dragDx = dragDy = 0;

					rotating = false;
					
					// Read-only notes commit nothing.
					if (!note.readOnly && selectionBounds != null) {
						if(selectionBounds.width() == 0){
							editor.pinchHandler.endScale();
							rotateAngle = 0;
							scale = 1.0f;
							offsetX = offsetY = 0;
						}else{
							final int count;
							// A tap in mode 4 plays the dip animation and cycles the rotate mode
							// 0, 1, 2, 0, which changes which glyphs drawHandle() shows.
							if (note.currentMode == 4 && tapCandidate && (count = editor.selection.getCount()) > 0) {
								show(2, false, count);
								AppSettings
										.setRotateMode((AppSettings
												.load(null).rotateMode + 1) % 3);
								editor.selection.refresh();
							} else{
								// An unchanged gesture only needs a redraw.
								if(rotateAngle == 0 && scale == 1.0f && offsetX == 0 && offsetY == 0){
									editor.invalidate();
								}else{
									final float transformX = selectionBounds
											.centerX();
									final float transformY = selectionBounds
											.centerY();

									// Radians are turned into degrees in [0, 360). Example: -0.5
									// rad is about -28.6 degrees, which becomes 331.4.
									rotateAngle = (float) (rotateAngle * 180.0f / Math.PI);
									if (rotateAngle < 0) {
										rotateAngle += 360;
									}
									rotateAngle %= 360;
									Rect rect = new Rect();
									// The snapped angle returned here is the one saved to history,
									// so undo matches what was applied. rect collects the area to
									// redraw.
									rotateAngle = applyTransform(scale,
											rotateAngle, offsetX, offsetY,
											transformX, transformY, rect);
									if (note.currentMode == 5) {
										note.historyManager
												.recordTransform(editor.tableEditor.selected,
														scale, rotateAngle,
														offsetX, offsetY,
														transformX, transformY);
										// A text item resets the editor cache and redraws the
										// whole view. Other items redraw only the dirty rectangle.
										if(editor.tableEditor.selected instanceof TextItem){
											editor.cache.setState(0);
											
											editor.invalidate();
										}else{
											editor.drawer.invalidateRect(rect);
										}
									} else {
										note.historyManager.recordTransform(scale, rotateAngle, offsetX,
												offsetY, transformX,
												transformY);
										editor.drawer.invalidateRect(rect);
									}
									// The gesture state is cleared so drawCached stops
									// applying it once the transform is committed.
									rotateAngle = 0;
									scale = 1.0f;
									offsetX = offsetY = 0;
								}
								// In mode 4 the selection is refreshed so its bounds follow the
								// transformed items.
								if (note.currentMode == 4) {
									editor.selection.refresh();
								}
							}
						}
					}
					// The gesture's bounds are released, so the next press reads them afresh.
					this.selectionBounds = null;
				}
				return true;
			}
		}

		// Events outside an active handle gesture are left for the editor to handle.
		return false;
	}
}

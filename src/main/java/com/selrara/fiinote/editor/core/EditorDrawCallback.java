package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.selrara.fiinote.R;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.render.TileDrawer;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

/**
 * Tile drawing callback for the editor.
 * <p>
 * Implements the {@link com.selrara.fiinote.editor.render.TileDrawer} interface
 * to render a region of the canvas.
 * <p>
 * <b>Two core methods:</b><ul>
 *   <li>{@link #drawTile} — draw the page style layer of the current item</li>
 *   <li>{@link #drawTileClipped} — clipped drawing of the current item's layer</li>
 * </ul>
 * <p>
 * <b>Clipped drawing details:</b><ul>
 *   <li>Fills the {@link ItemLayer#clipRect} and {@link ItemLayer#touchRect}
 *       static rectangles, converted to page coordinates, before drawing</li>
 *   <li>Lag detection: measures the drawing time and shows the lag message when
 *       it exceeds the threshold</li>
 * </ul>
 *
 * @see EditorTouchHandler
 */
final class EditorDrawCallback implements TileDrawer {

	/** Reference to the owning editor component. */
	final EditorTouchHandler owner;

	/**
	 * Create a tile drawing callback.
	 * @param owner the owning editor component
	 */
	EditorDrawCallback(EditorTouchHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void drawTile(Canvas canvas, int scrollX, int scrollY,float zoom,Matrix canvasMatrix) {
		if(AppSettings.currentNote!=null) {
			// Page style is drawn only for FiiNoteBase hosts, and only for a current item that has
			// a page style and is not hidden.
			final boolean fiinote=owner.host instanceof FiiNoteBase;
			if(fiinote&&AppSettings.currentNote.layer.pageStyle!=null&&!AppSettings.currentNote.hidden){
				canvas.save();
				// Starting from the canvas's current matrix keeps transforms already on the
				// canvas; canvasMatrix and the offsets are applied after it.
				canvas.getMatrix(owner.editor.tmpMatrix);
				owner.editor.tmpMatrix.preConcat(canvasMatrix);
				// Uses the same origin shift as drawTileClipped, so the page style lines up with
				// the items drawn there.
				owner.editor.tmpMatrix.preTranslate(-scrollX+AppSettings.currentNote.getLeftMargin()* AppSettings.density*zoom,-scrollY-AppSettings.currentNote.getTopOffset()*zoom);
				// Example: zoom 2 and getScale(0) 4 give a scale of 0.5.
				final float scale=1/AppSettings.currentNote.getScale(0)*zoom;
				owner.editor.tmpMatrix.preScale(scale,scale);
				canvas.setMatrix(owner.editor.tmpMatrix);
				AppSettings.currentNote.layer.pageStyle.draw((Context)owner.host, canvas, AppSettings.currentNote.textStyle, AppSettings.currentNote.getConfig(), Constants.ItemRendererRegistry,true,false);
				canvas.restore();
			}
		}
	}
	
	/**
	 * Draw the clipped region of a tile.
	 * <p>
	 * Steps:
	 * <ol>
	 *   <li>Clear canvas and apply scrollX/scrollY/scale transformation</li>
	 *   <li>Call {@link ItemLayer#drawWithOverlay} to draw the items</li>
	 *   <li>Measure the drawing time and record it in the owner's lastTapTime</li>
	 *   <li>Detect lag: if more than one second has passed since the last touch
	 *       and drawing took over 200 ms, show the lag message</li>
	 * </ol>
	 *
	 * @param canvas   target canvas
	 * @param scrollX  scroll X offset
	 * @param scrollY  scroll Y offset
	 * @param zoom     zoom level
	 * @param busy     whether the editor is busy
	 * @param clipRect clip rectangle
	 * @param touchRect touch rectangle
	 * @return always false
	 */
	@Override
	public final boolean drawTileClipped(Canvas canvas, int scrollX, int scrollY,float zoom,boolean busy,RectF clipRect,RectF touchRect) {
		if(AppSettings.currentNote!=null) {
			// The timer starts before the background fill, so the fill counts toward the measured
			// drawing time.
			final long tm=System.currentTimeMillis();
			canvas.save();		
			// The fill runs before the translate and scale, so it clears the whole tile.
			canvas.drawPaint(ThemeColors.clearPaint);
			canvas.translate(-scrollX+AppSettings.currentNote.getLeftMargin()* AppSettings.density*zoom,-scrollY-AppSettings.currentNote.getTopOffset()*zoom);		
			canvas.scale(zoom,zoom);
			
			boolean miniClear=true;
			
			// With no clip or touch rect, the canvas clip bounds are used; they are already in
			// page coordinates because the translate and scale above have run. miniClear is false
			// when the clip is empty.
			if(clipRect.isEmpty()&&touchRect.isEmpty()){
				// ItemLayer.clipRect and touchRect are shared statics and are overwritten on every
				// call.
				miniClear=canvas.getClipBounds(ItemLayer.clipRect);
				ItemLayer.touchRect.setEmpty();
			}
			else{			
				if(clipRect.isEmpty())
					ItemLayer.clipRect.setEmpty();
				else{
					// This reverses the translate and scale and truncates to int. Example: zoom 2,
					// scrollX 100, offset 0: screen left 300 becomes (300+100)/2 = 200.
					ItemLayer.clipRect.set((int)((clipRect.left-(-scrollX+AppSettings.currentNote.getLeftMargin()* AppSettings.density*zoom))/zoom),
							(int)((clipRect.top-(-scrollY-AppSettings.currentNote.getTopOffset()*zoom))/zoom),
							(int)((clipRect.right-(-scrollX+AppSettings.currentNote.getLeftMargin()* AppSettings.density*zoom))/zoom),
							(int)((clipRect.bottom-(-scrollY-AppSettings.currentNote.getTopOffset()*zoom))/zoom));
				}
				if(touchRect.isEmpty())
					ItemLayer.touchRect.setEmpty();
				else{
					ItemLayer.touchRect.set((int)((touchRect.left-(-scrollX+AppSettings.currentNote.getLeftMargin()* AppSettings.density*zoom))/zoom),
							(int)((touchRect.top-(-scrollY-AppSettings.currentNote.getTopOffset()*zoom))/zoom),
							(int)((touchRect.right-(-scrollX+AppSettings.currentNote.getLeftMargin()* AppSettings.density*zoom))/zoom),
							(int)((touchRect.bottom-(-scrollY-AppSettings.currentNote.getTopOffset()*zoom))/zoom));
				}
			}
			
			AppSettings.currentNote.layer.drawWithOverlay(
					(Context)owner.host, AppSettings.currentNote, Constants.ItemRendererRegistry,
					canvas, owner.editor.drawPath,
					AppSettings.currentNote.getScale(owner.host.getCurrentPage()),
					owner.host.getCurrentMode()!=6,
					miniClear);
			canvas.restore();
			final long tme=System.currentTimeMillis();
			final long dt=tme-tm;
			
			// While busy, lastTapTime only grows. When idle, it takes the latest drawing time.
			if(!busy&&!owner.editor.isBusy()||owner.lastTapTime<dt)
				owner.lastTapTime=dt;
			
			// Resetting lastTouchTime to 0 shows the message only once, until a touch sets it
			// again.
			if(owner.host instanceof FiiNote && 
				((FiiNote)owner.host).lastTouchTime>0 && 
				!((FiiNote)owner.host).inDialog && 
				!owner.host.isSoftKeyboardShown() && 
				owner.host.getCurrentMode()!=6 &&
				owner.host.getCurrentMode()!=-1 &&
				tme-((FiiNote)owner.host).lastTouchTime>1000 && owner.lastTapTime>200 && !owner.host.getTopMenu().isShowing() &&
				AppSettings.currentNote.layer.isComplex())
			{
				((FiiNote)owner.host).lastTouchTime=0;
				owner.showMessage(((Context)owner.host).getString(R.string.lag));
			}
			
		}
		// This method always returns false.
		return false;
	}
	
}

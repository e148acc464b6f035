/*
 * Records handwritten pen strokes as a flat short stream plus a nine-int record per stroke, draws
 * them live, and turns them into rendered layout blocks. Strokes arrive point by point through
 * beginStroke, appendPoint and endStroke, which draw each new piece and grow a caller's dirty
 * Rect, or in bulk from an InkStroke through fitToArea and fitToWidth. draw replays the whole
 * stream and skips strokes whose erased flag is set; eraseStrokes and the toggle methods flip that
 * flag and rebuild the bounds. buildLayout and buildPreviewLayout group visible strokes into
 * chunks by horizontal overlap, rewrite each chunk into InkStroke's negative command codes with
 * scaleStroke, and pass it to BitmapSaver. The static layoutStrokes helpers read the same input
 * format into StrokePath lists without touching any instance state.
 */
package com.selrara.fiinote.editor.core.write;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;

import com.selrara.fiinote.editor.render.BrushPoint;
import com.selrara.fiinote.editor.render.PenEvents;
import com.selrara.fiinote.editor.render.PenState;
import com.selrara.fiinote.editor.render.StrokePath;
import com.selrara.fiinote.editor.render.PressureWidth;
import com.selrara.fiinote.editor.render.BitmapSaver;
import com.selrara.fiinote.editor.core.write.erase.EraseCallback;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.text.LayoutBlock;
import com.selrara.fiinote.text.TextModel;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.LinkedList;

/**
 * Collects pen strokes into a compact vertex stream and renders them.
 * Handles path drawing, vertex generation, stroke collection,
 * segment drawing, quad bezier, and chunk splitting.
 */
public final class StrokeRenderer {

	/**
	 * Static, so every instance shares this one paint; each preview draw sets its color and width
	 * right before using it.
	 */
	private static Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	static {
		previewPaint.setStyle(Paint.Style.STROKE);
		previewPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * dataSize is the number of shorts in use in vertexData; strokeCount counts every recorded
	 * stroke, erased ones included.
	 */
	public int dataSize, strokeCount;
	/**
	 * Strokes whose erased flag is 0; isEmpty tests it and splitIntoChunks sizes its per-chunk
	 * point-count arrays with it.
	 */
	private int visibleCount;

	/** Event stream: 32000 starts a stroke, 32001 sets/resets the color, 32002 carries the end pressure; points are x, y, pressure triples. */
	public short[] vertexData;

	/** Nine ints per stroke: point count, vertex start, vertex end, minX, minY, maxX, maxY, erased flag, color. */
	int[] strokeInfo;

	/**
	 * Shared scratch path: most segment draws rewind it, but the drawArcOnly and ink branches keep
	 * appending to it until takePath hands it over.
	 */
	protected Path path;
	/**
	 * Raw coordinates of the most recent point; the brush branch of drawSegment may push them
	 * outward by the end pressure.
	 */
	public short lastX, lastY;
	/**
	 * Overall bounds, set to MAX/MIN sentinels by reset; appends only widen them, and
	 * recomputeBounds rebuilds them from non-erased strokes.
	 */
	public int minX, maxX;
	protected int minY, maxY;
	/**
	 * Used when draw passes a null paint (smooth replay); beginPoint sets its color per stroke.
	 */
	private Paint strokePaint;
	/** Triangle-strip vertices for the brush style. */
	StrokePath vertexBuffer;

	/**
	 * Default color: stroke records store it when their own color is 0, and beginStroke adopts the
	 * first color it sees while this is 0.
	 */
	public int baseColor;

	/**
	 * Samples the brush curve between the previous end and the current point in drawQuadSegment.
	 */
	private BrushPoint curveInterpolator;
	/**
	 * Position and width where the last drawn piece ended; the next segment starts there.
	 */
	private PenState penState;
	/**
	 * strokeWidth is the current pen width; startX/startY anchor the next pencil-mode path piece.
	 */
	private float strokeWidth, startX, startY;
	/**
	 * currentColor is the live drawing and preview color; lastColor is the color of the previous
	 * beginStroke call (0 meaning base), so a color command is written only on change.
	 */
	private int currentColor, lastColor;
	/**
	 * hasColor stays true once any stroke has its own color; pressureEnabled is handed to
	 * PressureWidth and InkStroke.
	 */
	private boolean hasColor, pressureEnabled;
	/**
	 * Per-vertex colors for the six-vertex triangle strip drawn in the software brush path.
	 */
	int[] vertexColors;

	/**
	 * Starts with room for 300 shorts and 80 ints, which is eight full stroke records; both arrays
	 * grow on demand.
	 */
	public StrokeRenderer() {
		vertexData = new short[300];
		strokeInfo = new int[80];
		path = new Path();
		vertexBuffer = new StrokePath();
		curveInterpolator = new BrushPoint();
		penState = new PenState();
		vertexColors = new int[6];
		// Initialize paints
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		// reset puts the bounds at their sentinels; with field defaults of 0, a later Math.min
		// would never rise above 0.
		reset();
	}

	/** Parses a stroke collection into vertexData/strokeInfo, scaled and offset. */
	private void addStrokeData(InkStroke strokeCollection, int offsetX, int offsetY, float scale) {
		// Input uses negative shorts as commands: Short.MIN_VALUE separates strokes, +1 is
		// followed by a flag word and, for flag 8, three color components, +2 is followed by an
		// end pressure; every other value starts an x, y, pressure triple. color 0 stands for the
		// base color.
		int coords = 0;
		// Saved so visibleCount grows by exactly the strokes this call adds.
		int firstStroke = strokeCount;
		boolean open = false; int color = 0;
		short code;
		while (coords < strokeCollection.pointCount) {
			code = strokeCollection.points[coords];
			// The masked test is true for any negative short, so every command closes an open
			// stroke before it is handled, fixing that stroke's vertex end index.
			if ((code&0xffff) > Short.MAX_VALUE && open) {
				// A command code ends the current stroke.
				open = false;
				if (code == Short.MIN_VALUE+2) {
					// The following pressure pair belongs to the stroke.
					strokeInfo[(strokeCount-1)*9+2] = dataSize+2;
				}
				else {
					strokeInfo[(strokeCount-1)*9+2] = dataSize;
				}
			}
			coords++;
			if (code == Short.MIN_VALUE) {
				// No cmd.
				continue;
			}
			if (code == Short.MIN_VALUE+1) {
				// Special cmd.
				code = strokeCollection.points[coords++];
				// Flag 4 is tested first, so a flag word with both bits set resets the color.
				if ((code&0x4) == 0x4) {
					// Reset color
					ensureVertexCapacity(2);
					appendResetColor();
					color = 0;
				}
				else if ((code&0x8) == 0x8) {
					// Set color
					if (coords+2 >= strokeCollection.pointCount) {
						coords += 3;
						continue;
					}
					// The three components become one color, and appendColor writes the internal
					// 32001 command with flag 8 followed by its R, G and B.
					color = ViewUtils.rgb(strokeCollection.points[coords], strokeCollection.points[coords+1], strokeCollection.points[coords+2]);
					ensureVertexCapacity(5);
					appendColor(color);
					coords += 3;
				}
				continue;
			}
			if (code == Short.MIN_VALUE+2) {
				// End pressure.
				ensureVertexCapacity(2);
				// The input's end-pressure command becomes the internal 32002 pair; if a stroke
				// was open, its end index already covers these two shorts.
				vertexData[dataSize++] = 32002;
				vertexData[dataSize++] = strokeCollection.points[coords++];
				continue;
			}
			// An x with no y and pressure after it is stepped over.
			if (coords + 1 >= strokeCollection.pointCount) {
				coords++;
				continue;
			}
			// Coordinates are scaled, offset and truncated to short; e.g. x 100 with scale 0.5 and
			// offsetX 20 becomes 70.
			lastX = (short)(code*scale+offsetX);
			lastY = (short)(strokeCollection.points[coords]*scale+offsetY);
			short p = strokeCollection.points[coords+1];
			if (!open) {
				// New stroke started.
				ensureVertexCapacity(4);
				// The new record starts with a point count of 1 and bounds collapsed onto the
				// first point.
				int si = strokeCount*9;
				strokeInfo[si] = 1;
				strokeInfo[si+3] = lastX;
				strokeInfo[si+5] = lastX;
				strokeInfo[si+4] = lastY;
				strokeInfo[si+6] = lastY;
				// erased flag
				strokeInfo[si+7] = 0;
				strokeInfo[si+8] = color==0?this.baseColor:color;
				// The start index points at the 32000 marker, and the end index points just past
				// the first triple.
				strokeInfo[si+1] = dataSize;
				vertexData[dataSize++] = 32000;
				vertexData[dataSize++] = lastX;
				vertexData[dataSize++] = lastY;
				vertexData[dataSize++] = p;
				strokeInfo[si+2] = dataSize;
				strokeCount++;
				open = true;
				// Reserves the next record slot now, because the next new-stroke branch writes at
				// strokeCount*9 without checking capacity.
				ensureStrokeCapacity(1);
				minX = Math.min(minX, lastX);
				minY = Math.min(minY, lastY);
				maxX = Math.max(maxX, lastX);
				maxY = Math.max(maxY, lastY);
			} else {
				// On-going stroke.
				ensureVertexCapacity(3);
				vertexData[dataSize++] = lastX;
				vertexData[dataSize++] = lastY;
				vertexData[dataSize++] = p;
				int si = (strokeCount-1)*9;
				// Each further point raises the point count, moves the end index and widens the
				// stroke's bounds.
				strokeInfo[si]++;
				strokeInfo[si+2] = dataSize;
				strokeInfo[si+3] = Math.min(strokeInfo[si+3], lastX);
				strokeInfo[si+5] = Math.max(strokeInfo[si+5], lastX);
				strokeInfo[si+4] = Math.min(strokeInfo[si+4], lastY);
				strokeInfo[si+6] = Math.max(strokeInfo[si+6], lastY);
				minX = Math.min(minX, lastX);
				minY = Math.min(minY, lastY);
				maxX = Math.max(maxX, lastX);
				maxY = Math.max(maxY, lastY);
			}
			coords += 2;
		}
		if (open) {
			// End of data ends the on-going stroke.
			int si = (strokeCount-1)*9;
			strokeInfo[si+2] = dataSize;
		}
		// Every stroke added here counts as visible; earlier ones keep their state.
		visibleCount += strokeCount - firstStroke;
	}

	/** Converts a stroke collection into StrokePath objects and grows rect to their bounds. */
	private static void collectStrokes(InkStroke strokeCollection, int offsetX, int offsetY, float scale, LinkedList<StrokePath> strokePaths, Rect rect) {
		// Reads the same input format as addStrokeData but ignores colors and end pressures.
		// singlePoint stays true until addPoint accepts a second point, and only accepted points
		// widen rect.
		StrokePath loading = new StrokePath();
		int coords = 0;
		boolean open = false;
		boolean singlePoint = false;
		// code also holds the last pressure or command value.
		short code=0, lastX=0, lastY=0;
		while (coords < strokeCollection.pointCount) {
			code = strokeCollection.points[coords];
			if ((code&0xffff) > Short.MAX_VALUE && open) {
				// A command code ends the current stroke.
				if (singlePoint) {
					// A stroke with one accepted point is finished from its last point and code,
					// which at this moment holds the command value that closed it.
					loading.finish(lastX, lastY, code);
				}
				// Close stroke.
				strokePaths.add(loading);
				loading = new StrokePath();
				open = false;
			}
			coords++;
			if (code == Short.MIN_VALUE) {
				// No cmd.
				continue;
			}
			if (code == Short.MIN_VALUE+1) {
				// Special cmd.
				code = strokeCollection.points[coords++];
				// Only a set-color word (flag 8 without flag 4) is followed by three components; a
				// reset has none.
				if ((code&0x4) != 0x4 && (code&0x8) == 0x8) {
					// Skip the color components.
					coords += 3;
				}
				continue;
			}
			if (code == Short.MIN_VALUE+2) {
				// End pressure.
				coords++;
				continue;
			}
			if (coords + 1 >= strokeCollection.pointCount) {
				coords++;
				continue;
			}
			lastX = (short)(code*scale+offsetX);
			lastY = (short)(strokeCollection.points[coords]*scale+offsetY);
			// code is reused for the pressure, so after the loop it still carries the last
			// pressure for finish.
			code = strokeCollection.points[coords+1];
			if (!open) {
				// New stroke started.
				loading.addPoint(lastX, lastY, code);
				singlePoint = true;
				rect.left = Math.min(rect.left, lastX);
				rect.top = Math.min(rect.top, lastY);
				rect.right = Math.max(rect.right, lastX);
				rect.bottom = Math.max(rect.bottom, lastY);
				open = true;
			} else {
				// On-going stroke.
				if (loading.addPoint(lastX, lastY, code)) {
					singlePoint = false;
					rect.left = Math.min(rect.left, lastX);
					rect.top = Math.min(rect.top, lastY);
					rect.right = Math.max(rect.right, lastX);
					rect.bottom = Math.max(rect.bottom, lastY);
				}
			}
			coords += 2;
		}
		if (open) {
			// End of data ends the on-going stroke.
			if (singlePoint) {
				// At end of data, code holds the last pressure read, or the last command if data
				// ended on one.
				loading.finish(lastX, lastY, code);
			}
			strokePaths.add(loading);
		}
	}

	/** Rebases a chunk to x=0, offsets it vertically and scales it. */
	private static void scaleStroke(StrokeChunk collection, int offsetY, float scale) {
		// maxX becomes the chunk width; e.g. minX 50, maxX 250 and scale 0.5 give 100.5, truncated
		// to 100 after the +.5 rounding.
		collection.maxX = (short)((collection.maxX-collection.minX)*scale+.5f);
		collection.minY = (short)((collection.minY+offsetY)*scale+.5f);
		collection.maxY = (short)((collection.maxY+offsetY)*scale+.5f);
		int index = 0;
		while (index < collection.data.length) {
			// Internal codes 32000..32002 become Short.MIN_VALUE+0..+2, the format InkStroke
			// reads; e.g. 32002 becomes -32766.
			if (collection.data[index] >= 32000) {
				collection.data[index] = (short)(collection.data[index]-32000+Short.MIN_VALUE);
				index++;
				// The flag word is skipped, plus three color components when flag 8 is set.
				if (collection.data[index-1] == Short.MIN_VALUE+1) {
					// Skip color
					if ((collection.data[index]&0x8) == 0x8) {
						index+=3;
					}
					index++;
				}
				else if (collection.data[index-1] == Short.MIN_VALUE+2) {
					collection.data[index] = (short)(collection.data[index]*scale+.5f);
					index++;
				}
			}
			else {
				// vertex
				if (index+2 >= collection.data.length) break;
				// x becomes relative to the chunk's minX and is clamped at 0, y is offset and
				// scaled, and the pressure is left as is.
				collection.data[index] = (short)((collection.data[index]-collection.minX)*scale+.5f);
				if (collection.data[index] <0) collection.data[index] = 0;
				collection.data[index+1] = (short)((collection.data[index+1]+offsetY)*scale+.5f);
				index+=3;
			}
		}
		collection.minX = 0;
	}

	/** Collects the strokes of a text model, centered in the given area. */
	public static void layoutStrokes(TextModel strokeCollection, int areaWidth, int areaHeight, LinkedList<StrokePath> strokePaths, Rect rect) {
		// The starting scale comes from the writing-area height, the model's dpi and a fixed
		// divisor, then shrinks to fit. E.g. size 400 in areaWidth 300 at scale 1 drops to 0.75
		// before the height check.
		float scale = AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove)/strokeCollection.strokes.dpi/1.4084507f;
		int strokeWidth = strokeCollection.strokes.size;
		int strokeHeight = strokeCollection.strokes.depth-strokeCollection.strokes.height;
		if (strokeWidth*scale > areaWidth) {
			scale = areaWidth/(float)strokeWidth;
		}
		if (strokeHeight*scale > areaHeight) {
			scale =  areaHeight/(float)strokeHeight;
		}
		int offsetX = (int)((areaWidth-strokeWidth*scale)/2.f);
		// Centers the box vertically and maps the model's top value to the box top; height -50,
		// depth 150, areaHeight 300 and scale 1 give offsetY 100, so y -50 lands at 50 and y 150
		// at 250.
		int offsetY = (int)((areaHeight-strokeHeight*scale)/2.f-strokeCollection.strokes.height*scale);

		collectStrokes(strokeCollection.strokes, offsetX, offsetY, scale, strokePaths, rect);
	}

	/** Collects the strokes of a text model at the given x; alignXRight=true for right align. */
	public static void layoutStrokesAligned(TextModel strokeCollection, int areaWidth, boolean alignXRight, LinkedList<StrokePath> strokePaths, Rect rect) {
		// No fitting here: the scale depends only on the settings and dpi.
		float scale = AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove)/strokeCollection.strokes.dpi;
		// Right alignment puts the right edge at areaWidth, e.g. 500 - 200*0.5 = 400; otherwise
		// the strokes start at x = areaWidth.
		int offsetX = alignXRight?(int)(areaWidth-strokeCollection.strokes.size*scale):areaWidth;
		int offsetY = AppSettings.load(null).writeAreaHeight;

		collectStrokes(strokeCollection.strokes, offsetX, offsetY, scale, strokePaths, rect);
	}

	// -- Pencil / Ink --

	private void beginPoint(short p0, short p1, short p2, int color, Paint strokePaint, boolean smoothCurve, boolean indieningInk, float scale) {

		// Seeds the state for a new stroke without drawing anything; color and paint only matter
		// in the non-ink branch.
		lastX = p0;
		lastY = p1;
		// In ink mode only the pen state and path start are set; width and color are left
		// unchanged.
		if (indieningInk) {
			penState.set(p0, p1, strokeWidth);
			path.moveTo(p0, p1);
		}
		else {
			if (strokePaint==null) {
				strokePaint = this.strokePaint;
			}

			// smoothCurve divides the pencil width by 1.7; e.g. pencilWidth 3.4, scale 1 and
			// density 2 give 4.
			float penWidth = (smoothCurve?AppSettings.load(null).pencilWidth/1.7f:AppSettings.load(null).pencilWidth)*scale*AppSettings.density;
			// Pressures above 10000 are clamped to 3333; zero pressure or brush mode keeps the
			// fixed width.
			if (p2!=0 && !AppSettings.load(null).brushMode) {
				strokeWidth = PressureWidth.compute(penWidth, p2>10000?(short)3333:p2, pressureEnabled, 0);
			}
			else {
				strokeWidth = penWidth;
			}

			if (color != -1) {
				// Opaque color derived from the stroke index.
				strokePaint.setColor(color+0xff000001);
			}
			// The vertex buffer restarts with the start point added twice.
			vertexBuffer.count = 0;
			vertexBuffer.addPoint(p0, p1);
			vertexBuffer.addPoint(p0, p1);
			penState.set(p0, p1, strokeWidth);
			startX = p0;
			startY = p1;
		}
	}

	/**
	 * Draws a stroke's tail. When start is true the stroke had a single point, so a dot is drawn;
	 * otherwise the last drawn position is joined to lastX/lastY. Nothing happens without a screen
	 * canvas.
	 */
	private void drawSegment(boolean start, Canvas screenCanvas, Canvas previewCanvas, float previewXPos, Paint strokePaint, float previewWidth, short currPress, boolean applyPressure, boolean drawArcOnly, float scale, boolean drawStroke) {

		if (screenCanvas == null) return;
		float penWidth = (applyPressure?AppSettings.load(null).pencilWidth/1.7f:AppSettings.load(null).pencilWidth)*scale;
		penWidth *= AppSettings.density;

		// Half of 1.37 times the pen width, rounded; e.g. penWidth 8 gives 5.48 + .5, truncated to
		// 5.
		int arcOffset = (int)(1.37f*penWidth/2.f+.5f);

		// Only extends the shared path; a lone dot gets a diagonal step of arcOffset so the path
		// has length.
		if (drawArcOnly) {
			if (start) {
				path.lineTo(lastX+arcOffset, lastY+arcOffset);
			}
			else {
				path.lineTo(lastX, lastY);
			}
		}
		else if (strokePaint==null){
			// Null paint (smooth replay) draws with the instance paint as a straight line from
			// penState.
			Paint p = this.strokePaint;
			if (start) {
				// The dot is never narrower than previewWidth.
				p.setStrokeWidth(Math.max(penWidth, previewWidth));
				screenCanvas.drawPoint(lastX, lastY, p);
			}
			else if (lastX != penState.x || lastY != penState.y){
				path.rewind();
				path.moveTo(penState.x, penState.y);
				path.lineTo(lastX, lastY);
				screenCanvas.drawPath(path, p);
			}
		} else {
			if (start) {
				strokeWidth = penWidth;
				strokeWidth = Math.max(strokeWidth, previewWidth);
				strokePaint.setStrokeWidth(strokeWidth);
			}

			if (start) {
				// Dot.
				if (previewXPos != Float.MAX_VALUE) {
					screenCanvas.translate(0, 40.f*AppSettings.density+arcOffset);
				}
				screenCanvas.drawPoint(lastX, lastY, strokePaint);
				if (previewXPos != Float.MAX_VALUE) {
					screenCanvas.translate(0, -(40.f*AppSettings.density+arcOffset));
				}

				if (previewXPos != Float.MAX_VALUE && previewXPos != Float.MAX_VALUE*-1 && previewCanvas != null) {
					// pw maps writing-area units into the preview; e.g. density 2 over a 200-unit
					// writing height gives 0.284.
					final float pw = 28.4f*AppSettings.density/(AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove));
					previewCanvas.save();
					previewCanvas.scale(pw, pw);
					previewCanvas.translate(previewXPos, AppSettings.load(null).writeAreaHeight*-AppSettings.load(null).writeAreaAbove);
					// Ink equal to the configured white color is shown in ThemeColors.previewInk
					// instead.
					previewPaint.setColor(currentColor==AppSettings.load(null).whiteColor?ThemeColors.previewInk:currentColor);
					previewPaint.setStrokeWidth(scaledWidth(strokeWidth, pw));
					previewCanvas.drawPoint(lastX, lastY, previewPaint);
					previewCanvas.restore();
				}
			}
			else if (!AppSettings.load(null).brushMode) {
				// Returning here happens before any translate, so no translate needs undoing.
				if (startX==lastX && startY==lastY) {
					// Same point, nothing to draw.
					return;
				}
				// Draw segment.
				path.rewind();
				path.moveTo(startX, startY);
				path.lineTo(lastX, lastY);
				if (previewXPos != Float.MAX_VALUE && previewXPos != Float.MAX_VALUE*-1 && previewCanvas != null) {
					final float pw = 28.4f*AppSettings.density/(AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove));
					previewCanvas.save();
					previewCanvas.scale(pw, pw);
					previewCanvas.translate(previewXPos, AppSettings.load(null).writeAreaHeight*-AppSettings.load(null).writeAreaAbove);
					previewPaint.setColor(currentColor==AppSettings.load(null).whiteColor?ThemeColors.previewInk:currentColor);
					previewPaint.setStrokeWidth(scaledWidth(penWidth, pw));
					previewCanvas.drawPath(path, previewPaint);
					previewCanvas.restore();
				}
				if (previewXPos != Float.MAX_VALUE) {
					screenCanvas.translate(0, 40.f*AppSettings.density+arcOffset);
				}
				// linePaint is a shared ThemeColors paint, so its color and width are set on every
				// call.
				ThemeColors.linePaint.setColor(currentColor);
				ThemeColors.linePaint.setStrokeWidth(penWidth);
				screenCanvas.drawPath(path, ThemeColors.linePaint);
				if (previewXPos != Float.MAX_VALUE) {
					screenCanvas.translate(0, -(40.f*AppSettings.density+arcOffset));
				}
			}
			else {
				// Brush style.
				final float OFFSET = currPress;
				float dx = penState.x;
				float dy = penState.y;
				// The end is extended only when there is a positive end pressure and the pen moved
				// since penState.
				if (currPress>0 && (lastX != dx || lastY != dy)) {
					// Extend the end point by the end pressure along the dominant axis.
					if (Math.abs(lastX-dx) < 1) {
						if (lastY>dy) {
							lastY += OFFSET*AppSettings.density;
						}
						else {
							lastY -= OFFSET*AppSettings.density;
						}
					} else {
						float m = (lastY-dy)/(lastX-dx);
						if (m>1 || m<-1){
							if (lastY>dy) {
								lastY += OFFSET*AppSettings.density;
							}
							else {
								lastY -= OFFSET*AppSettings.density;
							}
							lastX = (short)((lastY-dy)/m+dx);
						}
						else {
							if (lastX>dx) {
								lastX += OFFSET*AppSettings.density;
							}
							else {
								lastX -= OFFSET*AppSettings.density;
							}
							lastY = (short)(m*(lastX-dx)+dy);
						}
					}
					if (previewXPos != Float.MAX_VALUE && previewXPos != Float.MAX_VALUE*-1 && previewCanvas != null) {
						path.rewind();
						path.moveTo(startX, startY);
						path.lineTo(lastX, lastY);

						final float pw = 28.4f*AppSettings.density/(AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove));
						previewCanvas.save();
						previewCanvas.scale(pw, pw);
						previewCanvas.translate(previewXPos, AppSettings.load(null).writeAreaHeight*-AppSettings.load(null).writeAreaAbove);
						previewPaint.setColor(currentColor==AppSettings.load(null).whiteColor?ThemeColors.previewInk:currentColor);
						previewPaint.setStrokeWidth(scaledWidth(strokeWidth/3, pw));
						previewCanvas.drawPath(path, previewPaint);
						previewCanvas.restore();
					}

					if (previewXPos != Float.MAX_VALUE) {
						screenCanvas.translate(0, 40.f*AppSettings.density+arcOffset);
					}
					// With hardware acceleration, the end vertex is added twice and the whole
					// strip drawn. Otherwise the pending strip is drawn unless drawStroke is set,
					// one end vertex is added, and at six vertices the tail is drawn with fading
					// colors.
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && screenCanvas.isHardwareAccelerated()) {
						vertexBuffer.addPoint(lastX, lastY);
						vertexBuffer.addPoint(lastX, lastY);
						vertexBuffer.drawStroke(screenCanvas, path, strokePaint);
					}
					else {
						if (!drawStroke) vertexBuffer.drawStroke(screenCanvas, path, strokePaint);

						vertexBuffer.addPoint(lastX, lastY);
						if (vertexBuffer.count == 6) {
							// Fade the tail vertices to transparent.
							vertexColors[0] = vertexColors[1] = vertexColors[2] = vertexColors[3] = currentColor;
							// Masking with 0x00ffffff clears the alpha, so the last two vertices
							// are fully transparent.
							vertexColors[4] = vertexColors[5] = currentColor&0x00ffffff;
							screenCanvas.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, vertexBuffer.count, vertexBuffer.points, 0, null, 0, vertexColors, 0, null, 0, 0, strokePaint);
						}
					}

				}
				else {
					// Without an end pressure or without movement, a dot or line is drawn at
					// penState's width.
					if (previewXPos != Float.MAX_VALUE) {
						screenCanvas.translate(0, 40.f*AppSettings.density+arcOffset);
					}
					if (!drawStroke) vertexBuffer.drawStroke(screenCanvas, path, strokePaint);

					strokePaint.setStrokeWidth(penState.width);
					if (lastX==dx && lastY==dy) {
						screenCanvas.drawPoint(penState.x, penState.y, strokePaint);
					}
					else {
						screenCanvas.drawLine(dx, dy, lastX, lastY, strokePaint);
					}
				}
				if (previewXPos != Float.MAX_VALUE) {
					screenCanvas.translate(0, -(40.f*AppSettings.density+arcOffset));
				}
			}

		}
	}

	/**
	 * Draws a quadratic piece from the previous end, with (lastX, lastY) as control point, to
	 * (controlX, controlY), then makes (currX, currY) the new lastX/lastY. appendPoint passes the
	 * midpoint of the last two raw points as the end. Ink (null paint), pencil and brush modes use
	 * different paths.
	 */
	private void drawQuadSegment(boolean start, Canvas screenCanvas, Canvas previewCanvas, short currX, short currY, short currPress, float controlX, float controlY, float previewXPos, Paint strokePaint, boolean applyPressure, boolean drawArcOnly, float scale, boolean endStroke) {
		if (!drawArcOnly && screenCanvas != null) {
			boolean ink = (strokePaint==null);
			// Same pressure clamp as beginPoint.
			if (currPress > 10000) currPress = 3333;
			float penWidth = (applyPressure?AppSettings.load(null).pencilWidth/1.7f:AppSettings.load(null).pencilWidth)*scale*AppSettings.density;
			int arcOffset = (int)(1.37f*penWidth/2.f+.5f);

			// These locals shadow the startX/startY fields; the brush distance below is measured
			// from penState.
			float startX = penState.x;
			float startY = penState.y;
			if (ink){
				// In ink mode, pressure changes the width only in brush mode.
				strokeWidth = AppSettings.load(null).brushMode?PressureWidth.compute(penWidth, currPress, pressureEnabled, 0):penWidth;
				Paint p = this.strokePaint;
				// Drawing is skipped when penState.x, lastX and controlX all lie at or left of
				// -arcOffset and there is no preview canvas; the state still advances.
				if (penState.x > -arcOffset || lastX > -arcOffset || controlX > -arcOffset || previewCanvas != null) {
					path.rewind();
					path.moveTo(penState.x, penState.y);
					path.quadTo(lastX, lastY, controlX, controlY);
					screenCanvas.drawPath(path, p);
				}

				// The new width averages the target and the previous width; e.g. 6 and 4 give 5.
				penState.set(controlX, controlY, (strokeWidth+penState.width)/2.f);
				p.setStrokeWidth(penState.width); // For start point.

				lastX = currX;
				lastY = currY;

			}
			else if (!AppSettings.load(null).brushMode) {
				// Draw segment.
				path.rewind();
				// The path starts at the startX field, which then moves to the curve end so the
				// next piece joins it.
				path.moveTo(this.startX, this.startY);
				path.quadTo(lastX, lastY, controlX, controlY);

				this.startX = controlX;
				this.startY = controlY;
				if (previewXPos != Float.MAX_VALUE && previewXPos != Float.MAX_VALUE*-1 && previewCanvas != null) {
					final float pw = 28.4f*AppSettings.density/(AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove));
					previewCanvas.save();
					previewCanvas.scale(pw, pw);
					previewCanvas.translate(previewXPos, AppSettings.load(null).writeAreaHeight*-AppSettings.load(null).writeAreaAbove);
					previewPaint.setColor(currentColor==AppSettings.load(null).whiteColor?ThemeColors.previewInk:currentColor);
					previewPaint.setStrokeWidth(scaledWidth(penWidth, pw));
					previewCanvas.drawPath(path, previewPaint);
					previewCanvas.restore();
				}
				if (previewXPos != Float.MAX_VALUE) {
					screenCanvas.translate(0, 40.f*AppSettings.density+arcOffset);
				}
				ThemeColors.linePaint.setColor(currentColor);
				ThemeColors.linePaint.setStrokeWidth(penWidth);
				screenCanvas.drawPath(path, ThemeColors.linePaint);

				if (previewXPos != Float.MAX_VALUE) {
					screenCanvas.translate(0, -(40.f*AppSettings.density+arcOffset));
				}

				lastX = currX;
				lastY = currY;
			}
			else  {
				// Brush mode: distance from penState to the raw point, and OFFSET as the target
				// width for this pressure.
				final float distance = ViewUtils.distance(currX-startX, currY-startY);
				final float OFFSET = PressureWidth.compute(penWidth, currPress, this.pressureEnabled, 0);

				if (previewXPos != Float.MAX_VALUE && previewXPos != Float.MAX_VALUE*-1 && previewCanvas != null) {
					path.rewind();
					path.moveTo(this.startX, this.startY);
					path.quadTo(lastX, lastY, controlX, controlY);

					// The startX field advances only when a preview is drawn.
					this.startX = controlX;
					this.startY = controlY;
					final float pw = 28.4f*AppSettings.density/(AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove));
					previewCanvas.save();
					previewCanvas.scale(pw, pw);
					previewCanvas.translate(previewXPos, AppSettings.load(null).writeAreaHeight*-AppSettings.load(null).writeAreaAbove);
					previewPaint.setColor(currentColor==AppSettings.load(null).whiteColor?ThemeColors.previewInk:currentColor);
					previewPaint.setStrokeWidth(scaledWidth(strokeWidth, pw));
					previewCanvas.drawPath(path, previewPaint);
					previewCanvas.restore();
				}
				// Samples roughly every brushStep units; e.g. distance 25 with brushStep 10 gives
				// division 3, with inner samples at 1/3 and 2/3 and the last at 1.
				int division = (int)(distance/AppSettings.brushStep)+1;
				float per = 1.f/division;

				if (start) {
					// On the first piece the width is capped at the target before the interpolator
					// is seeded with start point, width and target.
					if (strokeWidth > OFFSET) {
						strokeWidth = OFFSET;
						penState.width = OFFSET;
					}
					curveInterpolator.sample(startX, startY, strokeWidth, currX, currY, OFFSET);
				}
				else {
					curveInterpolator.sample(currX, currY, OFFSET);
				}
				float fx = penState.x;
				float fy = penState.y;
				float fw = penState.width;

				if (previewXPos != Float.MAX_VALUE) {
					screenCanvas.translate(0, 40.f*AppSettings.density+arcOffset);
				}

				for (float i=per ; i<1.0 ; i+=per) {
					// draw lines
					curveInterpolator.sample(penState, i);

					float _distance = ViewUtils.distance(penState.x-fx, penState.y-fy);
					// Samples under 1 unit from the last drawn one are skipped, so fx/fy stay put
					// and the gap builds up.
					if (_distance < 1) {
						continue;
					}
					vertexBuffer.addStrokeSegment(fx, fy, penState.x, penState.y, _distance, penState.width);

					// The first drawn sample of a new stroke also gets a dot.
					if (start) {
						strokePaint.setStrokeWidth(penState.width);
						screenCanvas.drawPoint(penState.x, penState.y, strokePaint);
						start = false;
					}

					fx = penState.x;
					fy = penState.y;
					fw = penState.width;

				}
				// draw last
				curveInterpolator.sample(penState, 1.f);
				strokeWidth = penState.width;
				float _dis = ViewUtils.distance(penState.x-fx, penState.y-fy);
				if (_dis >= 1) {
					vertexBuffer.addStrokeSegment(fx, fy, penState.x, penState.y, _dis, penState.width);
					if (start) {
						strokePaint.setStrokeWidth(penState.width);
						screenCanvas.drawPoint(penState.x, penState.y, strokePaint);
					}
					else if (_dis >= penState.width*0.7f/4) {
						strokePaint.setStrokeWidth(penState.width*0.7f);
						screenCanvas.drawPoint(penState.x, penState.y, strokePaint);
					}
				}
				else {
					// A last piece under 1 unit is dropped and penState goes back to the last
					// drawn sample, so the next call continues from there.
					penState.x = fx;
					penState.y = fy;
					penState.width = fw;
				}

				// endStroke flushes the strip built up in the vertex buffer.
				if (endStroke) {
					vertexBuffer.drawStroke(screenCanvas, path, strokePaint);
				}
				if (previewXPos != Float.MAX_VALUE) {
					screenCanvas.translate(0, -(40.f*AppSettings.density+arcOffset));
				}

				lastX = currX;
				lastY = currY;
			}
		}
		else {
			// Without drawing, the state still advances so later pieces start in the right place.
			if (drawArcOnly) {
				path.quadTo(lastX, lastY, controlX, controlY);
			}
			lastX = currX;
			lastY = currY;
			penState.set(controlX, controlY, strokeWidth);
		}
	}

	/** Groups the visible strokes into horizontally overlapping chunks. */
	private StrokeChunk[] splitIntoChunks(float scale, boolean split, boolean toCurrent) {
		// Uses the first non-erased stroke to seed the head of a doubly linked chunk list.
		int firstVisible = 0;
		while (firstVisible < strokeCount) {
			if (strokeInfo[firstVisible*9+7] == 0) break; // not erased
			firstVisible++;
		}
		StrokeChunk chunks = new StrokeChunk(this, visibleCount, firstVisible);
		StrokeChunk last = chunks;
		int total = 1;
		// E.g. a brush size of 30 gives 0.24, capped to 0.2 without loose spacing; with a 200-unit
		// writing height at scale 1 the tolerance is 40 units.
		float tolerance = AppSettings.brushSizes[AppSettings.load(null).wordSpacing]*0.8f/100;
		if (!AppSettings.load(null).looseSpacing) {
			tolerance = Math.min(tolerance, 0.2f);
		}
		tolerance = tolerance*(AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove))/scale;
		// The splitAll setting can force toCurrent on.
		if (!toCurrent) {
			toCurrent = AppSettings.load(null).splitAll;
		}
		for (int index = firstVisible+1 ; index < strokeCount ; index++) {
			int si = index*9;
			if (strokeInfo[si+7] == 1) {
				continue; // erased
			}
			StrokeChunk overlappingRegion = null;
			StrokeChunk x = chunks;
			while (x != null) {
				// Unless toCurrent is set, a stroke joins the first chunk whose x range meets its
				// own widened by the tolerance. Later matching chunks merge into that one only
				// while it has size 400 or less and, unless toCurrent, size 200 or less or a true
				// overlap without tolerance.
				if ((overlappingRegion == null || overlappingRegion.size <= 400 && (toCurrent || overlappingRegion.size <= 200 || x.minX < strokeInfo[si+5] && x.maxX > strokeInfo[si+3]))
					&& (toCurrent || x.minX < strokeInfo[si+5]+tolerance && x.maxX > strokeInfo[si+3]-tolerance)) {
					if (overlappingRegion==null) {
						overlappingRegion = x;
						overlappingRegion.addStroke(index);
					}
					else {
						// The merged chunk always has a predecessor, because the head is visited
						// first and either becomes overlappingRegion or is never matched.
						overlappingRegion.merge(x); // x gets removed.
						total--;
						if (x == last) {
							last = x.prev;
						}
						x.prev.next = x.next;
						if (x.next != null) {
							x.next.prev = x.prev;
						}
					}
				}
				x = x.next;
			}
			// A stroke that matches no chunk starts a new one at the tail.
			if (overlappingRegion == null) {
				overlappingRegion = new StrokeChunk(this, visibleCount, index);
				last.next = overlappingRegion;
				overlappingRegion.prev = last;
				last = overlappingRegion;
				total++;
			}
		}
		StrokeChunk[] collections;
		// With several chunks or any erased stroke, each chunk builds its own data through
		// finish().
		if (chunks.next != null || strokeCount != visibleCount) {
			int i=0;
			collections = new StrokeChunk[total];
			StrokeChunk p = chunks;
			while(p != null) {
				p.finish();
				collections[i++] = p;
				p = p.next;
			}
			if (total > 1) {
				// Sort.
				for (int x=0 ; x<total ; x++) {
					for (int y=x+1 ; y<total ; y++) {
						if (split && collections[y].minX>collections[x].minX || !split && collections[y].minX<collections[x].minX) {
							StrokeChunk tmp = collections[y];
							collections[y] = collections[x];
							collections[x] = tmp;
						}
					}
				}
			}
		}
		else {
			// One chunk with nothing erased copies the whole stream and the point counts directly.
			collections = new StrokeChunk[1];
			chunks.data = new short[dataSize];
			System.arraycopy(vertexData, 0, chunks.data, 0, dataSize);
			chunks.pointCounts = new int[visibleCount];
			chunks.hasColor = hasColor;
			chunks.color = baseColor;
			int index=0;
			int subStroke = 0;
			while (subStroke < strokeCount) {
				chunks.pointCounts[index] = strokeInfo[subStroke*9];
				subStroke++;
				index++;
			}
			collections[0] = chunks;
		}
		return collections;
	}

	/**
	 * E.g. pencilWidth 3, baseWidth 6 and scale 0.5 give 12.
	 */
	private static float scaledWidth(float baseWidth, float scale) {
		return 3.0f/AppSettings.load(null).pencilWidth*baseWidth/scale;
	}

	/**
	 * Writes five shorts; callers reserve the room first.
	 */
	private void appendColor(int color) {
		vertexData[dataSize++] = 32001;
		vertexData[dataSize++] = 8;
		vertexData[dataSize++] = (short)((color>>16)&0xff);
		vertexData[dataSize++] = (short)((color>>8)&0xff);
		vertexData[dataSize++] = (short)(color&0xff);
	}

	/**
	 * Grows to the need plus 200 spare shorts; e.g. dataSize 300 needing 4 gives 504.
	 */
	private void ensureVertexCapacity(int needed) {
		if (dataSize + needed > vertexData.length) {
			short[] bigger = new short[dataSize + needed + 200];
			System.arraycopy(vertexData, 0, bigger, 0, dataSize);
			vertexData = bigger;
		}
	}

	/**
	 * Grows to the needed records plus 20 spare, copying only the records in use.
	 */
	private void ensureStrokeCapacity(int newStrokes) {
		if ((strokeCount + newStrokes) * 9 > strokeInfo.length) {
			int[] bigger = new int[(strokeCount + newStrokes + 20) * 9];
			System.arraycopy(strokeInfo, 0, bigger, 0, strokeCount * 9);
			strokeInfo = bigger;
		}
	}

	/**
	 * Erased strokes are left out; with none visible, the bounds stay at their sentinels.
	 */
	private void recomputeBounds() {
		minX = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		minY = Integer.MAX_VALUE;
		maxY = Integer.MIN_VALUE;
		for (int s = 0; s < strokeCount; s++) {
			int si = s * 9;
			if (strokeInfo[si + 7] == 0) {
				minX = Math.min(minX, strokeInfo[si + 3]);
				minY = Math.min(minY, strokeInfo[si + 4]);
				maxX = Math.max(maxX, strokeInfo[si + 5]);
				maxY = Math.max(maxY, strokeInfo[si + 6]);
			}
		}
	}

	private void appendResetColor() {
		vertexData[dataSize++] = 32001;
		vertexData[dataSize++] = 4;
	}

	// ================================================================
	// Public API
	// ================================================================

	public final Path takePath() {
		// The caller takes ownership of the current path, and later drawing starts on a fresh one.
		Path p = path;
		path = new Path();
		return p;
	}

	public final LayoutBlock buildLayout(int bmpSize, boolean pageMode, boolean packToTop, boolean edgeX2Page, boolean flagDogEar, boolean isBreadcrumb) {
		// bmpHeight is the writing-area height below the part above it; half is half of bmpSize.
		float zoom = AppSettings.zoomPercent/100.0f;
		int bmpHeight = (int)(AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove));
		int half = bmpSize>>1;
		// Strokes crossing the middle drop the dog-ear flag; otherwise bmpHeight is capped at
		// half.
		if (flagDogEar) {
			if (maxY >= half && minY <= half) {
				flagDogEar = false;
			}
			else if (bmpHeight > half) {
				bmpHeight = half;
			}
		}
		// Bitmap units per writing unit: font size times zoom, density and a fixed factor, over
		// bmpHeight.
		final float bmpScaleFactor = BitmapSaver.getInstance().fontSize()*zoom*26.28f*AppSettings.density/bmpHeight;
		LayoutBlock layout=null, last=null;
		float scale;
		int dy;

		// Breadcrumb and page modes keep scale 1 and use a fixed vertical offset.
		if (isBreadcrumb) {
			dy = (int)(-bmpHeight/2 - bmpSize*AppSettings.load(null).pageShift);
			scale = 1.0f;
		}
		else if (pageMode) {
			dy = -AppSettings.load(null).writeAreaHeight;
			scale = 1.0f;
		}
		else {
			// m is a margin from the bold width, added above and below the stroke height.
			int m = (int)(AppSettings.load(null).boldWidth*1.37f*AppSettings.density/bmpScaleFactor/2.f)+1;
			int deltaHeight = maxY-minY+m+m;
			// With bmpHeight 200: deltaHeight 90 keeps scale 1; 120 gives 0.75*200/120 = 1.25; 400
			// exceeds 293.4 and gives 200/400*1.1 = 0.55; 250 falls through to 0.75.
			if (deltaHeight+deltaHeight < bmpHeight) {
				if (flagDogEar) {
					if (maxY >= half) {
						dy = -bmpHeight - (int)((minY-half-m)*(1-bmpHeight*1.f/half)) - half;
					}
					else {
						dy = -bmpHeight - (int)((1-bmpHeight*1.f/half)*(minY-m));
					}
				} else {
					dy = -bmpHeight - (int)((minY-m)*(1-bmpHeight*1.f/bmpSize));
				}
				scale = 1.0f;
			}
			else if (deltaHeight <= bmpHeight) {
				dy = -maxY;
				scale = .75f*bmpHeight/deltaHeight;
			}
			else if (deltaHeight > bmpHeight*1.467f) {
				scale = bmpHeight*1.f/deltaHeight*1.1f;
				dy = (int)((bmpHeight*1.25f/scale-deltaHeight)/2+(-minY+-bmpHeight/scale));
			}
			else {
				scale = .75f;
				dy = (int)((bmpHeight*1.25f/scale-deltaHeight)/2+(-minY+-bmpHeight/scale));
			}
		}

		// packToTop selects the sort order and edgeX2Page the toCurrent grouping.
		StrokeChunk[] collections = splitIntoChunks(scale, packToTop, edgeX2Page);
		for (StrokeChunk p : collections) {
			scaleStroke(p, dy, scale);
			// Each chunk is rewritten in place, rendered, and appended to the block chain in
			// order.
			LayoutBlock block = new LayoutBlock(BitmapSaver.getInstance().render(new InkStroke(null,p.data,p.data.length,p.pointCounts,p.pointCounts.length,pressureEnabled,bmpHeight,bmpScaleFactor,zoom,p.hasColor,p.maxX,p.minY,p.maxY), p.color, AppSettings.blockStyle, AppSettings.pageIndex, AppSettings.blockIndent, AppSettings.blockBias, AppSettings.blockMode));
			if (layout == null) {
				layout = block;
				last = layout;
			}
			else {
				last.next = block;
				last = block;
			}
		}
		return layout;
	}

	/**
	 * dy stays 0, so only horizontal positions and bounds change.
	 */
	public final void shiftX(int dx) {
		int dy = 0;
		minX += dx;
		maxX += dx;
		minY += dy;
		maxY += dy;
		for (int s = 0; s < strokeCount; s++) {
			int si = s * 9;
			// Erased strokes move too, since their vertices move.
			strokeInfo[si + 3] += dx;
			strokeInfo[si + 5] += dx;
			strokeInfo[si + 4] += dy;
			strokeInfo[si + 6] += dy;
		}
		int index = 0;
		// Walks the stream as draw does; after reading a triple's first short, index-1 holds its x
		// and index its y.
		while(index < dataSize) {
			short code = vertexData[index++];
			if (index >= dataSize) {
				break;
			}
			if (code == 32001) {
				// special cmd
				if ((vertexData[index++]&0x8) == 0x8) {
					// Set color
					index+=3;
				}
				continue;
			}
			if (code == 32002) {
				// End pressure.
				index++;
				continue;
			}
			if (code == 32000) {
				// stroke start
				continue;
			}
			// stroke point
			if (index + 1 >= dataSize) {
				index++;
				continue;
			}
			vertexData[index-1] += dx;
			vertexData[index] += dy;
			index += 2;
		}
	}

	/**
	 * Toggles the erased flag of strokes from to from+count-1, which must lie within the recorded
	 * strokes; toggling the same range twice restores it.
	 */
	public final void toggleStrokeRange(int from, int count) {
		for (int index = 0; index < count; index++) {
			int si = (from + index) * 9;
			if (strokeInfo[si + 7] == 0) {
				strokeInfo[si + 7] = 1; // erased
				visibleCount--;
			} else {
				strokeInfo[si + 7] = 0; // restored
				visibleCount++;
			}
		}
		recomputeBounds();
	}

	/**
	 * Replays the whole stream. Smooth mode passes a null paint, so each stroke is colored from
	 * its own index; otherwise inkPaint takes the base color, themed for isDiscuss.
	 */
	public final void draw(Canvas canvas, Canvas previewCanvas, float previewX, boolean smooth, float scale, boolean isDiscuss) {
		Paint strokePaint;
		strokePaint = smooth ? null : ThemeColors.inkPaint;
		if (strokePaint != null) {
			currentColor = isDiscuss ? ViewUtils.themed(baseColor) : baseColor;
			strokePaint.setColor(currentColor);
		}
		boolean newLine=false, paint = false, skip = false;
		short lastPress = 0;
		// Counts 32000 markers, so it holds the index of the stroke being drawn; -1 before the
		// first.
		int lastColor = -1;
		int index = 0;
		while (index < dataSize) {
			short code = vertexData[index];
			// A command while a stroke is open closes it; a following end pressure is peeked at
			// for the tail.
			if (code>=32000 && paint) {
				// A command code ends the current stroke.
				if (!skip) {
					if (code==32002 && index+1 < dataSize) {
						lastPress = vertexData[index+1];
					}
					else {
						lastPress = 0;
					}
					// scale is passed as previewWidth and 0.8 as the width scale.
					drawSegment(newLine, canvas, previewCanvas, previewX, strokePaint, scale, lastPress, true, false, 0.8f, false);
				}
				paint = false;
			}
			index++;
			if (index >= dataSize) {
				break;
			}
			if (code == 32001) {
				// Special cmd
				code = vertexData[index++];
				if ((code&0x4) == 0x4) {
					// Reset color
					if (strokePaint != null) {
						currentColor = isDiscuss ? ViewUtils.themed(baseColor) : baseColor;
						strokePaint.setColor(currentColor);
					}
				}
				else if ((code&0x8) == 0x8) {
					// Set color
					if (strokePaint != null && index+2 < dataSize) {
						currentColor = ViewUtils.rgb(vertexData[index], vertexData[index+1], vertexData[index+2]);
						currentColor = isDiscuss ? ViewUtils.themed(currentColor) : currentColor;
						strokePaint.setColor(currentColor);
					}
					index += 3;
				}
				continue;
			}
			if (code == 32002) {
				// End pressure.
				lastPress = vertexData[index++];
				continue;
			}
			if (code == 32000) {
				// New stroke.
				lastColor ++;
				continue;
			}
			if (index + 1 >= dataSize) {
				index++;
				continue;
			}

			if (paint) {
				// Integer division truncates; e.g. lastX 11 and x 14 give 12.
				float controlX = (lastX+code)/2;
				float controlY = (lastY+vertexData[index])/2;
				if (!skip)
					drawQuadSegment(newLine, canvas, previewCanvas, code, vertexData[index], vertexData[index+1], controlX, controlY, previewX, strokePaint, true, false, 0.8f, false);
				newLine = false;
			}
			else {
				// Erased strokes are skipped.
				skip = lastColor != -1 && lastColor*9+7 < strokeInfo.length && strokeInfo[lastColor*9+7] != 0;
				if (!skip)
					beginPoint(code, vertexData[index], vertexData[index+1], strokePaint==null?lastColor:-1, strokePaint, true, false, 0.8f);
				paint = true;
				newLine = true;
			}
			index += 2;
		}
		if (paint && !skip) {
			// End stroke.
			drawSegment(newLine, canvas, previewCanvas, previewX, strokePaint, scale, lastPress, true, false, 0.8f, false);
		}
	}

	/**
	 * The listener hears about each stroke before its flag is set; indices at or above strokeCount
	 * and strokes already erased are skipped.
	 */
	public final void eraseStrokes(EraseCallback listener, int eraseId, short[] strokeIndices, int count) {
		for (int s = 0; s < count; s++) {
			short stroke = strokeIndices[s];
			if (stroke >= strokeCount) continue;
			int si = stroke * 9;
			if (strokeInfo[si + 7] != 0) continue; // already erased
			listener.onErase(eraseId, stroke, strokeCount);
			strokeInfo[si + 7] = 1; // erased
			visibleCount--;
		}
		recomputeBounds();
	}

	/**
	 * Takes pressure and color settings from the model and reserves pointCount shorts and sourceId
	 * records before parsing; fitting matches layoutStrokes.
	 */
	public final void fitToArea(TextModel strokeCollection, int areaWidth, int areaHeight) {
		pressureEnabled = strokeCollection.strokes.smooth;
		// hasColor is never cleared here, only set.
		if (!hasColor) {
			hasColor = strokeCollection.strokes.splitByColor;
		}
		baseColor = strokeCollection.color;
		ensureVertexCapacity(strokeCollection.strokes.pointCount);
		ensureStrokeCapacity(strokeCollection.strokes.sourceId);

		float scale = AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove)/strokeCollection.strokes.dpi/1.4084507f;
		int strokeWidth = strokeCollection.strokes.size;
		int strokeHeight = strokeCollection.strokes.depth-strokeCollection.strokes.height;
		if (strokeWidth*scale > areaWidth) {
			scale = areaWidth/(float)strokeWidth;
		}
		if (strokeHeight*scale > areaHeight) {
			scale =  areaHeight/(float)strokeHeight;
		}
		int offsetX = (int)((areaWidth-strokeWidth*scale)/2.f);
		int offsetY = (int)((areaHeight-strokeHeight*scale)/2.f-strokeCollection.strokes.height*scale);

		addStrokeData(strokeCollection.strokes, offsetX, offsetY, scale);
	}

	/**
	 * Scale and placement match layoutStrokesAligned, with writeAreaHeight as the vertical offset.
	 */
	public final void fitToWidth(TextModel strokeCollection, int areaWidth, boolean alignXRight) {
		pressureEnabled = strokeCollection.strokes.smooth;
		if (!hasColor) {
			hasColor = strokeCollection.strokes.splitByColor;
		}
		baseColor = strokeCollection.color;
		ensureVertexCapacity(strokeCollection.strokes.pointCount);
		ensureStrokeCapacity(strokeCollection.strokes.sourceId);

		float scale = AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove)/strokeCollection.strokes.dpi;
		int offsetX = alignXRight?(int)(areaWidth-strokeCollection.strokes.size*scale):areaWidth;

		addStrokeData(strokeCollection.strokes, offsetX, AppSettings.load(null).writeAreaHeight, scale);
	}

	/**
	 * A color equal to baseColor becomes 0 so it is stored as "base"; the first color seen becomes
	 * the base while baseColor is 0.
	 */
	public final void beginStroke(short p0, short p1, short p2, boolean pressureEnabled, int color, boolean use_theme, boolean useBrush, boolean smooth, float zoom, int ConTextint) {
		if (baseColor==0) {
			baseColor = color;
		}
		if (color == baseColor) {
			color = 0;
		}

		this.pressureEnabled = pressureEnabled;

		// add new stroke pos
		ensureVertexCapacity(9);
		ensureStrokeCapacity(1);
		int strokePos = strokeCount*9;
		strokeInfo[strokePos] = 1;
		strokeInfo[strokePos+3] = p0;
		strokeInfo[strokePos+5] = p0;
		strokeInfo[strokePos+4] = p1;
		strokeInfo[strokePos+6] = p1;
		// erased flag
		strokeInfo[strokePos+7] = 0;

		strokeInfo[strokePos+8] = color==0?this.baseColor:color;
		// A color or reset command is written only when the color differs from the previous
		// beginStroke's.
		if (color != lastColor) {
			lastColor = color;
			if (color != 0) {
				hasColor = true;
				appendColor(color);
				currentColor = use_theme?ViewUtils.themed(color):color;
			}
			else {
				appendResetColor();
				currentColor = use_theme?ViewUtils.themed(baseColor):baseColor;
			}
		}
		else if (use_theme || ConTextint==0) {
			if (currentColor == 0) {
				currentColor = use_theme?ViewUtils.themed(baseColor):baseColor;
			}
		}
		else {
			currentColor = ConTextint;
		}
		ThemeColors.inkPaint.setColor(currentColor);

		strokeInfo[strokePos+1] = dataSize;
		vertexData[dataSize++] = 32000;
		vertexData[dataSize++] = p0;
		vertexData[dataSize++] = p1;
		vertexData[dataSize++] = p2;
		strokeInfo[strokePos+2] = dataSize;

		strokeCount++;
		visibleCount++;

		minX = Math.min(minX, p0);
		minY = Math.min(minY, p1);
		maxX = Math.max(maxX, p0);
		maxY = Math.max(maxY, p1);

		// Passing -1 leaves the paint color alone; useBrush fills the smoothCurve slot and smooth
		// the ink slot.
		beginPoint(p0, p1, p2, -1, ThemeColors.inkPaint, useBrush, smooth, zoom);
	}

	/**
	 * Does nothing when no stroke has been started.
	 */
	public final void endStroke(boolean newLine, Rect rect, Canvas canvas, Canvas previewCanvas, float previewX, short lastPress, boolean use_theme, boolean pressureEnabled, float scale) {
		if (strokeCount <= 0) return;
		int strokePos = (strokeCount-1)*9;
		// The end-pressure pair is stored only for a positive pressure, and the stroke's end index
		// then covers it.
		if (lastPress > 0) {
			ensureVertexCapacity(2);
			vertexData[dataSize++] = 32002;
			vertexData[dataSize++] = lastPress;
			strokeInfo[strokePos+2] = dataSize;
		}
		// drawStroke true stops the pending brush strip from being flushed here; pressureEnabled
		// fills drawSegment's drawArcOnly slot.
		drawSegment(newLine, canvas, previewCanvas, previewX, ThemeColors.inkPaint, 0, lastPress, use_theme, pressureEnabled, scale, true);

		// Margin for the dirty rect; e.g. pencilWidth 4, scale 1, density 2 without use_theme
		// gives 5.48 + .5, truncated to 5.
		int dst = (int)((use_theme?AppSettings.load(null).pencilWidth/1.7f:AppSettings.load(null).pencilWidth)*scale*AppSettings.density*1.37f/2.f+.5f);

		minX = Math.min(minX,lastX);
		minY = Math.min(minY,lastY);
		maxX = Math.max(maxX,lastX);
		maxY = Math.max(maxY,lastY);
		strokeInfo[strokePos+3] = Math.min(strokeInfo[strokePos+3],lastX);
		strokeInfo[strokePos+5] = Math.max(strokeInfo[strokePos+5],lastX);
		strokeInfo[strokePos+4] = Math.min(strokeInfo[strokePos+4],lastY);
		strokeInfo[strokePos+6] = Math.max(strokeInfo[strokePos+6],lastY);

		int l = (int)Math.min(lastX, penState.x);
		int r = (int)Math.max(lastX, penState.x);
		int t = (int)Math.min(lastY, penState.y);
		int b = (int)Math.max(lastY, penState.y);
		// A right edge of Integer.MIN_VALUE marks an empty rect, so it is set rather than united.
		if (rect.right == Integer.MIN_VALUE) {
			rect.set(l-dst, t-dst, r+dst, b+dst);
		}
		else {
			rect.union(l-dst, t-dst, r+dst, b+dst);
		}
	}

	/**
	 * Like toggleStrokeRange but for arbitrary indices, which must be recorded strokes.
	 */
	public final void toggleStrokes(int[] indices, int count) {
		for (int i = 0; i < count; i++) {
			int strokePos = indices[i] * 9;
			if (strokeInfo[strokePos + 7] == 0) {
				strokeInfo[strokePos + 7] = 1; // erased
				visibleCount--;
			} else {
				strokeInfo[strokePos + 7] = 0; // restored
				visibleCount++;
			}
		}
		recomputeBounds();
	}

	/**
	 * The range is centered on rangeTop; rangeTop 100 and height 40 mean strokes below 120 or
	 * above 80 count as outside. With no visible strokes, the sentinel bounds make this true.
	 */
	public final boolean isOutsideRange(float rangeTop, float rangeHeight) {
		return minY > rangeTop+rangeHeight/2 || maxY < rangeTop-rangeHeight/2;
	}

	/**
	 * Returns false without recording when no stroke is open or the point repeats the last one.
	 */
	public final boolean appendPoint(boolean newLine, short pk, short pl, short press, Rect rect, Canvas canvas, Canvas previewCanvas, float previewX, boolean use_theme, boolean pressureEnabled, float scale) {
		if (strokeCount <= 0 || pk == lastX && pl == lastY) return false; // no stroke or repeated point
		ensureVertexCapacity(3);
		vertexData[dataSize++] = pk;
		vertexData[dataSize++] = pl;
		vertexData[dataSize++] = press;
		int strokePos = (strokeCount-1)*9;
		strokeInfo[strokePos] ++;
		strokeInfo[strokePos+2] = dataSize;
		strokeInfo[strokePos+3] = Math.min(strokeInfo[strokePos+3], pk);
		strokeInfo[strokePos+5] = Math.max(strokeInfo[strokePos+5], pk);
		strokeInfo[strokePos+4] = Math.min(strokeInfo[strokePos+4], pl);
		strokeInfo[strokePos+6] = Math.max(strokeInfo[strokePos+6], pl);

		// The curve ends at the midpoint of the last two raw points; (10,20) then (30,40) gives
		// (20,30).
		float ax = (lastX+pk)/2.f;
		float ay = (lastY+pl)/2.f;
		int l = Math.min(lastX, (int)ax);
		int t = Math.min(lastY, (int)ay);
		int r = (int)(Math.max(lastX, ax)+0.5f);
		int b = (int)(Math.max(lastY, ay)+0.5f);
		int max = (int)((use_theme?AppSettings.load(null).pencilWidth/1.7f:AppSettings.load(null).pencilWidth)*scale*AppSettings.density*1.37f/2.f+.5f);
		// penState is folded in only when the rect is still empty.
		if (rect.right == Integer.MIN_VALUE) {
			l = l<penState.x?l:(int)penState.x;
			r = r>penState.x?r:(int)penState.x;
			t = t<penState.y?t:(int)penState.y;
			b = b>penState.y?b:(int)penState.y;
			rect.set(l-max, t-max, r+max, b+max);
		}
		else {
			rect.union(l-max, t-max, r+max, b+max);
		}

		minX = Math.min(minX, pk);
		minY = Math.min(minY, pl);
		maxX = Math.max(maxX, pk);
		maxY = Math.max(maxY, pl);

		// use_theme picks the reduced width, as in the margin above; pressureEnabled fills
		// drawQuadSegment's drawArcOnly slot.
		drawQuadSegment(newLine, canvas, previewCanvas, pk, pl, press, ax, ay, previewX, ThemeColors.inkPaint, use_theme, pressureEnabled, scale, true);
		return true;
	}

	/**
	 * Erased strokes do not count.
	 */
	public final boolean isEmpty() {
		return visibleCount == 0;
	}

	public final LayoutBlock buildPreviewLayout() {
		final float scale = AppSettings.zoomPercent/100.f;
		int w = (int)(AppSettings.load(null).writeAreaHeight*(1.0f-AppSettings.load(null).writeAreaAbove));

		final float scale2 = BitmapSaver.getInstance().fontSize()*scale*26.28f*AppSettings.density/w;
		// Shifts so the lowest point lands at y 0, with content above it at negative y.
		int dy = -maxY; // y-axis grows downwards

		// toCurrent true puts every visible stroke in the head chunk, so only element 0 is
		// rendered.
		StrokeChunk[] strokeCollections = splitIntoChunks(1.4084507f, false, true);
		if (strokeCollections.length == 0) {
			return null;
		}
		scaleStroke(strokeCollections[0], dy, 1.4084507f);
		LayoutBlock layout = new LayoutBlock(BitmapSaver.getInstance().render(new InkStroke(null,strokeCollections[0].data,strokeCollections[0].data.length,strokeCollections[0].pointCounts,strokeCollections[0].pointCounts.length,pressureEnabled,w,scale2,scale,strokeCollections[0].hasColor,strokeCollections[0].maxX,strokeCollections[0].minY,strokeCollections[0].maxY), strokeCollections[0].color, AppSettings.blockStyle, AppSettings.pageIndex, AppSettings.blockIndent, AppSettings.blockBias, AppSettings.blockMode));
		return layout;
	}

	/**
	 * Reset all stroke state for reuse.
	 * Clears vertex data, stroke counts, color tracking, and bounding box.
	 */
	public final void reset() {
		// The arrays keep their size. lastColor 0 means a first stroke in the base color writes no
		// color command.
		currentColor = 0;
		lastColor = 0;
		hasColor = false;
		strokeWidth = 0;
		baseColor = 0;
		path.rewind();
		dataSize = visibleCount = strokeCount = 0;
		minX = minY = Integer.MAX_VALUE;
		maxX = maxY = Integer.MIN_VALUE;
	}
}

/*
 * Renders note items, stroke cells, paths and rectangles into one small off-screen bitmap and
 * answers hit queries against it. Each render or layout method fits the larger view dimension to
 * 200 density-scaled pixels, stores that factor in scale, clears the bitmap and draws between a
 * canvas save and restore. hitTest reads a pixel colour back as an index. collect and
 * collectRectHits pass the same bitmap and the stored scale to each item's renderer, so they
 * depend on whichever render call ran last. Items are walked as a linked list from layer.head
 * through next.
 */
package com.selrara.fiinote.editor.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;

import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.model.LinkBlock;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.core.write.StrokeRenderer;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextBoxState;
import com.selrara.fiinote.storage.AppSettings;

import java.util.HashSet;

public final class ThumbnailRenderer
{
    /**
     * Shared by every instance: a solid red fill, used by renderBounds and setClip to paint whole
     * regions.
     */
    private static Paint paint = new Paint();

    static
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
    }

    private final Bitmap bitmap;
    private final Canvas canvas;
    /**
     * Bitmap pixels per view unit. Each render and layout method overwrites it, and hitTest and
     * the collect methods read it afterwards.
     */
    public float scale;
    /**
     * Stays 1 until layoutCells sets it.
     */
    public float cellSize = 1;

    public ThumbnailRenderer(Bitmap bitmap)
    {
        // All drawing goes into the given bitmap through this canvas, and the bitmap's size bounds
        // what hitTest can read.
        this.canvas = new Canvas(bitmap);
        this.bitmap = bitmap;
    }

    // returns the index encoded in the pixel color at the given point, or -1
    public int hitTest(float rx,float ry,float rw,float rh)
    {
        try
        {
            // The point is rounded to the nearest pixel and the extent is truncated; e.g. rx 10.3
            // at scale 0.5 gives x 5, and rw 4 gives w 2.
            int x = (int)(rx * scale + 0.5f);
            int y = (int)(ry * scale + 0.5f);
            int w = (int)(rw * scale);
            int h = (int)(rh * scale);

            if (x < bitmap.getWidth() && y < bitmap.getHeight())
            {
                // The column read becomes the smaller of x and w, and the row the smaller of y and
                // h; negatives then clamp to 0. In the example above, column 2 is read.
                if (x <= w) w = x;
                if (y <= h) h = y;

                int px = w < 0 ? 0 : w;
                int py = h >= 0 ? h : 0;

                // Masking drops alpha, and the minus one maps a pixel whose RGB is 0 to -1, so
                // stored values start at 1. Any exception, such as from getPixel, ends in the -1
                // below.
                return (bitmap.getPixel(px, py) & 0xffffff) - 1;
            }
        }
        catch(Exception e) {}

        return -1;
    }

    public void renderPreview(Context context,Constants renderer,ItemLayer layer,Path path,int width,int height)
    {
        // The larger dimension maps to 200 density pixels; e.g. density 2, width 1000 and height
        // 1600 give 400/1600 = 0.25, a 250 by 400 pixel area.
        scale = (width < height) ? AppSettings.density * 200f / (float)height :  AppSettings.density * 200f / (float)width;

        canvas.save();
        canvas.clipRect(0,0,width * scale ,height * scale);
        // The clear comes after the clip, so it wipes only the scaled area and leaves pixels
        // outside it as they were.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.scale(scale, scale);

        // The factor 1/scale undoes the canvas scale, e.g. 4 for scale 0.25.
        layer.drawItems(context,renderer,canvas,path,true,1f / scale,true);

        canvas.restore();        
    }

    public void renderBounds(TextBoxState state)
    {
        // The bounds width plus the note's left margin in pixels competes with the height for the
        // 200 density pixel fit.
        float scaleX = (state.bounds.width() + AppSettings.currentNote.getLeftMargin() * AppSettings.density) < state.bounds.height() ? AppSettings.density * 200f / (float)state.bounds.height() : AppSettings.density * 200f /  (float)(state.bounds.width() + AppSettings.currentNote.getLeftMargin() * AppSettings.density);
        scale = scaleX;
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas.save();
        canvas.scale(scale, scale);
        // Moves the bounds' top-left, truncated to ints, to the origin and shifts it right by the
        // left margin before the red fill.
        canvas.translate(-(int)state.bounds.left + AppSettings.currentNote.getLeftMargin() * AppSettings.density,-(int)state.bounds.top);
        canvas.drawRect(state.bounds,paint);
        canvas.restore();
    }

    public void setClip(FiiNoteBase activity,Path path,float gx,float gy,float zoom,float screenX,float screenY)
    {
        // fontLevel takes the role of the width in the fit, as in layoutItems.
        scale = (activity.fontLevel < activity.viewHeight) ? AppSettings.density * 200f / (float)activity.viewHeight :  AppSettings.density * 200f / (float)activity.fontLevel;

        bitmap.eraseColor(Color.TRANSPARENT);
        canvas.save();
        // The translation comes before the scale, so it is in bitmap pixels: screenX plus gx times
        // zoom, multiplied by scale.
        canvas.translate((-screenX - gx * zoom) * scale,(-screenY - gy * zoom) * scale);
        canvas.scale(scale, scale);
        // The static paint fills the path's interior in red on the just-erased bitmap.
        canvas.drawPath(path,paint);
        canvas.restore();
    }

    public void layoutItems(FiiNoteBase activity,ItemLayer layer,int translateX,int translateY,Path path,float zoom,boolean drawBlocks,boolean showWriting,boolean showLinks,boolean skipImages)
    {
        scale = (activity.fontLevel < activity.viewHeight) ? AppSettings.density * 200f / (float)activity.viewHeight :  AppSettings.density * 200f / (float)activity.fontLevel;

        canvas.save();
        // The clip and clear cover fontLevel by viewHeight view units at this scale.
        canvas.clipRect(0,0,activity.fontLevel * scale ,activity.viewHeight * scale);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // The scroll offset is in view units times scale, and the left margin is in pixels times
        // scale and zoom. The later scale by scale*zoom then maps item coordinates.
        canvas.translate(-translateX * scale + AppSettings.currentNote.getLeftMargin() * AppSettings.density * scale * zoom,-translateY * scale);
        canvas.scale(scale * zoom, scale * zoom);

        int batch;
        if (drawBlocks)
        {
        	// batch starts at 1 and rises once for each drawn item, giving each item a distinct
        	// number for its renderer.
        	batch = 1;
            NoteItem item = (NoteItem)layer.head;
            // The table editor's selected item, if any, is held back from the loop and drawn after
            // it.
            NoteItem last = (activity.editor.tableEditor != null) ? activity.editor.tableEditor.selected : null;

            while(item != null)
            {            	
   				// Type 40 items are drawn unless they are the held-back item.
   				if (item.type == 40)
   				{
    				if (last == null || item != last)
    				{
    		            Constants.ItemRendererRegistry.getRenderer(item.type).drawItem(activity,Constants.ItemRendererRegistry,canvas,item,path,batch,0);
    		            batch++;
    				}
   				}
   				else if ((item.type == 9 && !skipImages) || (item instanceof BoxItem && ItemKinds.hasBoxStyle(item) && ((((BoxItem)item).flags & 0xff000000) != 0 || ((BoxItem)item).hasBorder()) && (last == null || item != last)))
    			{
		    	    // Reached for type 9 items unless skipImages is set, including the held-back
		    	    // one. Also reached for box items with a box style and either a non-zero top
		    	    // flag byte or a border, except the held-back one.
		    	    Constants.ItemRendererRegistry.getRenderer(item.type).drawItem(activity,Constants.ItemRendererRegistry,canvas,item,path,batch,0);
		    	    batch++;
            	}
                
                item = (NoteItem)item.next;
            }
            
            // draw last item on top
            if (last != null)
            {
            	// It gets the batch number after the last increment, e.g. 4 if three items were
            	// drawn.
            	Constants.ItemRendererRegistry.getRenderer(last.type).drawItem(activity,Constants.ItemRendererRegistry,canvas,last,path,batch,0);
            }
        }
        else
        {
            // With writing shown the factor is 2/(scale*zoom), e.g. 2/(0.25*2) = 4. Otherwise it
            // is 16 or 28 times density over zoom, e.g. 28*2/2 = 28.
            float scaleFactor = showWriting ? 2f / (scale * zoom) : (AppSettings.load(null).largeFontList ? 16 : 28) * AppSettings.density / zoom;
            // drawItems returns the next batch number to use.
            batch = layer.drawItems(activity,Constants.ItemRendererRegistry,canvas,path,showWriting,scaleFactor,skipImages);

            // Link numbering continues from the batch that drawItems returned.
            if (showLinks) // draw links
            {
                final Constants renderer = Constants.ItemRendererRegistry;
                final Canvas drawOn = canvas;

                NoteItem item = (NoteItem)layer.head;
                ItemKinds r;

                while(item != null)
                {
                    // Only linked items whose renderer is a LinkBlock draw a link, and each
                    // drawLink returns the batch to carry on from.
                    if (item.linked)
                    {
                        r = renderer.getRenderer(item.type);

                        if (r instanceof LinkBlock)
                        {
                            batch = ((LinkBlock)r).drawLink(drawOn,item,batch,zoom);
                        }
                    }

                    item = (NoteItem)item.next;
                }
            }
        }

        canvas.restore();
    }

    /**
     * Draws only type 9 items, treated as AttachmentItem, whose hasData holds, under the same
     * transform as layoutItems, and reports whether any was drawn.
     */
    public boolean layoutImages(FiiNote activity,ItemLayer layer,int translateX,int translateY,Path path,float zoom)
    {
        scale = (activity.fontLevel < activity.viewHeight) ? AppSettings.density * 200f / (float)activity.viewHeight :  AppSettings.density * 200f / (float)activity.fontLevel;

        canvas.save();
        canvas.clipRect(0,0,activity.fontLevel * scale ,activity.viewHeight * scale);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.translate(-translateX * scale + AppSettings.currentNote.getLeftMargin() * AppSettings.density * scale * zoom,-translateY * scale);
        canvas.scale(scale * zoom, scale * zoom);

        int batch = 1;
        boolean found = false;

        NoteItem item = (NoteItem)layer.head;
        while(item != null)
        {
            if (item.type == 9 && ((AttachmentItem)item).hasData())
            {
                Constants.ItemRendererRegistry.getRenderer(item.type).drawItem(activity,Constants.ItemRendererRegistry,canvas,item,path,batch,0);
                batch++;
                found = true;
            }

            item = (NoteItem)item.next;
        }

        canvas.restore();
        return found;
    }

    /**
     * Like layoutImages, but requires non-null data with non-zero size and blockCount.
     */
    public boolean layoutPlayable(FiiNote activity,ItemLayer layer,int translateX,int translateY,Path path,float zoom)
    {
    	 scale = (activity.fontLevel < activity.viewHeight) ? AppSettings.density * 200f / (float)activity.viewHeight :  AppSettings.density * 200f / (float)activity.fontLevel;

         canvas.save();
         canvas.clipRect(0,0,activity.fontLevel * scale ,activity.viewHeight * scale);
         canvas.drawColor(0, PorterDuff.Mode.CLEAR);
         canvas.translate(-translateX * scale + AppSettings.currentNote.getLeftMargin() * AppSettings.density * scale * zoom,-translateY * scale);
         canvas.scale(scale * zoom, scale * zoom);

         int batch = 1;
         boolean found = false;

         NoteItem item = (NoteItem)layer.head;
         while(item != null)
         {
             // data, size and blockCount must all be set for the attachment to be drawn.
             if (item.type == 9 && (((AttachmentItem)item).data != null && (((AttachmentItem)item).size != 0) && (((AttachmentItem)item).blockCount != 0)))
             {
                 Constants.ItemRendererRegistry.getRenderer(item.type).drawItem(activity,Constants.ItemRendererRegistry,canvas,item,path,batch,0);
                 batch++;
                 found = true;
             }

             item = (NoteItem)item.next;
         }

         canvas.restore();
         return found;
    }

    /**
     * Adds each item whose renderer reports a collision in the bitmap at (x, y) within rayRadius,
     * using the current scale, so a layout call must come first. Linked items are left out, but
     * collides still runs for them first. Type 9 items are skipped when skipImages is set, and the
     * set ignores items already in it.
     */
    public void collect(HashSet<NoteItem> hits,ItemLayer layer,int x,int y,float rayRadius,boolean skipImages)
    {
        NoteItem item = (NoteItem)layer.head;
        while(item != null)
        {
            if ((item.type != 9 || !skipImages) && Constants.ItemRendererRegistry.getRenderer(item.type).collides(bitmap,item, scale, rayRadius, x, y) && !item.linked)
            {
                hits.add(item);
            }

            item = (NoteItem)item.next;
        }
    }

    /**
     * Tests every item at the bounds' truncated top-left with radius 1, without collect's filters
     * for linked items or images.
     */
    public void collectRectHits(HashSet<NoteItem> hits,ItemLayer layer,TextBoxState state)
    {
        NoteItem item = (NoteItem)layer.head;
        while(item != null)
        {
            if (Constants.ItemRendererRegistry.getRenderer(item.type).collides(bitmap,item, scale, 1, (int)state.bounds.left,(int)state.bounds.top))
            {
                hits.add(item);
            }

            item = (NoteItem)item.next;
        }
    }

    /**
     * Fits the stroke layer as renderPreview does and draws it with Float.MAX_VALUE and a 2/scale
     * factor; e.g. scale 0.25 gives a factor of 8 and a cellSize of 4.
     */
    public void layoutCells(StrokeRenderer layer,int width,int height)
    {
        scale = (width < height) ? AppSettings.density * 200f / (float)height :  AppSettings.density * 200f / (float)width;
        // One bitmap pixel in view units: the step a lasso walks so that it misses no cell.
        cellSize = 1f / scale;
        canvas.save();
        canvas.clipRect(0,0,width * scale ,height * scale);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.scale(scale, scale);

        layer.draw(canvas,null,Float.MAX_VALUE,true,2f / scale,false);

        canvas.restore();         
    }
}

/*
 * Shows a horizontal strip preview of the writing page, with a thumb marking the part visible in
 * the host view, and lets the user tap or drag the strip to move that view. Host-view positions
 * convert to strip pixels through scale, which is 35.5dp divided by the settings scale. offset is
 * recomputed in each onDraw and keeps the thumb centred where the strip's ends allow.
 * dispatchTouchEvent gathers a drag into pendingDelta and on release calls handleTouch.
 * handleTouch either moves the host at once or animates the strip with the Scroller and leaves
 * targetPosition for computeScroll. Every draw and touch reads host, so setHost has to come first.
 */
package com.selrara.fiinote.editor.core.write;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;

public class WritePreview extends View {
    public WritePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires the view to be inflated inside a FiiNote activity.
        this.activity=(FiiNote) context;
        this.setDrawingCacheEnabled(false);
        linePaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a one-pixel hairline.
        linePaint.setStrokeWidth(0);
        linePaint.setColor(0xFF808080);
        scroller=new Scroller(context);
        thumb=activity.getResources().getDrawable(R.drawable.hw_preview);
        
    }

    private final FiiNote activity;
    private Paint linePaint=new Paint();
    /**
     * Amount handed to host.view.setPosition once the strip animation ends, clamped so that
     * host.view.position plus this value stays within the strip's range.
     */
    private int targetPosition;
    /**
     * Finger travel accumulated during a drag. Until release, the bitmap is drawn shifted by it.
     */
    private float pendingDelta;
    private final Scroller scroller;
    private boolean dragging;
    private final Drawable thumb;
    private PreviewSource host;
    /**
     * How far the strip bitmap is scrolled. onDraw sets it and handleTouch reads it.
     */
    private float offset;
    private float touchX;
    /**
     * True while the Scroller has finished but the host's strip is still animating, which keeps
     * computeScroll polling.
     */
    private boolean awaitingStrip;

    /**
     * Runs on ACTION_UP. A tap recentres on the touched point, while a release after a drag
     * settles the dragged distance.
     */
    private void handleTouch(MotionEvent event){
        float scale=35.5f*AppSettings.density/AppSettings.load(null).scale;
        // Width of the host view expressed in strip pixels, which is the thumb width.
        float barWidth=host.view.getWidth()*scale;
        // 6dp inset kept at each end of the strip.
        float shift= AppSettings.density *6f;
        if(!dragging){
            // a tap scrolls the preview so the touched point becomes the current position
            int delta;
            if(AppSettings.currentNote.rightToLeft){
                delta=(int)(this.getWidth()-barWidth/2-host.view.position*scale+offset-event.getX());
            }
            else {
                // Distance from the touch to the thumb centre. For example, with position 0,
                // offset 0 and barWidth 40, a tap at 100 gives -80, and with scale 0.1
                // targetPosition becomes -800.
                delta = (int) (-host.view.position * scale+barWidth/2-offset-event.getX());
            }
                if (delta != 0) {
                    targetPosition=(int)(delta/scale);
                int maxWidth = host.getMaxWidth();
                if (AppSettings.currentNote.rightToLeft) {
                    // Scrolling this far would pass the far end, so delta stops at that end and
                    // the target is limited to the last reachable position.
                    if (this.getWidth() + offset + delta > maxWidth) {
                        delta = (int) (maxWidth - ((this.getWidth() - shift) + offset));
                        if(targetPosition - (-host.view.position)>(int)((maxWidth - barWidth)/scale)){
                            targetPosition=(int)((maxWidth - barWidth) / scale) - host.view.position;
                        }

                    } else if (offset+delta < 0) {
                            delta = (int)-offset;
                        if(targetPosition+host.view.position<0) {
                            targetPosition=-host.view.position;
                        }

                    }
                } else {
                    // The strip would scroll past its start, so it scrolls back by offset and the
                    // target stops at position 0.
                    if (-offset + delta > 0) {
                        delta = (int) (offset);
                        if(targetPosition+host.view.position>0){
                            targetPosition=-host.view.position;
                        }

                    } else if (-offset + delta < -maxWidth + this.getWidth()) {
                        delta = (int) ((-maxWidth + this.getWidth() - shift) + offset);
                        if(targetPosition+host.view.position<(int)((-maxWidth + barWidth) / scale)){
                            targetPosition=(int)((-maxWidth + barWidth) / scale) - host.view.position;
                        }

                    }
                }
                // The strip still has room to move, so it animates, and computeScroll applies
                // targetPosition when the animation is done.
                if (delta != 0) {
                    scroller.abortAnimation();
                    scroller.startScroll(0, 0, delta, 0);
                    this.invalidate();
                    return;
                }
                // The strip is pinned at an end and the target gives no movement.
                if(targetPosition==0){
                    return;
                }
                scroller.abortAnimation();
                host.view.setPosition(targetPosition);
                this.invalidate();
                // As in computeScroll and the drag path, moving the host while the writer is in
                // mode 7 switches it to mode 8.
                if (this.activity.writer.mode.getMode() == 7) {
                    this.activity.writer.mode.setMode(8);
                }
                host.view.invalidate();
                return;
            }
            return;
        }
        dragging=false;
        // A zero total means the drag ended where it began.
        if (pendingDelta != 0) {
            scroller.abortAnimation();
            int maxWidth = host.getMaxWidth();
            if(AppSettings.currentNote.rightToLeft) {
                if (this.getWidth() + offset+pendingDelta > maxWidth) {
                    // Animates from where the finger left the bitmap back to the limit. The target
                    // uses the unclamped drag and is then capped.
                    scroller.startScroll((int)pendingDelta, 0, (int) (maxWidth - ((this.getWidth() - shift) + offset)-pendingDelta), 0);
                    targetPosition=(int)(pendingDelta/scale);
                    if(targetPosition-(-host.view.position)>(int)((maxWidth - barWidth)/scale)){
                        targetPosition=(int)((maxWidth - barWidth) / scale) - host.view.position;
                    }
                    pendingDelta = 0;
                    this.invalidate();
                    return;
                }
                else if (offset+pendingDelta < 0) {
                    scroller.startScroll((int)pendingDelta, 0, (int) (-offset-pendingDelta), 0);
                    targetPosition=(int)(pendingDelta/scale);
                    if(targetPosition+host.view.position<0){
                        targetPosition=-host.view.position;
                    }
                    pendingDelta = 0;
                    this.invalidate();
                    return;
                }
            }
            else {
                if (-offset + pendingDelta > 0) {
                    scroller.startScroll((int)pendingDelta, 0, (int) (offset-pendingDelta), 0);
                    targetPosition=(int)(pendingDelta/scale);
                    if(targetPosition+host.view.position>0){
                        targetPosition=-host.view.position;
                    }
                    pendingDelta = 0;
                    this.invalidate();
                    return;
                }
                else if (-offset + pendingDelta < -maxWidth + this.getWidth()) {
                    scroller.startScroll((int)pendingDelta, 0, (int) ((-maxWidth + this.getWidth() - shift) + offset-pendingDelta), 0);
                    targetPosition=(int)(pendingDelta/scale);
                    if(targetPosition+host.view.position<(int)((-maxWidth + barWidth) / scale)){
                        targetPosition=(int)((-maxWidth + barWidth) / scale) - host.view.position;
                    }
                    pendingDelta = 0;
                    this.invalidate();
                    return;
                }
            }

            // Within bounds, the dragged distance goes straight to setPosition in host units. For
            // example, -30 at scale 0.1 gives -300.
            host.view.setPosition((int) (pendingDelta / scale));
            if (this.activity.writer.mode.getMode() == 7) {
                this.activity.writer.mode.setMode(8);
            }
            host.view.invalidate();
            pendingDelta = 0;
            this.invalidate();

        }
    }
    protected final void setHost(PreviewSource host){
        this.host=host;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if(scroller.computeScrollOffset()||awaitingStrip){
            // A finished Scroller still waits while host.view.strip is animating, so
            // targetPosition is applied only after both have stopped.
            awaitingStrip=scroller.isFinished()&&host.view.strip.isAnimating();
            if(scroller.isFinished()&&!awaitingStrip){
                host.view.setPosition(targetPosition);
                if (this.activity.writer.mode.getMode() == 7) {
                    this.activity.writer.mode.setMode(8);
                }
                host.view.invalidate();
            }
            // Invalidating keeps computeScroll running on the next frame until both animations
            // end.
            this.invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action= event.getAction();
        // Returning true on down keeps the following move and up events coming to this view.
        if(action==MotionEvent.ACTION_DOWN){
            touchX=event.getX();
            dragging=false;
            pendingDelta=0;
            return true;
        }
        else if(action==MotionEvent.ACTION_UP){
            handleTouch(event);
        }
        else if(action==MotionEvent.ACTION_CANCEL){
            dragging=false;
            pendingDelta=0;
            this.invalidate();
        }
        else if(action==MotionEvent.ACTION_MOVE){
            // Requires a 10dp slop before a drag starts. Once dragging, every move counts.
            if(dragging||Math.abs(event.getX()-touchX)> 10* AppSettings.density) {
                dragging=true;
                // Adds only the step since the last event, because touchX is then moved forward.
                pendingDelta+=event.getX() - touchX;
                touchX = event.getX();
                this.invalidate();
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }


    @Override
    public void onDraw(Canvas canvas) {
        float shift= 6f* AppSettings.density;
        float height= 35.5f*AppSettings.density;
        int ds;
        // Outside mode 7 the host is refreshed and the preview draws nothing.
        if(this.activity.writer.mode.getMode()!=7) {
            host.view.refresh();
        }
        if(this.activity.writer.mode.getMode()==7) {
            float scale = height / AppSettings.load(null).scale;
            float barWidth = host.view.getWidth() * scale;
            int maxWidth = host.getMaxWidth();
            int max;
            if (AppSettings.currentNote.rightToLeft) {
                // max is half the free width, so the thumb sits centred. Near the far end it
                // shrinks so the strip cannot scroll past.
                max = (int) ((this.getWidth() - shift - barWidth) / 2f);
                // In right-to-left notes the thumb is measured from the right edge.
                float pos = (this.getWidth() - barWidth) - host.view.position * scale;
                float pos2 = pos + barWidth;
                if (maxWidth - barWidth - host.view.position * scale < max) {
                    max = (int) (maxWidth - barWidth - scale * host.view.position);
                    if (max < 0) {
                        max = 0;
                    }
                }
                // offset is clamped between 0 and maxWidth minus the view width.
                offset = max + shift - pos;
                if (offset < 0) {
                    offset = 0;
                } else if (this.getWidth() + offset > maxWidth) {
                    offset = maxWidth - this.getWidth();
                }
                float x1 = offset + pos;
                float x2 = offset + pos2;
                if(x2>=this.getWidth()-shift){
                    x2=this.getWidth()-shift;
                }
                thumb.setBounds((int) x1, (int) (3f * AppSettings.density), (int) x2, (int) (this.getHeight() - 3f * AppSettings.density));
                this.thumb.draw(canvas);
                canvas.drawLine(6f * AppSettings.density, height, this.getWidth() - shift, height, linePaint);
                // Places the bitmap so that at offset 0 its right edge meets the view's right
                // edge.
                ds=-maxWidth + this.getWidth();
                Bitmap bitmap = host.getBitmap();
                float x = offset + ds;
                // While animating, the Scroller's current x shifts the bitmap. Otherwise
                // pendingDelta does, and it is 0 when no drag is active.
                canvas.drawBitmap(bitmap, (scroller.isFinished() ? pendingDelta : scroller.getCurrX()) + x, 0, null);
            } else {
                float pos = -host.view.position * scale;
                float pos2 = pos + barWidth;
                // Example: view width 300, shift 12, barWidth 40 and pos 200 give max 124 and
                // offset 76, so the thumb spans 124 to 164, centred at 144.
                max = (int) ((this.getWidth() - shift - barWidth) / 2f);
                if (pos2 > maxWidth - max) {
                    max = (int) (maxWidth - pos2);
                }
                offset = pos2 - (this.getWidth() - shift - max);
                if (offset < 0) {
                    offset = 0;
                } else if (-offset < -maxWidth + this.getWidth()) {
                    offset = maxWidth - this.getWidth();
                }
                float x1 = pos - offset;
                float x2 = pos2 - offset;
                // Keeps the thumb's left edge off the 6dp inset.
                if(x1<=shift){
                    x1=shift;
                }
                thumb.setBounds((int) x1, (int) (3f * AppSettings.density), (int) x2, (int) (this.getHeight() - 3f * AppSettings.density));
                this.thumb.draw(canvas);
                canvas.drawLine(6f * AppSettings.density, height, this.getWidth() - shift, height, linePaint);
                Bitmap bitmap = host.getBitmap();
                float x = -offset;
                canvas.drawBitmap(bitmap, (scroller.isFinished() ? pendingDelta : scroller.getCurrX()) + x, 0, null);
            }
        }
    }

}

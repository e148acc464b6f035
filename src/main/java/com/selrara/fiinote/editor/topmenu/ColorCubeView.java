/*
 * Draws one menu cell in one of three modes: a 16dp rounded color swatch, a 16dp drawable, or
 * centered bold text. The mode is chosen by which of text and drawable is set, and the shared
 * button frame and pressed tint from MyImageView.drawButton are painted on top. setValue clears
 * both text and drawable so the swatch mode wins, while setDrawable and setText each clear the
 * other. The text Paint, its font metrics and the swatch RectF are static, so every instance
 * shares them, and the size and alignment that setText applies reach all cells.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public class ColorCubeView extends View {
    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint.FontMetrics fontMetrics;
    /**
     * Passed unchanged to MyImageView.drawButton, where it selects the frame or corner triangle
     * drawn over the cell.
     */
    private int state;
    private int value;
    private int color;
    private String text;
    private Drawable drawable;

    static RectF rect = new RectF();

    public ColorCubeView(Context context) {
        super(context);
        setDrawingCacheEnabled(false);
    }

    public ColorCubeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDrawingCacheEnabled(false);
    }

    public ColorCubeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDrawingCacheEnabled(false);
    }

    public final int getValue() {
        return value;
    }

    /**
     * Returning false reports generic motion events such as hover or mouse scroll as unhandled,
     * leaving them to the normal dispatch.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }

    /**
     * No invalidate here, so a new state appears on the next redraw triggered by another setter or
     * by selection or press changes.
     */
    public final void setState(int s) {
        state = s;
    }

    public final void setValue(int value, int color) {
        drawable=null;
        text=null;
        this.value = value;
        this.color = color;
        invalidate();
    }
    public final void setDrawable(Drawable value) {
        drawable=value;
        text=null;
        invalidate();
    }
    public final void setText(String text_) {
        drawable = null;text=text_;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(13*AppSettings.density);
        // The metrics are read after the 13dp bold size is set, so onDraw centers with the same
        // paint it draws with. The text branch of onDraw relies on setText having filled
        // fontMetrics.
        fontMetrics = new Paint.FontMetrics();
        paint.getFontMetrics(fontMetrics);
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(text==null&&drawable==null) {
            int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            // Centering example: at density 2 with width 100 and no padding, left = (100 - 32) / 2
            // = 34, so the 32px swatch spans 34 to 66.
            float left = ((availableWidth - 16 * AppSettings.density) / 2) + getPaddingLeft();
            float top = ((availableHeight - 16 * AppSettings.density) / 2) + getPaddingTop();
            rect.set(left, top, left + 16 * AppSettings.density, top + 16 * AppSettings.density);
            ThemeColors.fillPaint.setColor(color);
            canvas.drawRoundRect(rect, 2 * AppSettings.density, 2 * AppSettings.density, ThemeColors.fillPaint);
        }else if(drawable!=null){
            int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            int sw = (int) (16 * AppSettings.density);
            int sh = (int) (16 * AppSettings.density);
            // Adding 0.5 before the int cast rounds the centered offset to the nearest pixel, e.g.
            // (101 - 32) / 2 = 34.5 becomes 35.
            int left = (int) ((availableWidth - sw) / 2F + getPaddingLeft()+0.5F);
            int top = (int) ((availableHeight - sh) / 2F + getPaddingTop()+0.5F);
            drawable.setBounds(left, top, left+sw, top+sh);
            drawable.draw(canvas);
        }else{
            int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float x = availableWidth/2F+getPaddingLeft();
            float y = availableHeight/2F+getPaddingTop();
            paint.setColor(ThemeColors.textColor);
            // Ascent is negative, so (-descent - ascent) / 2 moves the baseline down until the
            // glyphs' middle sits on y. For ascent -12 and descent 3 the shift is 4.5px.
            canvas.drawText(text, x, y+(-fontMetrics.descent - fontMetrics.ascent)/2F, paint);
        }
        // The frame and pressed tint are drawn last so they lie over whichever content mode was
        // painted.
        MyImageView.drawButton(canvas,this,getWidth(),getHeight(),state,false,-1,-1);
    }
    @Override
    public void setSelected(boolean selected) {
        // Repainting on selection or press change lets drawButton update the frame and tint.
        super.setSelected(selected);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }
}

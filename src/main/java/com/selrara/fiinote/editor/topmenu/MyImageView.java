/*
 * An ImageView that paints a state-driven decoration over its image, exposing the same painting as
 * the static drawButton that ColorCubeView also calls. drawButton combines the view's selected
 * flag with an int state to choose gray or red 26dp rounded frames, a small triangle in the
 * lower-right corner, or a circled-number badge. While the view is pressed, it then covers
 * everything with the pressed color. The static Path and RectF are shared by all callers and
 * rewritten on each call, as are the ThemeColors paints. Views built in code start in state 0,
 * which draws no decoration while unselected, and XML-inflated views start in state 7.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public class MyImageView extends ImageView {
    private int state;
    private int number;
    private int numberColor;
    private boolean highlighted;
    public MyImageView(Context context) {
        super(context);
        state = 0;
    }
    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = 7;
    }
    /**
     * A real badge uses 13dp bold text in numberColor. When number is -1 or numberColor is 0, the
     * character is drawn in 10dp default-weight gray instead. Number 0 maps to U+2460 itself.
     */
    public static void drawNumber(Canvas canvas,int number,int numberColor,float centerX,float centerY){
        boolean showNumber = number != -1 && numberColor != 0;
        if (numberColor == 0) numberColor = 0xff808080;
        // circled digit characters start at U+2460
        String numberString = String.valueOf((char) (number + 9312));
        ThemeColors.textPaint.setTextSize(showNumber ? 13 * AppSettings.density : 10 * AppSettings.density);
        ThemeColors.textPaint.setColor(numberColor);
        ThemeColors.textPaint.setTypeface(showNumber ? Typeface.DEFAULT_BOLD : null);
        Paint.FontMetrics fm = ThemeColors.textPaint.getFontMetrics();
        // Same baseline centering as ColorCubeView: half of (-descent - ascent) moves the glyph
        // middle onto centerY.
        canvas.drawText(numberString, centerX, centerY+(-fm.descent - fm.ascent)/2F, ThemeColors.textPaint);
    }
    public static void drawButton(Canvas canvas,View v,int width,int height,int state,boolean highlighted,int number,int numberColor) {
        float cX = width / 2F;
        float cY = height / 2F;
        // size is the half-width of every frame, so at density 2 the frame is a 52px square
        // centered in the view.
        float size = 13 * AppSettings.density;
        boolean select = v.isSelected();

        // Selected states: 3 draws a red frame, or a gray filled and outlined frame when
        // highlighted. State 1 draws a gray frame, 6 and 8 a gray corner triangle (8 adds the
        // badge), and 2 and 7 a red frame, with 2 also drawing a red triangle. Unselected: 3 draws
        // a frame with framePaint and 4 a gray triangle. Any other combination adds nothing but
        // the pressed tint.
        if (select) {
            if (state == 3) {
                if (highlighted) {
                    rect.set(cX - size, cY - size, cX + size, cY + size);
                    ThemeColors.fillPaint.setColor(0x80808080);
                    canvas.drawRoundRect(rect, 2 * AppSettings.density, 2 * AppSettings.density, ThemeColors.fillPaint);
                    ThemeColors.strokePaint.setColor(0xff808080);
                    canvas.drawRoundRect(rect, 2 * AppSettings.density, 2 * AppSettings.density, ThemeColors.strokePaint);
                } else {
                    rect.set(cX - size, cY - size, cX + size, cY + size);
                    ThemeColors.strokePaint.setColor(0xffff0000);
                    canvas.drawRoundRect(rect, 2 * AppSettings.density, 2 * AppSettings.density, ThemeColors.strokePaint);
                }
            } else if (state == 1) {
                rect.set(cX - size, cY - size, cX + size, cY + size);
                ThemeColors.strokePaint.setColor(0xff808080);
                canvas.drawRoundRect(rect, 2 * AppSettings.density, 2 * AppSettings.density, ThemeColors.strokePaint);
            } else if (state == 6 || state == 8) {
                if (state==8) {
                    drawNumber(canvas,number,numberColor,cX,cY);
                }
                ThemeColors.fillPaint.setColor(0xff808080);
                path.rewind();
                float arrowHeight = 4 * AppSettings.density;
                float arrowWidth = 7 * AppSettings.density;
                // The triangle points down: its 7dp base lies 4dp above the frame's bottom-right
                // corner, and its apex touches the bottom edge 3.5dp left of the right edge.
                path.moveTo(cX + size - 0f, cY + size - 0f - arrowHeight);// right top
                path.lineTo(cX + size - 0f - arrowWidth / 2F, cY + size - 0f);// bottom
                path.lineTo(cX + size - 0f - arrowWidth, cY + size - 0f - arrowHeight);
                path.lineTo(cX + size - 0f, cY + size - 0f - arrowHeight);
                canvas.drawPath(path, ThemeColors.fillPaint);
            } else if (state == 2 || state == 7) {
                rect.set(cX - size, cY - size, cX + size, cY + size);
                ThemeColors.strokePaint.setColor(0xffff0000);
                canvas.drawRoundRect(rect, 2 * AppSettings.density, 2 * AppSettings.density, ThemeColors.strokePaint);
                if (state == 2) {
                    ThemeColors.fillPaint.setColor(0xffff0000);
                    path.rewind();
                    float arrowHeight = 4 * AppSettings.density;
                    float arrowWidth = 7 * AppSettings.density;
                    path.moveTo(cX + size - 0f, cY + size - 0f - arrowHeight);// right top
                    path.lineTo(cX + size - 0f - arrowWidth / 2F, cY + size - 0f);// bottom
                    path.lineTo(cX + size - 0f - arrowWidth, cY + size - 0f - arrowHeight);
                    path.lineTo(cX + size - 0f, cY + size - 0f - arrowHeight);
                    canvas.drawPath(path, ThemeColors.fillPaint);
                }
            }
        } else {
            if (state == 3) {
                rect.set(cX - size, cY - size, cX + size, cY + size);
                ThemeColors.framePaint.setColor(0xff808080);
                canvas.drawRoundRect(rect, 2 * AppSettings.density, 2 * AppSettings.density, ThemeColors.framePaint);
            } else if (state == 4) {
                ThemeColors.fillPaint.setColor(0xff808080);
                path.rewind();
                float arrowHeight = 4 * AppSettings.density;
                float arrowWidth = 7 * AppSettings.density;
                path.moveTo(cX + size - 0f, cY + size - 0f - arrowHeight);// right top
                path.lineTo(cX + size - 0f - arrowWidth / 2F, cY + size - 0f);// bottom
                path.lineTo(cX + size - 0f - arrowWidth, cY + size - 0f - arrowHeight);
                path.lineTo(cX + size - 0f, cY + size - 0f - arrowHeight);
                canvas.drawPath(path, ThemeColors.fillPaint);
            }
        }
        // The tint covers the full view bounds and comes last, so it lies over the image, frame
        // and badge.
        if (v.isPressed()) {
            ThemeColors.fillPaint.setColor(v.getContext().getResources().getColor(R.color.button_pressed));
            canvas.drawRect(0, 0, width, height, ThemeColors.fillPaint);
        }
    }
    static Path path = new Path();
    static RectF rect = new RectF();

    public final void setState(int s) {
        state = s;
        // The int overload of ImageView.setAlpha sets the image alpha. State 8 therefore fades
        // only the bitmap to 76 of 255, while the decorations drawn afterwards keep their own
        // paint colors.
        setAlpha(state==8?76:255);
    }
    /**
     * No invalidate here, so the badge shows on the next redraw; the badge is only drawn in
     * selected state 8.
     */
    public final void setBadge(int num,int numColor) {
        number = num;
        numberColor = numColor;
    }
    public final void setHighlighted(boolean high) {
        highlighted = high;
        invalidate();
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Decorations are drawn after super.onDraw so they lie over the image.
        drawButton(canvas,this,getWidth(),getHeight(),state,highlighted,number,numberColor);
    }
    @Override
    public void setSelected(boolean selected) {
        // Repainting on selection or press change lets drawButton switch the frame, triangle and
        // tint.
        super.setSelected(selected);
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        invalidate();
    }
}

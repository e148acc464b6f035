/*
 * View that draws the text from DialogHelper.buildReadmeText in a filled box and scrolls it by
 * itself, one page at a time. It pauses at each page and jumps back to the top after the last one.
 * Each onDraw either moves scrollY toward scrollLimit or, at the limit, advances a small pause
 * state kept in pauseUntil. Frames are driven by postInvalidateDelayed. Clicks go to
 * HintClickListener.
 */
package com.selrara.fiinote.editor.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public final class HintView extends View {

    /**
     * Milliseconds that each page stays still.
     */
    private long pauseDuration = 1500;
    /**
     * 0 means a pause has not started yet, -1 means the end was reached and the view must rewind,
     * and any other value is the time the pause ends.
     */
    private long pauseUntil;
    private float scrollY, scrollLimit;
    private int textHeight;
    private StaticLayout layout;
    private TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float pageHeight;
    private float lineHeight;
    private RectF rect = new RectF();

    public HintView(Context context) {
        super(context);

        paint.setTextSize(15f * AppSettings.density);
        // Matches the layout's 1.2 spacing multiplier, so pages can be cut to whole lines.
        lineHeight = paint.getFontMetricsInt(null) * 1.2f;
        this.setClickable(true);
        this.setOnClickListener(new HintClickListener(this, context));
    }

    /**
     * Resets all scroll state, so the text restarts from the top with a fresh pause.
     */
    public final void show(){
        this.setVisibility(View.VISIBLE);
        scrollLimit = 0;
        pauseUntil = 0;
        scrollY = 0;
        this.invalidate();
    }

    /** After a save the shown text starts again from its first page. */
    public final void refresh() {
        if (this.getVisibility() == View.VISIBLE) {
            scrollY = 0;
            pauseUntil = 0;
            this.invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if(this.getVisibility() != View.INVISIBLE) {
            int width = this.getWidth();
            if (width == 0) {
                return;
            }
            float padding = AppSettings.density * 8;
            // Built on the first draw with a nonzero width and kept afterwards. pageHeight rounds
            // down to whole lines: an inner height of 100 with lineHeight 21 gives 4 lines, or 84.
            if (this.layout == null) {
                this.layout = new StaticLayout(DialogHelper.buildReadmeText(this.getContext()), paint, (int) (width - 2 * padding),
                        Layout.Alignment.ALIGN_NORMAL, 1.2f, 0f, false);
                textHeight = layout.getHeight();
                pageHeight = (int)((this.getHeight() - 2 * padding)/lineHeight)*lineHeight;
            }
            paint.setColor(ThemeColors.textColor);
            // A pressed view gets a highlight fill. Otherwise the fill is light when the theme
            // text is black and dark when it is not.
            ThemeColors.fillPaint.setColor(this.isPressed() ? 0xff33b5e5 : (ThemeColors.textColor == 0xff000000 ? 0xfff0f0f0 : 0xff333333));
            rect.set(AppSettings.density, AppSettings.density, width - AppSettings.density, this.getHeight() - AppSettings.density);
            canvas.drawRect(rect, ThemeColors.fillPaint);

            // Example with textHeight 200, lineHeight 20 and pageHeight 80: the limits go 80, then
            // 160. The next limit would be 240, which passes 180, so the limit becomes 0 and
            // pauseUntil becomes -1. On the next frame the view jumps back to 0 and pauses again.
            if (scrollY >= this.scrollLimit) {
                long t = System.currentTimeMillis();
                if(pauseUntil == -1){
                    scrollY = 0;
                    pauseUntil = t + pauseDuration;
                    this.postInvalidateDelayed(pauseDuration);
                }
                else if(pauseUntil == 0) {
                    pauseUntil = t + pauseDuration;
                    this.postInvalidateDelayed(pauseDuration);
                }
                else if (pauseUntil <= t) {
                    scrollLimit = scrollY + pageHeight;
                    if (scrollLimit > textHeight - lineHeight) {
                        scrollLimit = 0;
                        pauseUntil = -1;
                    }
                    else {
                        pauseUntil = 0;
                    }
                    this.postInvalidateDelayed(30);
                }
            }
            else {
                // Scrolls 4 dp every 30 ms, clamped so it stops exactly at the limit.
                scrollY = scrollY + 4 * AppSettings.density;
                if (scrollY > scrollLimit) {
                    scrollY = scrollLimit;
                }
                this.postInvalidateDelayed(30);
            }
            // Clipping to the padded box and shifting by scrollY shows only the current window of
            // the text.
            canvas.clipRect(padding, padding, width - padding, this.getHeight() - padding);
            canvas.translate(padding, padding - scrollY);
            layout.draw(canvas);
        }
    }

    @Override
    public final void setPressed(boolean value)
    {
        // Redraws so that the fill color follows the press state.
        super.setPressed(value);
        this.invalidate();
    }
}

/*
 * Bitmap holder with an optional 100-pixel footer band under the content. createScaled shrinks the
 * content by powers of two until it fits a pixel budget and can be allocated. drawWatermark paints
 * the footer with a language-dependent prefix and the app name. getHeight excludes the footer, and
 * scale tells callers how much the content was reduced.
 */
package com.selrara.fiinote.editor.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

/**
 * 可带水印页脚的图片
 */
public final class WatermarkBitmap {

    private boolean withFooter;
    private Bitmap bitmap;
    public int scale;

    private WatermarkBitmap(Bitmap bitmap, int scale, boolean withFooter)
    {
        this.withFooter = withFooter;
        this.bitmap = bitmap;
        this.scale = scale;
    }

    private WatermarkBitmap(Bitmap bitmap, boolean withFooter)
    {
        this(bitmap, 1, withFooter);
    }

    /**
     * 按内存上限缩小图片，新建bitmap
     * @param width
     * @param height
     * @param maxSize
     * @param withFooter
     * @return
     */
    public static WatermarkBitmap createScaled(int width, int height, int maxSize, boolean withFooter)
    {
        int footer = withFooter?100:0;
        int scale = 1;
        while(true)
        {
            // The condition equals (w/s)(h/s) + (w/s)·footer > maxSize. For 2000×3000 with footer
            // 100 and maxSize 2,000,000, scale 1 fails, and scale 2 gives 6.4M ≤ 8M, so the bitmap
            // is 1000×1600. A maxSize of 0 or less skips the check.
            if(maxSize > 0 && width * height + width*footer*scale > maxSize*scale*scale){
                // 当前size超出了可分配内存上限，2倍压缩
                scale = scale << 1;
                continue;
            }
            // Any Throwable, such as OutOfMemoryError, doubles scale and retries. The loop has no
            // other exit than success.
            try {
                Bitmap bitmap = Bitmap.createBitmap(width / scale, height / scale + footer, Bitmap.Config.ARGB_8888);
                return new WatermarkBitmap(bitmap, scale, withFooter);
            }
            catch (Throwable e)
            {
                // 不可用，扩大倍率重试
                scale = scale << 1;
            }
        }
    }

    /**
     * Never scales, so scale stays 1.
     */
    public static WatermarkBitmap create(int width, int height, boolean withFooter)
    {
        return new WatermarkBitmap(Bitmap.createBitmap(width, height + (withFooter?100:0), Bitmap.Config.ARGB_8888), withFooter);
    }

    public final Bitmap getBitmap()
    {
        return this.bitmap;
    }

    public final void drawWatermark(Context context)
    {
        if(this.withFooter)
        {
            Canvas canvas = new Canvas(this.bitmap);
            Rect r = new Rect(0,bitmap.getHeight()-100,bitmap.getWidth(),bitmap.getHeight());
            ThemeColors.fillPaint.setColor(0xffeeeeee);
            canvas.drawRect(r, ThemeColors.fillPaint);

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(25);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(0xff808080);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            String ss;
            // zh with CN uses the simplified prefix, other zh uses the traditional one, en uses
            // "From ", and every other language uses "@".
            if("zh".equals(AppSettings.languageCode)){
                ss = "CN".equals(AppSettings.countryCode) ? "来自" : "來自";
            }
            else if("en".equals(AppSettings.languageCode)){
                ss = "From ";
            }
            else{
                ss = "@";
            }
            ss += context.getString(R.string.app_name);

            // The baseline is offset by half of -(descent + ascent), so the text is centered
            // vertically in the footer.
            canvas.drawText(ss, r.centerX(), r.centerY() + (-fm.descent - fm.ascent)/2, textPaint);
        }
    }

    /**
     * 有效宽度
     * @return
     */
    public final int getWidth(){
        return bitmap.getWidth();
    }

    /**
     * 有效高度
     * @return
     */
    public final int getHeight(){
        // The footer is excluded, so callers place content only in the upper part.
        return bitmap.getHeight()- (withFooter?100:0);
    }

    public final boolean hasFooter()
    {
        return this.withFooter;
    }
}

/*
 * Draws a three-row pop-up menu in a bottom corner of the view and turns a finished tap on a row
 * or on the logo cell into a key for FiiNote.handleKey. indexAt, invalidatePressed and onDraw each
 * rebuild the same menu rectangle from the view size, the screen density and the leftHand setting,
 * so any layout change must be made in all three. dispatchTouchEvent keeps the touched item in
 * pressedIndex, and onDraw reads it to shade that item. The menu hides itself on release, and hide
 * lets other code do the same.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * Pop-up list of three 160dp by 50dp rows in the bottom corner of the view, on the left or right
 * side per leftHand. The right end of the top row is a square logo item. A finished tap on an
 * item switches the keyboard and hides the menu.
 */
public class HandMenu extends View
{
    /**
     * The constructor casts the context to EditorHost, so the view must be inflated by one; the
     * release handler also casts it to FiiNote.
     */
    private EditorHost app;

    private Drawable backgroundDrawable;
    /**
     * Both text paints are built together on the first draw; nfm and bfm hold their font metrics,
     * which are used to centre the labels vertically.
     */
    private TextPaint normalPaint = null;
    private TextPaint boldPaint = null;
    private Paint.FontMetrics nfm = new Paint.FontMetrics();
    private Paint.FontMetrics bfm = new Paint.FontMetrics();
    /**
     * -2 means no press is tracked, -1 a press or finished tap outside any item, 0 to 2 a row
     * counted from the top, and 3 the logo cell.
     */
    private int pressedIndex = -2;
    private Drawable logoDrawable;

    public HandMenu(Context context, AttributeSet attributes)
    {
        super(context,attributes);

        app = (EditorHost)context;
        setClickable(true);
        setDrawingCacheEnabled(false);
    }

    private RectF pressedRect = new RectF();
    /**
     * Maps a touch to -1 outside the menu, otherwise to its row. Example at density 2 in a 1080 by
     * 1920 view, right-handed: itemWidth 320, itemHeight 100, left 760, top 1620, right 1080; a
     * touch at (1000, 1650) is row 0 and, being past 980, becomes 3.
     */
    private int indexAt(MotionEvent event)
    {
        // PHONE_HEIGHT holds the view width and PHONE_WIDTH its height; sizes are cast to int so
        // all three methods round them the same way.
        float PHONE_HEIGHT = getWidth();
        float PHONE_WIDTH = getHeight();
        float itemWidth = (int)(160 * AppSettings.density);
        float itemHeight = (int)(50 * AppSettings.density);
        int left = AppSettings.load(null).leftHand ? 0 : (int)(PHONE_HEIGHT-itemWidth);
        int top = (int)(PHONE_WIDTH-itemHeight*3);
        int right = (int)(left + itemWidth);


        // Only the top and the inner side are tested, because the other sides of the menu lie on
        // the view's own edges.
        if(event.getY()<top)
            return -1;

        if(AppSettings.load(null).leftHand)
        {
            if(event.getX() > right)
                return -1;
        }
        else
        {
            if(event.getX() < left)
                return -1;
        }

        int index = (int)((event.getY()-top)/itemHeight);
        // the right end of the top row is a separate item (the logo)
        if(index==0)
        {
            if(event.getX()>(right-itemHeight))
                index = 3;
        }

        return index;
    }

    /**
     * Repaints only the pressed item's cell, using the same rectangles that onDraw shades; row 0
     * stops short of the logo cell.
     */
    private void invalidatePressed()
    {
        if(pressedIndex==-1)
            return;

        float PHONE_HEIGHT = getWidth();
        float PHONE_WIDTH = getHeight();
        float itemWidth = (int)(160 * AppSettings.density);
        float itemHeight = (int)(50 * AppSettings.density);
        int left = AppSettings.load(null).leftHand ? 0 : (int)(PHONE_HEIGHT-itemWidth);
        int top = (int)(PHONE_WIDTH-itemHeight*3);
        int right = (int)(left + itemWidth);
        if(pressedIndex==0)
            invalidate(left,(int)(top  + pressedIndex*itemHeight), (int)(right-itemHeight ), top  + (int)(itemHeight*(pressedIndex+1)));
        else if(pressedIndex==3)
            invalidate((int)(right-itemHeight), top, right, top + (int)itemHeight);
        else
            invalidate(left,(int)(top  + pressedIndex*itemHeight), right, top  + (int)(itemHeight*(pressedIndex+1)));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Returning false leaves the touch unconsumed while the menu is hidden.
        if(getVisibility()!=View.VISIBLE)
            return false;

        if(event.getAction()==MotionEvent.ACTION_DOWN)
        {
            // A press outside the menu records -1, which ACTION_UP turns into a plain hide.
            pressedIndex = indexAt(event);
            invalidatePressed();
        }
        else if(event.getAction()==MotionEvent.ACTION_MOVE)
        {
            // Sliding off the pressed item drops the press, so the release leaves the menu open. A
            // press that began outside (-1) is not changed by moves.
            if(pressedIndex>=0&&pressedIndex!=indexAt(event))
            {
                invalidatePressed();
                pressedIndex = -2;
            }
        }
        else if(event.getAction()==MotionEvent.ACTION_CANCEL)
        {
            invalidatePressed();
            pressedIndex = -2;
        }
        else if(event.getAction()==MotionEvent.ACTION_UP)
        {
            // With no tracked press, the release is consumed and the menu stays visible.
            if(pressedIndex==-2)
                return true;
            setVisibility(View.INVISIBLE);
            // A release outside the menu only hides it. Row 0 maps to 3, row 1 to 2, and row 2 to
            // 1.
            if(pressedIndex!=-1)
            {
                // rows are listed bottom-up, the logo item keeps its index
                ((FiiNote)app).handleKey(pressedIndex==3?3:3-pressedIndex, true);
                pressedIndex = -1;
            }
        }


        // Every event that reaches a visible menu is consumed, including those outside its rows.
        return true;
    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        float PHONE_HEIGHT = getWidth();
        float PHONE_WIDTH = getHeight();
        float itemWidth = (int)(160 * AppSettings.density);
        float itemHeight = (int)(50 * AppSettings.density);
        int left = AppSettings.load(null).leftHand ? 0 : (int)(PHONE_HEIGHT-itemWidth);
        int top = (int)(PHONE_WIDTH-itemHeight*3);
        int right = (int)(left + itemWidth);
        int bottom = (int)(top + itemHeight*3);

        if(backgroundDrawable==null)
            backgroundDrawable = getContext().getResources().getDrawable(R.drawable.list_menu_bk);
        backgroundDrawable.setBounds(left,top,right,bottom);
        backgroundDrawable.draw(canvas);

        if(pressedIndex>=0)
        {
            ThemeColors.fillPaint.setColor(0xffe3e3e3);
            if(pressedIndex==0)
                pressedRect.set(left,(int)(top  + pressedIndex*itemHeight), (int)(right-itemHeight ), top  + (int)(itemHeight*(pressedIndex+1)));
            else if(pressedIndex==3)
                pressedRect.set((int)(right-itemHeight), top, right, top + (int)itemHeight);
            else
                pressedRect.set(left,top + pressedIndex*itemHeight, right, top  + (itemHeight*(pressedIndex+1)));
            canvas.drawRect(pressedRect, ThemeColors.fillPaint);
        }

        ThemeColors.linePaint.setColor(0xfff0f0f0);
        // Two separators at the borders between rows, inset 3dp from each side.
        for(int i=1;i<3;i++)
            canvas.drawLine(left+3*AppSettings.density, (top  + i*itemHeight), right-3*AppSettings.density, (top  + i*itemHeight), ThemeColors.linePaint);

        if(normalPaint == null)
        {
            normalPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            normalPaint.setColor(0xff000000);
            normalPaint.setTextSize(14*AppSettings.density);
            normalPaint.getFontMetrics(nfm);

            boldPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            boldPaint.setColor(0xff000000);
            boldPaint.setTextSize(14*AppSettings.density);
            boldPaint.setFakeBoldText(true);
            boldPaint.getFontMetrics(bfm);
        }

        float padding = (int)(10 * AppSettings.density);
        // kbMode picks the bold label: 7 while a calc session is active, which bolds none,
        // otherwise handwriteMode, with 5 resolved to 2 or 1 by handwriteFirst. The row that sends
        // key k is bold when kbMode is k: bottom sends 1, middle 2, top 3.
        int kbMode = AppSettings.calcSessionActive ? 7:AppSettings.load(null).handwriteMode;
        if(kbMode==5)
            kbMode = AppSettings.load(null).handwriteFirst ? 2:1;

        // When the host is ready, the keyboard and handwriting labels get a "+" suffix.
        boolean handwriting = app.isReady();

        TextPaint p = kbMode==1 ?boldPaint:normalPaint;
        Paint.FontMetrics pf = kbMode==1 ?bfm:nfm;
        // The baseline is the row centre minus the mean of ascent and descent; with ascent -26 and
        // descent 7 it sits 9.5px below the centre.
        canvas.drawText(((Context)this.app).getString(R.string.keyboard)+(handwriting? "+" : ""),left+padding, bottom-itemHeight+ itemHeight/2- (pf.ascent + pf.descent) / 2,p);
        p = kbMode==2 ?boldPaint:normalPaint;
        pf = kbMode==2 ?bfm:nfm;
        canvas.drawText(((Context)this.app).getString(R.string.handwrite)+(handwriting? "+" : ""),left+padding, bottom-itemHeight*2+ itemHeight/2- (pf.ascent + pf.descent) / 2,p);
        p = kbMode==3 ?boldPaint:normalPaint;
        pf = kbMode==3 ?bfm:nfm;
        canvas.drawText(((Context)this.app).getString(R.string.paint),left+padding, bottom-itemHeight*3+ itemHeight/2- (pf.ascent + pf.descent) / 2,p);


        // cx holds the vertical centre of the top row and cy the horizontal centre of the logo
        // cell; the logo is drawn as a 16dp square around that point.
        int cx = (int)(top+itemHeight/2);
        int cy = (int)(right-itemHeight/2);
        int r = (int)(8*AppSettings.density);
        if(logoDrawable==null)
            logoDrawable = ((Context)this.app).getResources().getDrawable(R.drawable.logocalc);
        logoDrawable.setBounds(cy-r,cx-r,cy+r,cx+r);
        logoDrawable.draw(canvas);
    }

    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        return PointerIcon.getSystemIcon(this.getContext(), PointerIcon.TYPE_ARROW);
    }

    public final boolean isShowing()
    {
        return getVisibility()==View.VISIBLE;
    }

    /** Hides the menu as a tap outside it does; with animate it fades out. */
    public final void hide(boolean animate)
    {
        if(animate)
        {
            AlphaAnimation fade = new AlphaAnimation(1f,0f);
            fade.setDuration(200);
            startAnimation(fade);
        }
        setVisibility(View.INVISIBLE);
    }

}

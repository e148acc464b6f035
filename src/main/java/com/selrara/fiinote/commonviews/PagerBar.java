/*
 * A horizontal picker for one entry of an item array, drawn as a dotted track with a square thumb
 * whose x follows the selected index. setItems and showRange set the selection and the thumb
 * position. Touches map x back to an index, show the PagerBarListener's label in a popup, and on
 * release report the item through onSelected. scheduleHide and onDraw share fadeTicks: it is -2
 * before any hide was scheduled and -1 while the bar is held steady, a positive count is decreased
 * per frame, and the bar hides when the count reaches 0.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public class PagerBar extends View
{
    /**
     * Never null; empty until setItems gets a non-empty array, and while empty the bar stays
     * invisible.
     */
    private Object[] items;
    /**
     * Supplies the label text and receives onSelected; may be null.
     */
    private PagerBarListener labelProvider;
    private Paint trackPaint;
    private int selectedIndex;
    private Paint thumbFillPaint;
    private Paint thumbStrokePaint;
    private int touchX;

    private Handler hideHandler;
    /**
     * onDraw turns a positive count into alpha by dividing it by 900.
     */
    int fadeTicks;
    /**
     * X of the thumb center in pixels.
     */
    private int thumbX;
    private PopupHint popup;

    public PagerBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        trackPaint = new TextPaint();
        items = new Object[0];
        thumbFillPaint = new Paint();
        thumbStrokePaint = new Paint();
        // -2 makes the first onDraw with items schedule a hide.
        fadeTicks = -2;
        hideHandler = new HideHandler(this);

        this.trackPaint.setStyle(Paint.Style.FILL);
        thumbFillPaint.setStyle(Paint.Style.FILL);
        thumbFillPaint.setColor(0x80808080);
        thumbStrokePaint.setStyle(Paint.Style.STROKE);
        thumbStrokePaint.setStrokeWidth(AppSettings.density);
        thumbStrokePaint.setColor(ThemeColors.strokeColor);
        popup = new PopupHint(context);
        // The popup style follows whether the theme background is black.
        popup.setDark(ThemeColors.backgroundColor == Color.BLACK);
    }

    /**
     * Returns null when there are no items.
     */
    public final Object getSelectedItem() {
        return items.length > selectedIndex && selectedIndex >= 0 ? items[selectedIndex] : null;
    }

    /**
     * Hides the bar when items are empty or first plus count reaches the item count; otherwise it
     * shows the bar and schedules the hide. A selection outside first to first plus count minus 1
     * moves to first, or to 0 when first is out of range, and the thumb and label follow.
     */
    public final void showRange(int first, int count) {
        if (this.items.length == 0 || first + count >= this.items.length) {
            this.setVisibility(View.INVISIBLE);
        } else {
            this.scheduleHide();
            this.setVisibility(View.VISIBLE);
            if (this.selectedIndex < first || this.selectedIndex >= first + count) {
                this.selectedIndex = this.items.length <= first || first < 0 ? 0 : first;
                // The track spans the width minus 60 density units and is split into one slot per
                // item, offset by 30. Example: width 1000, density 2 and 4 items put index 0 at
                // 880 × 0.5 / 4 + 60 = 170.
                this.thumbX = (int) ((this.getWidth() - 60.0F * AppSettings.density) * (this.selectedIndex + 0.5F)
                        / this.items.length + 30.0F * AppSettings.density);
                this.updateLabel();
                this.invalidate();
            }

        }
    }

    /**
     * An empty array hides the bar and keeps the old items and listener. Otherwise an out-of-range
     * index selects 0, and the listener is told the selected item at once.
     */
    public final void setItems(int index, Object[] newItems, PagerBarListener provider) {
        if (newItems.length == 0) {
            this.setVisibility(View.INVISIBLE);
        } else {
            this.labelProvider = provider;
            this.items = newItems;
            this.selectedIndex = newItems.length <= index || index < 0 ? 0 : index;
            this.thumbX = (int) ((this.getWidth() - 60.0F * AppSettings.density) * (this.selectedIndex + 0.5F)
                    / newItems.length + 30.0F * AppSettings.density);
            this.updateLabel();
            this.invalidate();
            if (provider != null) {
                provider.onSelected(newItems[this.selectedIndex]);
            }
        }
    }

    /**
     * Selects the first element equal to selected, or index 0 when selected is null or not found.
     */
    public final void setItems(Object selected, Object[] newItems, PagerBarListener provider) {
        int index = 0;
        if (selected != null) {
            int found;
            for (found = 0; found < newItems.length && !selected.equals(newItems[found]); found++) {
            }
            if (found != newItems.length) {
                index = found;
            }
        }

        this.setItems(index, newItems, provider);
    }

    /**
     * Returns 0 for an out-of-range index, and also when there are no items.
     */
    public final int getSelectedIndex() {
        return this.items.length > this.selectedIndex && this.selectedIndex >= 0 ? this.selectedIndex : 0;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Each frame takes 50 off the count and asks for another frame in 60 ms, so a count of 900
        // fades over 18 frames.
        if (this.fadeTicks > 0) {
            this.fadeTicks -= 50;
            if (this.fadeTicks < 0) {
                this.fadeTicks = 0;
            } else {
                this.postInvalidateDelayed(60L);
            }
        }

        // A finished fade or an empty item list hides the bar and pins the count to 0.
        if (this.fadeTicks == 0 || this.items.length == 0) {
            this.fadeTicks = 0;
            this.setVisibility(View.INVISIBLE);
        } else {
            if (this.fadeTicks == -2) {
                this.scheduleHide();
            }

            float alpha;
            // -1 and -2 draw fully opaque; a count of 450 draws at half alpha.
            if (this.fadeTicks > 0) {
                alpha = (float)this.fadeTicks / 900.0F;
            } else {
                alpha = 1.0F;
            }

            float dotX = 30.0F * AppSettings.density;
            float right = (float)this.getWidth() - dotX;
            float centerY = (float)(this.getHeight() / 2);
            // Grey with alpha 34 scaled by the fade; at full alpha this gives 0x22808080.
            this.trackPaint.setColor(0x808080 | (int)(34.0F * alpha) << 24);
            // At density 2 this is 15, so the band is 30 pixels tall around the center line.
            int halfTrack = (int)(AppSettings.density * 14.0F / 2.0F + 1.0F);
            canvas.drawRect(0.0F, centerY - halfTrack, (float)this.getWidth(), centerY + halfTrack, this.trackPaint);
            this.trackPaint.setColor(0x808080 | (int)(255.0F * alpha) << 24);

            // Example: width 1000 at density 2 places dots at 60, 92 and so on up to 924, 28 in
            // all.
            for (; dotX <= right; dotX += 16.0F * AppSettings.density) {
                canvas.drawCircle(dotX, centerY, AppSettings.density * 2.0F, this.trackPaint);
            }

            // The thumb is a square 14 density units wide around thumbX, filled and then outlined,
            // both scaled by the fade.
            this.thumbFillPaint.setAlpha((int)(128.0F * alpha));
            this.thumbStrokePaint.setAlpha((int)(alpha * 255.0F));
            float thumbLeft = (float)this.thumbX - AppSettings.density * 7.0F;
            float thumbTop = (float)(this.getHeight() / 2) - AppSettings.density * 7.0F;
            canvas.drawRect(thumbLeft, thumbTop, thumbLeft + AppSettings.density * 14.0F,
                    thumbTop + AppSettings.density * 14.0F, this.thumbFillPaint);
            canvas.drawRect(thumbLeft, thumbTop, thumbLeft + AppSettings.density * 14.0F,
                    thumbTop + AppSettings.density * 14.0F, this.thumbStrokePaint);
        }
    }

    /**
     * Always returns true, so the bar consumes every touch even with no items. A press stops any
     * fade and opens the popup, moves follow the finger, and release or cancel closes the popup,
     * reports the item and schedules the hide.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt)
    {
        if (this.items.length != 0) {
            int x = (int)evt.getX();
            switch (evt.getAction()) {
                case 0: {
                    // Drops a pending hide and holds the bar opaque while it is touched.
                    this.hideHandler.removeMessages(1);
                    this.fadeTicks = -1;
                    this.touchX = x;
                    int popupWidth = this.popup.window.getWidth();
                    // Centers the popup on the finger, clamped so it stays within the bar's width,
                    // offset 10 density units downward.
                    int popupX = this.touchX - (popupWidth >> 1);
                    if (popupX < 0) {
                        popupX = 0;
                    } else if (popupX > this.getWidth() - popupWidth) {
                        popupX = this.getWidth() - popupWidth;
                    }

                    this.popup.window.showAsDropDown(this, popupX, (int) (AppSettings.density * 10.0F));
                    this.thumbX = this.touchX;
                    // Inverts the thumb formula, then clamps to the valid range.
                    // Example with the numbers above: x = 170 gives (170 - 60) × 4 / 880 = 0.5,
                    // which truncates to 0, so index 0.
                    this.selectedIndex = (int)((this.touchX - AppSettings.density * 30.0F) * this.items.length
                            / (this.getWidth() - AppSettings.density * 60.0F));
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                    }

                    if (this.selectedIndex >= this.items.length) {
                        this.selectedIndex = this.items.length - 1;
                    }

                    this.updateLabel();
                    this.invalidate();
                    break;
                }

                case 3:
                case 1:
                    if (this.popup != null) {
                        this.popup.window.dismiss();
                    }

                    // Same mapping as on press; with the numbers above, x 940 gives 880 × 4 / 880
                    // = 4, which clamps to 3.
                    this.thumbX = x;
                    this.selectedIndex = (int)(this.items.length * (x - AppSettings.density * 30.0F)
                            / (this.getWidth() - AppSettings.density * 60.0F));
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                    }

                    if (this.selectedIndex >= this.items.length) {
                        this.selectedIndex = this.items.length - 1;
                    }

                    // Only release or cancel reports the item; moves just update the label.
                    if (this.labelProvider != null) {
                        this.labelProvider.onSelected(this.items[this.selectedIndex]);
                    }

                    this.updateLabel();
                    this.invalidate();
                    this.scheduleHide();
                    break;

                case 2: {
                    if (this.popup != null) {
                        int popupWidth = this.popup.window.getWidth();
                        int popupX = x - (popupWidth >> 1);
                        if (popupX < 0) {
                            popupX = 0;
                        } else if (popupX > this.getWidth() - popupWidth) {
                            popupX = this.getWidth() - popupWidth;
                        }

                        // A height of -1 keeps the popup's current height while it follows the
                        // finger.
                        this.popup.window.update(this, popupX, (int) (AppSettings.density * 10.0F), popupWidth, -1);
                    }
                    this.touchX = x;
                    this.invalidate();
                    this.thumbX = this.touchX;
                    this.selectedIndex = (int)((this.touchX - AppSettings.density * 30.0F) * this.items.length
                            / (this.getWidth() - AppSettings.density * 60.0F));
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                    }

                    if (this.selectedIndex >= this.items.length) {
                        this.selectedIndex = this.items.length - 1;
                    }

                    this.updateLabel();
                    break;
                }

                default:
                    break;
            }
        }

        return true;
    }

    /**
     * With no items the bar stays invisible whatever is asked; becoming visible (0) schedules a
     * hide.
     */
    @Override
    public void setVisibility(int visibility) {
        if (this.items.length == 0) {
            super.setVisibility(View.INVISIBLE);
        } else {
            if (visibility == 0) {
                this.scheduleHide();
            }

            super.setVisibility(visibility);
        }

    }

    /**
     * Replaces any pending message 1 with one due in 900 ms and marks the bar as held steady.
     */
    private void scheduleHide() {
        this.hideHandler.removeMessages(1);
        this.fadeTicks = -1;
        this.hideHandler.sendMessageDelayed(this.hideHandler.obtainMessage(1), 900L);
    }

    private void updateLabel() {
        if (this.items.length != 0 && this.labelProvider != null) {
            String text = this.labelProvider.getLabel(this.items[this.selectedIndex]);
            PopupHint labelPopup = this.popup;
            String[] lines = text.split("\n");
            int textWidth = (int)((lines.length < 2
                    ? (int)this.popup.label.getPaint().measureText(text)
                    : Math.max((int)this.popup.label.getPaint().measureText(lines[0]),
                            (int)this.popup.label.getPaint().measureText(lines[1])))
                    + AppSettings.density * 10.0F);
            labelPopup.label.setText(text);
            int popupWidth = textWidth < AppSettings.density * 76.0F
                    ? (int)(AppSettings.density * 76.0F) : textWidth;

            labelPopup.window.setWidth(popupWidth);
        }

    }
}

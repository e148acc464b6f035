/*
 * Draws a small day-dash-month stamp, right-aligned in the view, with the day in the settings'
 * holiday or date colour and the other parts in a per-view colour. The text paint, glyph bounds
 * and the date given to setDate are static, so every instance shares them, and setTypeface
 * refreshes the shared metrics through updateMetrics. At draw time a date held in
 * AppSettings.selectedDate or pickedDate takes precedence over the setDate value, and its strings
 * are cached per instance by millisecond value. DateFormats decides whether the day or the month
 * comes first.
 */
package com.selrara.fiinote.commonviews;

import com.selrara.fiinote.storage.DateFormats;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.DateUtil;

import java.util.Calendar;

public class CustomDateView extends View {
    private int textColor=0xFF000000;
    private String dayString="12",monthString="12";
    /**
     * Cache key for dayString, monthString and isHolidayDate, which are rebuilt only when the
     * resolved millisecond value changes.
     */
    private long lastMillis;
    private boolean isHolidayDate;
    /**
     * Filled only by updateMetrics. Until then it, digitBounds and dashBounds stay at zero.
     */
    private static float textHeight;
    public static boolean holiday;
    private static final TextPaint textPaint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private static Rect digitBounds=new Rect(),dashBounds=new Rect();
    /**
     * Static, so setDate on any instance changes what all instances draw when no selected or
     * picked date exists.
     */
    private static String dayText="12",monthText="12";
    public int day,month,year;
    public CustomDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The paint is shared, so each new instance resets the text size to 16dp for all of them.
        textPaint.setTextSize(16f*AppSettings.density);
    }

    public static void updateMetrics(){
        Paint.FontMetrics metrics=new Paint.FontMetrics();
        // Bounds of "22" give the width of a two-digit field, which is used both for the total
        // width and as the step to the dash.
        textPaint.getTextBounds("22",0,2,digitBounds);
        textPaint.getTextBounds("-",0,1,dashBounds);
        textPaint.getFontMetrics(metrics);
        // ascent is negative, so this is the ascent's magnitude less the descent.
        textHeight=-metrics.descent-metrics.ascent;
    }

    private void drawText(Canvas canvas,float x, float y,String text){
        textPaint.setColor(textColor);
        canvas.drawText(text,x, y, textPaint);
    }

    final private static void drawTextColored(Canvas canvas,float x, float y,String text,boolean holiday){
        textPaint.setColor(holiday?AppSettings.load(null).holidayColor:AppSettings.load(null).dateColor);
        canvas.drawText(text,x, y, textPaint);
    }

    public final void setColor(int color){
        this.textColor=color;
        this.invalidate();
    }

    public final void setDate(int year,int month,int day){
        this.year=year;
        this.month=month;
        this.day=day;
        // Pads single-digit days, so 7 becomes "07".
        dayText=(day<10?"0":"")+day;
        // month is zero-based, so the test is against 9: month 8 shows "09" and month 9 shows
        // "10".
        monthText=(month<9?"0":"")+(month+1);
        holiday= DateUtil.isHoliday(year,month,day);
        this.invalidate();
    }

    public final void setTypeface(Typeface typeface){
        textPaint.setTypeface(typeface);
        updateMetrics();
        this.invalidate();
    }

    public final boolean isHoliday(int day){
        return DateUtil.isHoliday(this.year,this.month,day);
    }

    public final void setDay(int day){
        this.setDate(this.year,this.month,day);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String dateText,monText;
        boolean isHoliday=false;
        // Neither shared date is set, so the stamp falls back to the static values from setDate.
        if(AppSettings.selectedDate== null && AppSettings.pickedDate== null) {
            isHoliday=holiday;
            dateText=dayText;
            monText=monthText;
        } else {
            long millis;
            if (AppSettings.selectedDate != null) {
                millis = AppSettings.selectedDate.getTimeInMillis();
            } else {
                // pd holds the year, a 1-based month and the day, which is why 1 is subtracted
                // from the month.
                int[] pd = AppSettings.pickedDate;
                Calendar calendar = Calendar.getInstance();
                // When the picked year and month match the current ones, the current instant is
                // used and pd[2] is ignored.
                if (calendar.get(Calendar.YEAR) == pd[0] && calendar.get(Calendar.MONTH) == pd[1] - 1) {
                    millis = calendar.getTimeInMillis();
                } else {
                    calendar.set(pd[0], pd[1] - 1, pd[2]);
                    millis = calendar.getTimeInMillis();
                }
            }
            if (lastMillis != millis) {
                lastMillis = millis;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastMillis);
                int year=calendar.get(Calendar.YEAR);
                int month=calendar.get(Calendar.MONTH);
                int day=calendar.get(Calendar.DAY_OF_MONTH);
                dayString = (day < 10 ? "0" : "") + day;
                monthString = (month < 9 ? "0" : "") + (month + 1);
                isHolidayDate=DateUtil.isHoliday(year,month,day);
            }
            dateText=dayString;
            monText=monthString;
            isHoliday=isHolidayDate;
        }
        if(monText!=null) {
            // Two digit fields plus the dash plus 3dp, capped at 53dp. For example, digits 20,
            // dash 6 and density 2 give 52.
            int width = (int) (digitBounds.right * 2 + dashBounds.right + AppSettings.density*3);
             if (width>53* AppSettings.density){
                 width=(int)(53*AppSettings.density);
             }
            // Baseline. At density 1 with a 60px height and a textHeight of 12, y = 18 + (60 - 29
            // + 12)/2 = 39.5.
            float y = 18 *AppSettings.density+(this.getHeight() - 29 *AppSettings.density +textHeight)/2;
            float x=this.getWidth() - width - this.getPaddingRight();
            // Order 1 draws the day first. Any other value puts the month first, and the day is
            // still the coloured part.
            if(DateFormats.current().dateOrder==1){
                drawTextColored(canvas, x, y, dateText, isHoliday);
                drawText(canvas,x+digitBounds.right, y, "-");
                drawText(canvas,x+digitBounds.right + dashBounds.right, y, monText);
            }
            else{
                drawText(canvas,x, y, monText);
                drawText(canvas,x+digitBounds.right, y, "-");
                drawTextColored(canvas,x+digitBounds.right + dashBounds.right, y, dateText, isHoliday);
            }
        }
    }

}

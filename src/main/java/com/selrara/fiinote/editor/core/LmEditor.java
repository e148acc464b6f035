/*
 * Text field that draws the same contrast fill and background-coloured outline as LmBgView under
 * its text, and uses the shared Editable.Factory when EditableFactory provides one.
 */
package com.selrara.fiinote.editor.core;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.selrara.fiinote.android.EditableFactory;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public class LmEditor extends EditText
{

    public LmEditor(Context context, AttributeSet attributes) {
        super(context, attributes);

        Editable.Factory f = EditableFactory.getInstance();
        // With no shared factory, the platform's default factory stays in use.
        if (f != null) {
            setEditableFactory(f);
        }
    }

    @Override
    public void onDraw (Canvas canvas)
    {
        canvas.save();
        // The canvas arrives shifted by the scroll offset. Undoing that keeps the frame fixed to
        // the view bounds while the text scrolls, and restore brings the shift back before super
        // draws the text on top.
        canvas.translate(getScrollX(), getScrollY());
        ThemeColors.fillPaint.setColor(ThemeColors.backgroundColor==0xFF000000 ?0xFFFFFFFF:0xFF000000);
        canvas.drawRect(AppSettings.density*0.5f, AppSettings.density*0.5f, getWidth()-AppSettings.density*0.5f, getHeight()-AppSettings.density*0.5f, ThemeColors.fillPaint);
        ThemeColors.strokePaint.setColor( ThemeColors.backgroundColor);
        canvas.drawRect(AppSettings.density*0.5f, AppSettings.density*0.5f, getWidth()-AppSettings.density*0.5f, getHeight()-AppSettings.density*0.5f, ThemeColors.strokePaint);
        canvas.restore();

        super.onDraw(canvas);
    }
}

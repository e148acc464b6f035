/*
 * A TouchContainer whose arrangeImage step positions each image through the inherited arranger's
 * align call.
 */
package com.selrara.fiinote.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AlignContainer extends TouchContainer {
    public AlignContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void arrangeImage(ImageView image) {
        arranger.align(image);
    }
}

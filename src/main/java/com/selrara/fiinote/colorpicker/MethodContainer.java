/*
 * A TouchContainer that passes each image to the inherited arranger's arrange method, where
 * AlignContainer uses align instead.
 */
package com.selrara.fiinote.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MethodContainer extends TouchContainer {
	
	public MethodContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	@Override
    protected final void arrangeImage(ImageView image) {
        arranger.arrange(image);
    }
	
}

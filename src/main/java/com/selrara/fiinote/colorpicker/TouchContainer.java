package com.selrara.fiinote.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Row of image choices: each image child is placed by the subclass through the arranger, and a
 * tap selects the child it lands on.
 */
public abstract class TouchContainer extends LinearLayout {
	protected final ImageArranger arranger = new ImageArranger();

	public TouchContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected abstract void arrangeImage(ImageView image);

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (child instanceof ImageView)
			arrangeImage((ImageView) child);
		child.setOnClickListener(new ChildClickListener(this));
	}

	final void select(View child) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setSelected(getChildAt(i) == child);
	}

	static final class ChildClickListener implements View.OnClickListener {
		final TouchContainer owner;

		ChildClickListener(TouchContainer owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(View v) {
			owner.select(v);
		}
	}

	/**
	 * align centres an image whole in its cell; arrange lets it fill the cell's width.
	 */
	protected static final class ImageArranger {
		public final void align(ImageView image) {
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setAdjustViewBounds(false);
		}

		public final void arrange(ImageView image) {
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setAdjustViewBounds(true);
		}
	}
}

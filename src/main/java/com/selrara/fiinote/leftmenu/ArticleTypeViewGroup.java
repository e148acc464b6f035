/*
 * A wrapping row layout for tag chips. bind turns each tag string into a clickable TextView.
 * onMeasure walks the children left to right to find how many rows they fill, and onLayout repeats
 * the same walk to place them. Both passes use the same wrap rule and the same 4 dp gap; if either
 * changed alone, the placed rows would no longer match the measured height.
 */
package com.selrara.fiinote.leftmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrara.fiinote.storage.AppSettings;

/**
 * The tags of the search panel, laid out in rows that wrap. Entries are "$TAG:<label>$<key>";
 * a tap puts the label in the search field.
 */
public class ArticleTypeViewGroup extends ViewGroup {
	public ArticleTypeViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void bind(SearchPanel panel, String[] tags) {
		removeAllViews();
		int pad = (int) (6 * AppSettings.density);
		for (String tag : tags) {
			// For "$TAG:work$7" the body is "work$7" and the label is "work". A tag without the
			// prefix, or without a '$', is used whole.
			String body = tag.startsWith("$TAG:") ? tag.substring(5) : tag;
			int sep = body.indexOf('$');
			String label = sep >= 0 ? body.substring(0, sep) : body;
			TextView tv = new TextView(getContext());
			tv.setText("#" + label);
			tv.setPadding(pad, pad, pad, pad);
			tv.setBackgroundColor(0x1A33B3E2);
			tv.setOnClickListener(new TagClickListener(panel, label));
			addView(tv);
		}
		// With no tags the group takes no space at all.
		setVisibility(tags.length == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int gap = (int) (4 * AppSettings.density);
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			c.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// A new row starts only when the current one already holds a chip, so a chip wider
			// than the group still gets a row to itself. With width 100 and chips of 60 and 50, x
			// reaches 64 after the first chip, and 64 + 50 > 100 wraps the second chip.
			if (x > 0 && x + c.getMeasuredWidth() > width) {
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			x += c.getMeasuredWidth() + gap;
			rowHeight = Math.max(rowHeight, c.getMeasuredHeight());
		}
		// The height is the top of the last row plus its tallest child, and resolveSize lets the
		// parent's spec cap or fix it.
		setMeasuredDimension(width, resolveSize(y + rowHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int gap = (int) (4 * AppSettings.density);
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (x > 0 && x + c.getMeasuredWidth() > width) {
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
			x += c.getMeasuredWidth() + gap;
			rowHeight = Math.max(rowHeight, c.getMeasuredHeight());
		}
	}
}

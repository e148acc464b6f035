/*
 * Builds the rows of a DropdownMenu's list from an array of labels. Rows whose position equals one
 * of index1 to index6 become clickable action rows with an icon. A row's text and its icon report
 * different codes through ItemClickListener and ItemIconClickListener. setIcons turns row 0 into
 * three icon buttons that report further codes, and all listeners reach the host's listener and
 * dismiss through the package fields host, items and the index fields.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.widgets.ViewUtils;

public final class PopupMenuAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Drawable selector;
	private boolean showExtras;
	private boolean hasIcons;
	private int icon1;
	private int icon2;
	private int icon3;

	/**
	 * Positions of the action rows, where -1 matches no row. Through the constructors shown,
	 * index3 to index6 are always -1.
	 */
	int index1;
	private int image1;
	int index2;
	private int image2;
	int index3;
	private int image3;
	int index4;
	private int image4;
	int index5;
	private int image5;
	int index6;
	private int image6;
	public CharSequence[] items;

	/**
	 * The host also supplies the list's selector drawable, which is cloned for every clickable
	 * background.
	 */
	DropdownMenu host;

	public PopupMenuAdapter(Context c, CharSequence[] items, int index1,
			int image1, int index2, int image2, DropdownMenu host,
			boolean showExtras) {
		super();
		this.items = items;
		this.index1 = index1;
		this.image1 = image1;
		this.index2 = index2;
		this.image2 = image2;
		this.index3 = -1;
		this.image3 = 0;
		this.index4 = -1;
		this.image4 = 0;
		this.index5 = -1;
		this.image5 = 0;
		this.index6 = -1;
		this.image6 = 0;
		// Reads host.listView, so the host's list view must exist before the adapter is built.
		this.selector = host.listView.getSelector();
		this.host = host;
		this.showExtras = showExtras;
		this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Two-argument form that leaves the second action row unset.
	 */
	public PopupMenuAdapter(Context c, CharSequence[] items, int index1,
			int image1, DropdownMenu host, boolean showExtras) {
		this(c, items, index1, image1, -1, 0, host, showExtras);
	}

	private CharSequence itemAt(int index) {
		// A position at or past the end gives null instead of throwing.
		return index >= items.length ? null : items[index];
	}

	/**
	 * Switches to the icon layout and turns off showExtras, so row 0 shows only the three icon
	 * buttons. It returns this for chaining.
	 */
	public final PopupMenuAdapter setIcons(int icon1, int icon2, int icon3) {
		hasIcons = true;
		this.icon1 = icon1;
		this.icon2 = icon2;
		this.icon3 = icon3;
		showExtras = false;
		return this;
	}

	@Override
	public final int getCount() {
		return items.length;
	}

	@Override
	public final Object getItem(int position) {
		return itemAt(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A new view's layout is chosen by hasIcons; a recycled view is reused as it is.
		if (view == null) {
			view = ViewInflater.inflate(inflater, hasIcons ? R.layout.popup_menu_list_item4
					: R.layout.popup_menu_list_item3);

		}

		CharSequence label = itemAt(position);

		View t = view.findViewById(R.id.list_item_tv_wrap);
		ImageView icon = (ImageView) view.findViewById(R.id.list_item_iv);

		if (hasIcons) {
			View iconbar = view.findViewById(R.id.list_item_iv_wrap);
			// In icon mode row 0's label is hidden and the icon buttons take its place.
			if (position == 0) {
				// The first row shows the three extra icon buttons
				t.setVisibility(View.INVISIBLE);
				iconbar.setVisibility(View.VISIBLE);
				ImageView bi1 = (ImageView) view
						.findViewById(R.id.list_item_iv1);
				ImageView bi2 = (ImageView) view
						.findViewById(R.id.list_item_iv2);
				ImageView bi3 = (ImageView) view
						.findViewById(R.id.list_item_iv3);

				// Each view gets its own drawable from the selector's constant state, so no single
				// Drawable instance is the background of several views.
				bi1.setBackgroundDrawable(selector.getConstantState()
						.newDrawable());
				bi1.setOnClickListener(new ExtraAction1ClickListener(this));

				bi2.setBackgroundDrawable(selector.getConstantState()
						.newDrawable());
				bi2.setOnClickListener(new ExtraAction2ClickListener(this));

				bi3.setBackgroundDrawable(selector.getConstantState()
						.newDrawable());
				bi3.setOnClickListener(new ExtraAction3ClickListener(this));

				bi1.setImageResource(icon1);
				ViewUtils.styleIcon(bi1);
				bi2.setImageResource(icon2);
				ViewUtils.styleIcon(bi2);
				bi3.setImageResource(icon3);
				ViewUtils.styleIcon(bi3);

				// Row 0 returns early, so it never gets the action-row setup below.
				return view;
			} else {
				t.setVisibility(View.VISIBLE);
				iconbar.setVisibility(View.INVISIBLE);
				// In icon mode the other rows use the icon layout's second text wrapper and icon
				// ids.
				t = view.findViewById(R.id.list_item_tv_wrap2);
				icon = (ImageView) view.findViewById(R.id.list_item_iv4);
			}
		}

		TextView text = (TextView) view.findViewById(R.id.list_item_tv);
		text.setText(label);

		// For example, with 4 items, index1 = 1 and showExtras false, only row 1 is clickable:
		// tapping its text reports 1, and tapping its icon reports 4.
		if (position == index1 || position == index2 || position == index3
				|| position == index4 || position == index5
				|| position == index6 || (position == 0 && showExtras)) {
			t.setClickable(true);
			t.setFocusable(true);
			t.setBackgroundDrawable(selector.getConstantState().newDrawable());
			t.setOnClickListener(new ItemClickListener(this, position));
			icon.setVisibility(position == index1 || position == index2
					|| position == index3 || position == index4
					|| position == index5 || position == index6 || showExtras ? View.VISIBLE
					: View.INVISIBLE);
			icon.setFocusable(true);
			// Row 0, when it is clickable only because of showExtras, uses the default menu_blue
			// image.
			icon.setImageResource(position == index1 ? image1 : position == index2 ? image2
					: position == index3 ? image3
					: position == index4 ? image4
							: position == index5 ? image5
									: position == index6 ? image6
											: R.drawable.menu_blue);
			icon.setBackgroundResource(R.drawable.menu_background);
			ViewUtils.styleIcon(icon);
			icon.setOnClickListener(new ItemIconClickListener(this, position));

		} else {
			// All other rows are plain labels with no click handling and no visible icon.
			t.setClickable(false);
			t.setFocusable(false);
			t.setBackgroundDrawable(null);
			icon.setVisibility(View.INVISIBLE);
		}

		return view;
	}

}

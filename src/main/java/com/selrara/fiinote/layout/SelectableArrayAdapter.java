/*
 * An ArrayAdapter that runs each row and drop-down view through ViewInflater.applyLayout after the
 * standard creation, using the resource id the view was built from. Rows can also hide an image
 * view outside a chosen range of positions.
 */
package com.selrara.fiinote.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selrara.fiinote.R;

public class SelectableArrayAdapter<T> extends ArrayAdapter<T> {

	private int itemResource;
	private int dropDownResource;
	/**
	 * A value of -1 means no position is set, so every row shows its image.
	 */
	private int imagePosition = -1;
	private int imageBoundary = -1;

	public SelectableArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
		dropDownResource = resource;
		itemResource = resource;
	}

	public SelectableArrayAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
		dropDownResource = resource;
		itemResource = resource;
	}

	public final void setImagePosition(int position) {
		// Setting a position also fixes the lower bound at 2. For example, setImagePosition(5)
		// shows the image on rows 2 to 5 only and hides it on rows 0, 1 and 6 onward.
		imageBoundary = 2;
		imagePosition = position;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		// dropDownResource follows setDropDownViewResource, so the layout applied here matches the
		// one the superclass inflated.
		ViewInflater.applyLayout(view, dropDownResource);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ViewInflater.applyLayout(view, itemResource);
		// Rows whose layout has no list_item_imgview are left unchanged.
		View v = view.findViewById(R.id.list_item_imgview);
		if (v != null) {
			// the image is only shown for positions between imageBoundary and imagePosition, or everywhere when no position is set
			v.setVisibility(imagePosition < 0 || position <= imagePosition && position >= imageBoundary ? View.VISIBLE : View.GONE);
		}
		return view;
	}

	@Override
	public void setDropDownViewResource(int resource) {
		super.setDropDownViewResource(resource);
		// This is stored after the superclass call, so later drop-down views use the new resource.
		this.dropDownResource = resource;
	}
}

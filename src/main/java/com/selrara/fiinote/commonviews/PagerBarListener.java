package com.selrara.fiinote.commonviews;

/**
 * Gives the PagerBar the label of an item and hears which item the thumb settled on.
 */
public interface PagerBarListener {
	public String getLabel(Object item);

	public void onSelected(Object item);
}

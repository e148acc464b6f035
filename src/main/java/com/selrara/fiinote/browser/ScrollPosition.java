/*
 * Plain holder that pairs a list row index with a fractional ratio.
 */
package com.selrara.fiinote.browser;

final class ScrollPosition
{
	public int index;
	public float ratio;
}

/*
 * Text span that resets the paint to the default typeface on each pass. When built bold, it also
 * turns on fake bold and sets an 18-unit text size scaled by screen density. Drawing reuses the
 * measuring code, so layout and rendering get the same changes.
 */
package com.selrara.fiinote.browser;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.selrara.fiinote.storage.AppSettings;

final class BoldSizeSpan extends MetricAffectingSpan
{
	private boolean bold;
	
	public BoldSizeSpan(boolean bold)
	{
		this.bold= bold;
	}
	
	@Override
	public void updateDrawState(TextPaint ds)
	{
		updateMeasureState(ds);
	}
	
	@Override
	public void updateMeasureState(TextPaint p)
	{
		p.setTypeface(null);
		if(bold) 
		{
			p.setFakeBoldText(true);
			p.setTextSize(18 * AppSettings.density);
		}
	}
}

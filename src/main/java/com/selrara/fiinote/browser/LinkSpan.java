/*
 * Clickable text span whose action code decides what a tap does. 0 opens an internal page, -1
 * shows the calculation text, -2 shows the chart, and any other value sets page type action + 9
 * (action 1 gives type 10). Negative actions draw in translucent grey and 0 in green; other values
 * use a stronger grey. The grey shade depends on whether the paint was black.
 */
package com.selrara.fiinote.browser;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.selrara.fiinote.storage.ActivityCleaner;

final class LinkSpan extends ClickableSpan
{
	private int action;
	private String path;
	
	final BrowserActivity activity;

	public LinkSpan(BrowserActivity activity, String path, int action)
	{
		this.activity= activity;
		this.path= path;
		this.action= action;
	}
	
	@Override
	public void onClick(View widget)
	{
		if(action == 0) 
		{
			// 内部链接
			activity.switchKeyWithDelay("##notes/" + path, -1);
			// A filter-only copy of the launch intent, with its data replaced, is pushed to
			// ActivityCleaner after ActivityCleaner is cleared.
			Intent intent= activity.getIntent();
			if(intent != null) 
			{
				ActivityCleaner.clean();
				intent= intent.cloneFilter();
				intent.setData(Uri.parse("fiinote_find://n9"));
				ActivityCleaner.push(intent, 2, 2);
			}
		}
		else if(action == -1)
		{
			activity.calcText.setVisibility(View.VISIBLE);
			activity.calcChart.setVisibility(View.INVISIBLE);
		}
		else if(action == -2) 
		{
			activity.calcText.setVisibility(View.INVISIBLE);
			activity.calcChart.setVisibility(View.VISIBLE);
		}
		else
			activity.setPageType(action + 9);
	}
	
	@Override
	public void updateDrawState(TextPaint ds)
	{
		if(action < 0)
			ds.setColor(ds.getColor() == Color.BLACK ? 0x80333333 : 0x80CCCCCC);
		else
			ds.setColor(action == 0 ? 0xFF619A13 : (ds.getColor() == Color.BLACK ? 0xA0333333 : 0xA0CCCCCC));
	}
}

/*
 * Wires the background section of a widget configuration screen. It hides the bgtype and tile
 * groups, shows fill, and gives each preset swatch a BackgroundClickListener with its own fixed
 * path string. The gallery, file and no-image buttons get their own listeners, all sharing this
 * panel and the WidgetConfigure.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.view.ViewGroup;

import com.selrara.fiinote.R;
import com.selrara.fiinote.widget.WidgetConfigure;

public final class WidgetBackgroundPanel
{
	final WidgetConfigure configure;
	private final View view;

	public WidgetBackgroundPanel( WidgetConfigure wc , View v )
	{
		configure = wc;
		view = v;
		((ViewGroup)wc.findViewById(R.id.bgtype)).setVisibility(View.GONE);
		((ViewGroup)wc.findViewById(R.id.tile)).setVisibility(View.GONE);
		((ViewGroup)wc.findViewById(R.id.fill)).setVisibility(View.VISIBLE);
		// Each swatch's path string is copied into configure.backgroundPath when that swatch is
		// clicked.
		wc.findViewById(R.id.bg_pic).setOnClickListener(new BackgroundClickListener( this , "/1"));
		wc.findViewById(R.id.bg_paper).setOnClickListener(new BackgroundClickListener( this , "/2"));
		wc.findViewById(R.id.bg_blue).setOnClickListener(new BackgroundClickListener( this , "/7"));
		wc.findViewById(R.id.bg_green).setOnClickListener(new BackgroundClickListener( this , "/a"));
		wc.findViewById(R.id.bg_wyellow).setOnClickListener(new BackgroundClickListener( this , "/8"));
		// These two swatches are also made visible explicitly.
		wc.findViewById(R.id.bg_wyellow).setVisibility(View.VISIBLE);
		wc.findViewById(R.id.bg_wblue).setOnClickListener(new BackgroundClickListener( this , "/9"));
		wc.findViewById(R.id.bg_wblue).setVisibility(View.VISIBLE);
		wc.findViewById(R.id.gallery).setOnClickListener(new GalleryClickListener( this ,wc));
		// The camera button is hidden and gets no listener here.
		wc.findViewById(R.id.camera).setVisibility(View.GONE);
		
		wc.findViewById(R.id.file).setOnClickListener(new FileClickListener( this ,wc));	
		// The panel's view is handed on so choosing no image refreshes that preview.
		wc.findViewById(R.id.no_image).setOnClickListener(new NoImageClickListener( this , wc, v));	
	}
}

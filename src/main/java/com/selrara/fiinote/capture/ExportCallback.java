/*
 * Runs a single-note export off the UI thread and routes its outcome. doInBackground asks the
 * owning ShareExporter to export with width and height 0, so sizes come from the screen.
 * onPostExecute then either opens the saved file or starts the share flow on a new ShareExporter.
 */
package com.selrara.fiinote.capture;

import android.app.Activity;

import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.storage.BookHandle;

/**
 * A null result from exportPages falls back to the multi-note share flow with the same paths;
 * otherwise the result viewer opens. A mode of 0 is shown as 3.
 */
final class ExportCallback implements BackgroundTask {
	final ShareExporter owner;
	final boolean currentPageOnly;
	final boolean asImage;
	final boolean asHtml;
	final Activity activity;
	final BookHandle source;
	final String[] paths;
	final boolean fullSize;
	final int mode;
	ExportCallback(ShareExporter shareExporter, boolean compactMode, boolean headerPage, boolean pageMode,
			Activity ctx, BookHandle source, String[] paths,boolean fullSize,int mode) {
		this.owner=shareExporter;
		this.asHtml=compactMode;
		this.asImage=headerPage;
		this.currentPageOnly=pageMode;
		this.activity=ctx;
		this.source=source;
		this.paths=paths;
		this.fullSize=fullSize;
		this.mode=mode;
	}
	@Override
	public Object doInBackground() {
		
		// Passing 0 when currentPageOnly is set makes exportPages hand pageMode=true to
		// exportNote, which then keeps pixel sizes instead of dividing them by density.
		return owner.exportPages(asHtml, asImage,true, 0, currentPageOnly?0:1, null,false,true,false,0,0);
	}
	@Override
	public void onPostExecute(Object obj) {
		ExportResult r=(ExportResult)obj;
		if(r==null){
			// A null result means no file was saved, so owner.resultWidth and resultHeight still
			// hold the 0 set by exportPages, and the share flow derives each size itself.
			new ShareExporter().exportFilesWithLayout(activity, source, paths, asImage, asHtml, currentPageOnly, fullSize,mode,owner.resultWidth,owner.resultHeight);
		}
		else{
			new ResultViewer(activity,r.path,owner,mode>0?mode:3,owner.hasImage?3:2,owner.resultWidth,owner.resultHeight).show();
		}
	}
	
}

/*
 * Background task behind multi-note sharing: it resolves each path to a note entry, optionally
 * sorts them, and hands each visible note to ShareExporter.exportNote, which fills the exporter's
 * subject, content, attachment and file lists. On the UI thread it turns those lists into a send
 * or open intent. The progress dialog ticks once per path, whether the path is found or not, and
 * only when more than one path was given.
 */
package com.selrara.fiinote.capture;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.util.Arrays;

final class ShareCallback implements BackgroundTask {
	ShareCallback(ShareExporter owner, String[] paths2, BookHandle source2,
			ProgressDialog dialog, boolean sort, Activity ctx, boolean compactMode, boolean headerPage, boolean fullSize,
			int width, int height, int minWidth, int actionType) {
		this.owner=owner;
		this.paths=paths2;
		this.source=source2;
		this.progress=dialog;
		this.sortByName=sort;
		this.activity=ctx;
		this.asHtml=compactMode;
		this.asImage=headerPage;
		this.fullSize=fullSize;
		
		this.imageWidth=width;
		this.imageHeight=height;
		// The constructor's minWidth argument is kept as maxHeight and later passed on as
		// exportNote's minWidth.
		this.maxHeight=minWidth;
		this.shareTarget=actionType;
	}
	final BookHandle source;
	final ProgressDialog progress;
	final boolean sortByName;
	final boolean asHtml;
	final boolean asImage;
	final boolean fullSize;
	final int imageWidth;
	final int imageHeight;
	final int maxHeight;
	/**
	 * Share target code: 5 opens a single attachment, 4, 6, 7 and 8 address fixed app packages,
	 * and any other value goes through a chooser.
	 */
	final int shareTarget;
	final Activity activity;
	final String[] paths;
	final ShareExporter owner;
	@Override
	public Object doInBackground() {
		NoteEntry[] pages=new NoteEntry[paths.length];
		int count=0;
		for (String path : paths) {
			NoteEntry item;
			if(source==null){
				item=NoteStorage.findPage(path, null,false);
			}
			else{
				item=source.find(path);
			}
			// A missing entry still counts towards the progress total, so the bar reaches
			// paths.length.
			if(item==null){
				if(paths.length>1){
					progress.incrementProgressBy(1);
				}
			}
			else{
				pages[count++]=item;
			}
		}
		if(sortByName){
			// Only the filled range 0..count is sorted; the slots after it stay null.
			Arrays.sort(pages, 0, count, NoteEntry.COMPARATOR);
		}
		for (int i=0;i<count;i++) {
			
			if(paths.length>1){
				progress.incrementProgressBy(1);
			}
			NoteEntry item=pages[i];
			NoteItem n = NoteItem.load(item,-1,false,false);
			// Hidden notes are skipped without writing anything; empty text is turned into null so
			// exportNote treats the note as textless.
			if (n != null&&!n.hidden) {
				if(n.text!=null){
					SpanUtils.trimText((SpannableStringBuilder)n.text);
					if (n.text.length()==0) {
						n.text=null;
					}						
				}
				// isSingleNote is true only for a one-path run, which in the text branch puts the
				// note into subject and content instead of writing an HTML file; a false return
				// stops the whole run.
				if(!owner.exportNote(activity, n, item, paths.length==1, asHtml, asImage, fullSize, imageWidth, imageHeight, maxHeight)){
					return false;
				}
			} 
		}
		return true;
	}

	@Override
	public void onPostExecute(Object ob) {
		Boolean result=(Boolean)ob;
		if (result!=null&&result) {
			// selectedIds holds the attachment files collected from every exported note; they are
			// shared alongside the generated files.
			for (String path : owner.selectedIds) {
				owner.attachments.add(ViewUtils.getUri(activity, new File(path)));
				owner.filePaths.add(path);
			}
			if (owner.content == null && owner.attachments.isEmpty()) {
				Toast.makeText(activity, R.string.prompt_exported_nothing, Toast.LENGTH_LONG).show();
			} else {
				if(shareTarget==5){
					// With any other attachment count this target does nothing.
					if(owner.attachments.size()==1){
						Intent intent = ViewUtils.createOpenIntent(activity,activity.getString(R.string.choose_app), owner.attachments.get(0));
						if(intent!=null){
							try{
								activity.startActivity(intent);
							}
							catch(Exception oom){
								Toast.makeText(activity, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else{
					Intent intent;
					intent=new Intent(owner.attachments.size()>1?Intent.ACTION_SEND_MULTIPLE:Intent.ACTION_SEND);
					intent.putExtra("FiiNote", true);
		
					// Lets the receiving app read the attachment URIs.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
					intent.putExtra(Intent.EXTRA_SUBJECT,  owner.subject.toString());
					if(owner.attachments.size()>1){
						intent.putExtra(Intent.EXTRA_STREAM, owner.attachments);
						intent.setType("application/octet-stream");
					}
					else if(owner.attachments.isEmpty()){
						intent.setType("text/plain");
					}
					else{
						// hasImage is set once any image was saved during the run.
						if(owner.hasImage){
							intent.setType("image/jpeg");
						}
						else{
							intent.setType("application/octet-stream");
						}							
						intent.putExtra(Intent.EXTRA_STREAM,  owner.attachments.get(0));
					}
					
					if (owner.content!=null) {
						// Only the plain characters of content are sent; its spans do not survive
						// toString.
						intent.putExtra(Intent.EXTRA_TEXT, owner.content.toString());
					}
					// Target 4 addresses a fixed package with protocol-version and application-id
					// extras and is started for a result under request code 61.
					if(shareTarget==4){
						
						intent.setPackage("com.facebook.orca");
						intent.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
						intent.putExtra("com.facebook.orca.extra.APPLICATION_ID", activity.getString(R.string.facebook_app_id));
						try{
							activity.startActivityForResult(intent,61);
						}
						catch(Exception oom){
							Toast.makeText(activity, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
						}
					}
					else{
						if(shareTarget==6){
							intent.setPackage("com.sina.weibo");
						}
						else if(shareTarget==7){
							intent.setPackage("com.tencent.mobileqq");
						}
						else if(shareTarget==8){
							intent.setPackage("com.tencent.WBlog");
						}
						else{
							intent = Intent.createChooser(intent,activity.getString(R.string.choose_app));
						}
						// Starting an intent bound to an app that is not installed throws; that
						// exception is caught and reported with a toast.
						try{
							activity.startActivity(intent);
						}
						catch(Exception oom){
							Toast.makeText(activity, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
						}
					}
						
				}
			}
		} else {
			// Reached when doInBackground returned false or no Boolean result arrived.
			Toast.makeText(activity, R.string.prompt_out_of_memory, Toast.LENGTH_LONG).show();
		}
	}
	
}

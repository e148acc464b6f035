/*
 * Builds shareable files from notes in two flows that fill the same per-run lists. startExport
 * stores the screen-derived sizes and runs ExportCallback, whose background step calls
 * exportPages: it clears the lists, exports the first visible note and wraps the first file in an
 * ExportResult. exportFilesWithLayout instead runs ShareCallback, which calls exportNote for every
 * note and then sends the collected lists. exportNote either produces text or HTML, or renders the
 * note into a JPEG sized from its bounds and text layout.
 */
package com.selrara.fiinote.capture;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.EditableFactory;
import com.selrara.fiinote.android.MyStaticLayout;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.render.NoteExporter;
import com.selrara.fiinote.editor.render.WatermarkBitmap;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.widgets.TextUtil;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Shares notes as text, HTML attachments or rendered JPEG images. The per-run fields (filePaths,
 * attachments, subject, content, selectedIds) are cleared at the start of exportPages and read
 * afterwards by the callbacks.
 */
public final class ShareExporter implements ExportJob {
	/**
	 * Requested output size in pixels; after an image is saved it holds the bitmap size multiplied
	 * back by its scale.
	 */
	int resultWidth, resultHeight;
	private BookHandle source;
	private String[] paths;
	private boolean htmlMode;
	boolean hasImage;
	private boolean pageMode;
	private Activity activity;
	/**
	 * Usable page size: screen width less 18 dp (two times 14 dp minus the 5 dp margin), with the
	 * height in the screen's aspect ratio.
	 */
	private int pageWidth, pageHeight;
	private final float margin=5*AppSettings.density;
	ArrayList<String> filePaths=new ArrayList<String>();
	ArrayList<Parcelable> attachments=new ArrayList<Parcelable>();
	StringBuilder subject=new StringBuilder();
	SpannableStringBuilder content;	
	HashSet<String> selectedIds=new HashSet<String>();
	/**
	 * 0 allows the text and HTML branch in exportNote, a positive value also sets minWidth, and 4
	 * changes the last createScaled flag.
	 */
	private int outputType;
	// files under /data are copied to the temp folder so that other apps can read them
	public static String toShareablePath(String src){
		String targetPath;
		File f = new File(src);
		if (f.exists()) {
			if (src.startsWith("/data")) {
				File t = new File(StoragePaths.getTempDir(), "mail");
				t.mkdirs();
				
				ViewUtils.prepareDir(StoragePaths.getTempDir());
				File target = new File(t, f.getName());
				try {
					ViewUtils.copyFiles(f, target, true, null);
				} catch (Exception e) {
					// A failed copy, like a missing source, yields null instead of a path.
					return null;
				}
				
				targetPath= target.getAbsolutePath();				
			} else {
				targetPath= src;				
			}
		} else {
			return null;
		}
		return targetPath;
	}
	/**
	 * Appends one note's output to the per-run lists; each return in this method is true, while
	 * exceptions from rendering propagate. Attachment files are collected before either branch, so
	 * even a note without text adds them to selectedIds.
	 */
	boolean exportNote(Context ctx,NoteItem n,NoteEntry item,boolean isSingleNote,boolean compactMode,
			boolean headerPage,boolean pageMode,int w,int h,int minWidth)
	{
		File dir=new File(StoragePaths.getTempDir(),"mail/");
		dir.mkdirs();
		ViewUtils.prepareDir(StoragePaths.getTempDir());
		n.collectAttachments(selectedIds, true, n.getAttachDir(), n.isLocked());
		// The text branch is taken only for outputType 0 and text pages; every other case renders
		// a JPEG.
		if(outputType==0&&n.isTextPage()){
			if(n.text!=null){
				if(isSingleNote){
					subject.append(n.getTitle());
					content=SpanUtils.toSpannable(n.text);
					SpanUtils.trimText(content);	
					SpanUtils.cleanForExport(content);
				}
				else{
					
					File temp = ViewUtils.createUniqueFile(dir.getAbsolutePath(), ViewUtils.toFileName(item.getTitle(true)), ".html");
					// The inline preview stops once content reaches 3000 characters, but the check
					// runs before appending, so one more note's whole text can push it past that.
					// Each preview is headed by the HTML file's name, drawn white on blue.
					if(content==null || content.length()<3000){
						SpannableStringBuilder preview=SpanUtils.toSpannable(n.text);
						SpanUtils.trimText(preview);	
						SpanUtils.cleanForExport(preview);	
						if(preview.length()>0){
							if(content==null){
								content=new SpannableStringBuilder();
							}
							else{
								content.append("\n\n");
							}
							content.append(temp.getName());
							content.setSpan(new BackgroundColorSpan(0xFF33B3E2), content.length()-temp.getName().length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							content.setSpan(new ForegroundColorSpan(0xffFFFFFF), content.length()-temp.getName().length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							content.append("\n\n").append(preview);
						}
					}
					// The HTML file is written for every note with text, previewed or not; a write
					// failure skips the note without adding it to subject or the lists.
					String f = TextUtil.wrapHtml(TextUtil.toHtml(n.text), "UTF-8");
					try {
						ViewUtils.writeBytes(new FileOutputStream(temp),
								f.getBytes("UTF-8"));
						if (temp.exists()) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
								// Made readable by all users so other apps can open the file by
								// path on API 9 and later.
								temp.setReadable(true, false);
							}
							if (subject.length() != 0) {
								subject.append(";");
							}
							subject.append(n.getTitle());
							attachments.add(ViewUtils.getUri(ctx, temp));
							filePaths.add(temp.getAbsolutePath());
						} 
					} 
					catch (Exception skip) {
					}
				}
			}
		}
		else{		
			
			StaticLayout title=null;
			int titleH=0;
			WatermarkBitmap target=null;
			try{
				TextPaint tp = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
				tp.linkColor= AppSettings.load(null).linkColor;
				tp.setColor(n.isDark()?AppSettings.load(null).darkTextColor:0xff000000);
				// Every size below is multiplied by this scale: 22 dp text and 29.2 dp of extra
				// height.
				float tss=n.getScale(0);
				tp.setTextSize(tss*22*AppSettings.density);
				tp.setTypeface(n.getTypeface());
				float tsp=tss*29.2f*AppSettings.density;
				// With no requested size, the text is first laid out at page width less both
				// margins and the note's scaled left margin, to measure its height.
				if((w==0||h==0)&&n.text!=null){
					n.text.setLineHeight(EditableFactory.lineHeight);
					title = MyStaticLayout.newStaticLayout(
							n.text,
							tp,
							(int) (pageWidth - margin * 2 - n.getLeftMargin()*tss*AppSettings.density), Layout.Alignment.ALIGN_NORMAL,
							AppSettings.brushScales[n.getStyleIndex()], 0, true, n.breakWords);
					titleH=title.getHeight();
				}
				
				// Size comes from content only when jpgMode is not 2 and no size was requested;
				// otherwise the requested or page size is a minimum that content can enlarge.
				if (AppSettings.load(null).jpgMode != 2 && (w == 0 || h == 0)) {
					if (n.bounds.isAutoWidth()) {
						if(n.text==null||n.text.length()==0){
							return true;
						}
						w = pageWidth;
						// Example: pageWidth 1026 and minWidth 996 keep w at 1026; the text is
						// laid out again at w less both margins, and h is its height plus one line
						// spacing.
						if(w<minWidth){
							w=minWidth;
						}
						title = MyStaticLayout.newStaticLayout(
								n.text,
								tp,
								(int) (w - margin * 2), Layout.Alignment.ALIGN_NORMAL,
								AppSettings.brushScales[n.getStyleIndex()], 0, true, n.breakWords);
						titleH=title.getHeight();
						h=(int) (titleH+tsp);
					} else {
						if(n.text==null||n.text.length()==0){
							w=(int) ((n.bounds.right - n.bounds.left) * tss + margin * 2);
							h=(int) ((n.bounds.bottom - n.bounds.top) * tss + margin * 2);
							if(w<minWidth){
								w=minWidth;
							}
						}
						else{
						
							w = pageWidth;							
							if(w<(n.bounds.right+n.getLeftMargin()*AppSettings.density)*tss+margin * 2){
								w=(int) ((n.bounds.right+n.getLeftMargin()*AppSettings.density)*tss+margin * 2);
							}
							h = (int) (Math.max(n.bounds.bottom*tss, titleH)+tsp);
						}
					}
					
					// Fit mode makes a short image at least square and caps it at pageHeight: w
					// 1026 with h 400 gives h 1026, while w 1900 with h 1500 ends at the cap 1824.
					if (AppSettings.load(null).jpgMode == 1&&h<pageHeight) {// fit 
						if(h<w){
							h=w;
						}
						if(h>pageHeight){
							h=pageHeight;
						}
					}
				} else {
					if(w==0||h==0){
						w=pageWidth;
						h=pageHeight;
					}
					if(n.text!=null){
						n.text.setLineHeight(EditableFactory.lineHeight);
						title = MyStaticLayout.newStaticLayout(n.text, tp,
								(int) (w - margin * 2 - n.getLeftMargin()*tss*AppSettings.density),
								Layout.Alignment.ALIGN_NORMAL, AppSettings.brushScales[n.getStyleIndex()], 0, true, n.breakWords);
						titleH=title.getHeight();	
					}
					h = Math.max( (int)(Math.max(n.bounds.bottom*tss, titleH)+tsp), h);
					if(w<(n.bounds.right+n.getLeftMargin()*AppSettings.density)*tss+margin * 2){
						w=(int) ((n.bounds.right+n.getLeftMargin()*AppSettings.density)*tss+margin * 2);
					}
				}
				if(!pageMode){
					// Without pageMode the size is reduced to dp, e.g. 1026 at density 3 becomes
					// 342, and the draw scale ss below is divided the same way.
					w/=AppSettings.density;
					h/=AppSettings.density;
				}
				if(w<=0||h<=0){
					return true;
				}
				// The bitmap may be smaller than requested; its scale maps back, so drawing uses
				// 1/scale and the reported size is width and height times scale.
				target = WatermarkBitmap.createScaled(w,h,0, outputType!=4 && !AppSettings.isDeviceValid(ctx));
				float ss = 1.0f / target.scale;
				if(!pageMode){
					ss/=AppSettings.density;
				}
				
				String savePath = NoteExporter.saveNoteImage(ctx, n, ViewUtils.createUniqueFile(dir.getAbsolutePath(), ViewUtils.toFileName(item.getTitle(true)), ".jpg"),
						target, margin, title, ss, tsp/2, compactMode, headerPage, true,0,false);
				if (savePath!=null) {
					resultWidth=target.getWidth()*target.scale;
					resultHeight=target.getHeight()*target.scale;
					
					if (subject.length() != 0) {
						subject.append(";");
					}
					subject.append(n.getTitle());
					attachments.add(ViewUtils.getUri(ctx, new File(savePath)));
					filePaths.add(savePath);
					hasImage=true;
				}
			}
			finally{
				// The bitmap is recycled whether saving succeeded, failed or threw.
				if(target!=null){
					target.getBitmap().recycle();
				}
			}
		}
		return true;
	}
	/**
	 * Clears every per-run field first, so an earlier run on this instance leaves nothing behind.
	 * pages 0 turns on pageMode in exportNote, and pdf_width and pdf_height become the requested
	 * size, where 0 means derive it. Returns null when no file was written.
	 */
	@Override
	public final ExportResult exportPages(boolean compactMode, boolean headerPage,
			boolean asPdf, int quality,int pages, String pdfPostfix, boolean currentPageOnly,
			boolean limitWidth,boolean asXlsv,int pdf_width,int pdf_height) {
		
		filePaths.clear();
		attachments.clear();
		hasImage=false;
		content = null;
		subject.setLength(0);
		selectedIds.clear();
		
		this.resultWidth=pdf_width;
		this.resultHeight=pdf_height;
		int minWidth=0;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

		
			if (outputType>0) {
				// Shorter screen side less 28 dp, e.g. 1080 at density 3 gives 996; it stays 0 for
				// outputType 0.
				minWidth = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) - 14*AppSettings.density*2);
			}
	
		for (String path : paths) {
			NoteEntry item;
			if(source==null){
				item=NoteStorage.findPage(path, null,false);
			}
			else{
				item=source.find(path);
			}
			if (item != null) {
				NoteItem n = NoteItem.load(item,-1,false,false);
				if (n!=null&&!n.hidden) {	
					if(n.text!=null){
						SpanUtils.trimText((SpannableStringBuilder)n.text);
						if (n.text.length()==0) {
							n.text=null;
						}
					}
					
					// only the first exportable note is rendered
					exportNote(activity, n, item, paths.length==1, headerPage, compactMode, pages==0,resultWidth,resultHeight,minWidth);
					break;
				}
				
			}
		}
		
		ExportResult result = null;
		if (filePaths.size() != 0) {
			if (paths.length > 1) {
				resultHeight=0;
			}
			result = new ExportResult(filePaths.get(0), resultWidth,
					resultHeight);
		}
		return result;
	}
	@Override
	public final void restart() {
		new ShareExporter().exportFilesWithLayout(activity, source, paths, AppSettings.load(activity).sharePaperBackground, AppSettings.load(activity).sharePaperLine, htmlMode, pageMode, outputType, resultWidth, resultHeight);
	}

	public final void exportFiles(Activity ctx, BookHandle source, String[] paths, boolean compactMode, boolean headerPage, boolean pageMode,boolean limitWidth){
		startExport(ctx, source,paths, compactMode, headerPage, pageMode,limitWidth, 0);
	}
	/**
	 * Fields must be set before the dialog starts, because exportPages reads activity, paths,
	 * source and outputType from this instance. pageHeight keeps the screen ratio through a long
	 * product: 1026 * 1920 / 1080 = 1824.
	 */
	public final void startExport(Activity ctx, BookHandle source, String[] paths, boolean compactMode, boolean headerPage, boolean pageMode,boolean limitWidth,int outputType) {
		activity = ctx;
		this.source=source;
		this.paths = paths;
		this.htmlMode = pageMode;
		this.pageMode = limitWidth;
		this.outputType=outputType;
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		pageWidth=(int) (metrics.widthPixels-(14*AppSettings.density-margin)*2);
		pageHeight=(int) (pageWidth*(long)metrics.heightPixels/metrics.widthPixels);
		
		new ProgressDialog<ExportResult>(ctx, R.string.prompt_processing, -1, new ExportCallback(this, headerPage, compactMode, pageMode, ctx, source, paths, limitWidth, outputType)).show();
	}
	/**
	 * Sets only outputType and the page size on this instance; paths, source and activity travel
	 * in ShareCallback. The callback is attached after the dialog is built because it ticks that
	 * same dialog, whose maximum is paths.length for several paths and otherwise -1.
	 */
	public final void exportFilesWithLayout(Activity ctx, BookHandle source,
			String[] paths, boolean asHtml, boolean asImage,
			boolean fullSize,boolean sortByName,int actionType,int width,int height) {
		
		this.outputType=actionType;
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		pageWidth=(int) (metrics.widthPixels-(14*AppSettings.density-margin)*2);
		pageHeight=(int) (pageWidth*(long)metrics.heightPixels/metrics.widthPixels);
		
		int minWidth=0;	
		if (outputType>0) {
			minWidth = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) - 14*AppSettings.density*2);
		}
		ProgressDialog progress=new ProgressDialog<ExportResult>(ctx, R.string.prompt_processing, paths.length>1?paths.length:-1, null);
		progress.setTask(new ShareCallback(this,paths,source,progress,sortByName,ctx, asHtml, asImage, fullSize, width,height,minWidth,actionType));
		progress.show();
	}
}

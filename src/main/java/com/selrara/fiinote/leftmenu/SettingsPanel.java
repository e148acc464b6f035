/*
 * Builds the settings page after its layout is shown. The constructor finds each control by id in
 * the activity, fills its text and initial state from AppSettings, and attaches this package's
 * listener classes, which read the panel's icon fields and the activity back. Two
 * RectTextViewGroups get item binders: one for the guide, changelog and crash-log rows, one for
 * the template, calendar, widget, launch and tool rows. Static helpers build the feedback share
 * intent used by the crash log row and the paper size labels used by the size spinner.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.commonviews.RectTextViewGroup;
import com.selrara.fiinote.commonviews.ScrollInterceptor;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.widgets.ViewUtils;

public final class SettingsPanel {
	/**
	 * A single shared instance, also passed to the skin menu opened from the set_rtl row.
	 */
	public static final ScrollInterceptor touchListener=new SettingsMenuOpener();

	/**
	 * Kept as fields because listeners read them: PdfOutputSelectedListener enables pageBreaksIcon
	 * and RtlToggleClickListener flips firstStrongIcon.
	 */
	ImageView pageBreaksIcon,forcePdfIcon,reportLogIcon,firstStrongIcon;

	/**
	 * Must run after the settings layout is in the activity, since every view is looked up there;
	 * isPortrait only goes on to LeftMenuItemBinder.
	 */
	public SettingsPanel(final Activity activity,boolean isPortrait){
		SpannableStringBuilder termsText=new SpannableStringBuilder(activity.getString(R.string.gdpr_content));
		// Each 3-character marker, *1* and *2*, is replaced by a linked span; the *2* lookup
		// happens only inside this branch.
		int pos=TextUtils.indexOf(termsText,"*1*");
		if(pos!=-1){
			termsText.replace(pos,pos+3,SpanUtils.withSpan(activity.getString(R.string.terms_service),new URLSpan("https://"+AppSettings.serverHost+"/#/terms")));
			pos=TextUtils.indexOf(termsText,"*2*");
			termsText.replace(pos,pos+3,SpanUtils.withSpan(activity.getString(R.string.terms_private),new URLSpan("https://"+AppSettings.serverHost+"/#/terms")));
		}

		TextView license=(TextView)activity.findViewById(R.id.set_license);
		SpannableStringBuilder builder=new SpannableStringBuilder();
		builder.append(activity.getString(R.string.license));
		builder.append("\n\n").append(termsText);
		// Device details are appended only when the device check fails.
		if(!AppSettings.isDeviceValid(activity)){
			builder.append("\nDevice: ").append(ViewUtils.getDeviceInfo(activity));
		}
		// LinkMovementMethod makes the URL spans clickable in the TextView.
		license.setMovementMethod(LinkMovementMethod.getInstance());
		license.setText(builder);

		RectTextViewGroup settings=(RectTextViewGroup)activity.findViewById(R.id.set_settings23);
		// Clearing first means a repeated construction keeps no earlier items or selection.
		settings.resetSelection();
		settings.clearItems();
		settings.setItemBinder(new SettingsRowBinder(this, activity));
		// Order matters: SettingsRowBinder picks behaviour by index, with 0 for the guide, 1 for
		// the changelog and any other index for the crash log.
		settings.setItems(new String[]{activity.getString(R.string.guide),activity.getString(R.string.change_log),activity.getString(R.string.crash_log)});

		final boolean showFiiTool=!AppSettings.debugEnabled;
		settings=(RectTextViewGroup)activity.findViewById(R.id.set_settings21);
		settings.resetSelection();
		settings.clearItems();
		settings.setItemBinder(new LeftMenuItemBinder(this, activity, isPortrait));
		// Four rows always; a fifth tool row is added when debugging is off, so debugEnabled false
		// gives 5 titles.
		int count=4;
		if(showFiiTool) count++;
		String[] titles=new String[count];
		titles[0]=activity.getString(R.string.template);
		titles[1]=activity.getString(R.string.calendar);
		titles[2]=activity.getString(R.string.desktop_widget);
		titles[3]=activity.getString(R.string.quick_launch);
		if(showFiiTool){
			titles[4]=activity.getString(R.string.fiinote_tool);
		}
		settings.setItems(titles);

		activity.findViewById(R.id.set_filelocation).setOnClickListener(new ToggleOptionClickListener(this, activity));
		activity.findViewById(R.id.set_backup).setOnClickListener(new BackupClickListener(this, activity));
		activity.findViewById(R.id.set_restore).setOnClickListener(new RestoreClickListener(this, activity));

		ToggleFlagClickListener pagebreakListener=new ToggleFlagClickListener(this, activity);
		pageBreaksIcon=(ImageView)activity.findViewById(R.id.set_page_breaks);
		pageBreaksIcon.setOnClickListener(pagebreakListener);
		activity.findViewById(R.id.set_page_breaks_txt).setOnClickListener(pagebreakListener);
		// Each toggle icon shares one listener with its text label, and its selected state comes
		// from the stored setting.
		pageBreaksIcon.setSelected(AppSettings.load(activity).showPageBreaks);

		FiiPdfToggleClickListener fiiPdfClickListener=new FiiPdfToggleClickListener(this, activity);
		forcePdfIcon=(ImageView)activity.findViewById(R.id.set_forceFiiPDF);
		forcePdfIcon.setOnClickListener(fiiPdfClickListener);
		activity.findViewById(R.id.set_forceFiiPDF_txt).setOnClickListener(fiiPdfClickListener);
		// Selected only if the setting is on and FiiPdf is installed, so the icon shows off when
		// the app is missing even though the setting is true.
		forcePdfIcon.setSelected(AppSettings.load(activity).forceFiiPdf&&ViewUtils.isFiiPdfInstalled(activity));
		// The whole bar is hidden below KitKat.
		activity.findViewById(R.id.forceFiiPDFBar).setVisibility(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT?View.GONE:View.VISIBLE);

		ToggleSettingClickListener toggleSettingClickListener=new ToggleSettingClickListener(this);
		reportLogIcon=(ImageView)activity.findViewById(R.id.report_log);
		reportLogIcon.setOnClickListener(toggleSettingClickListener);
		activity.findViewById(R.id.report_log_txt).setOnClickListener(toggleSettingClickListener);
		reportLogIcon.setSelected(AppSettings.load(activity).reportLog);

		Spinner spinner=(Spinner)activity.findViewById(R.id.page_size);
		spinner.setAdapter(new SelectableArrayAdapter(spinner.getContext(),R.layout.spinner_list_item,android.R.id.text1,getPaperSizes(activity)));
		// The stored paper index selects the entry; the listener is attached afterwards and stores
		// later picks.
		spinner.setSelection(AppSettings.load(activity).paperIndex);	
		spinner.setOnItemSelectedListener(new PageSizeSelectedListener(this, activity));

		spinner=(Spinner)activity.findViewById(R.id.pdf_output);
		spinner.setAdapter(new SelectableArrayAdapter(spinner.getContext(),R.layout.spinner_list_item,android.R.id.text1,activity.getResources().getStringArray(R.array.pdf_list)));
		// Maps settings to a position: refline off gives 0, refline without reflow gives 1,
		// refline with reflow gives 2. This is the inverse of PdfOutputSelectedListener.
		spinner.setSelection(AppSettings.load(activity).showPdfRefline?(AppSettings.load(activity).textReflow?2:1):0);	
		// The page-break controls start disabled when refline is on, matching the listener's rule
		// for positions 1 and 2.
		ViewUtils.setEnabled(pageBreaksIcon,!AppSettings.load(activity).showPdfRefline);
		ViewUtils.setEnabled(activity.findViewById(R.id.set_page_breaks_txt),!AppSettings.load(activity).showPdfRefline);

		spinner.setOnItemSelectedListener(new PdfOutputSelectedListener(this, activity));

		// One click-here link span serves both the recover text and the themes text.
		SpannableStringBuilder helpText=SpanUtils.linkSpan(activity.getString(R.string.click_here));
		SpannableStringBuilder textPath=SpanUtils.colored(StoragePaths.getHomePath(activity),0xFF00FF00);
		SpannableStringBuilder text=new SpannableStringBuilder(activity.getString(R.string.recover_desc1));
		// %1 in the recover text becomes the home path as a colored span.
		pos=TextUtils.indexOf(text,"%1");
		text.replace(pos,pos+2,textPath);
		// The second part, with the app name for %3 and the link for %2, is added only while the
		// recover count is non-zero.
		if(StoragePaths.getRecoverCount()!=0){
			SpannableStringBuilder text2=new SpannableStringBuilder(activity.getString(R.string.recover_desc2).replace("%3",activity.getString(R.string.app_name)));
			pos=TextUtils.indexOf(text2,"%2");
			text2.replace(pos,pos+2,helpText);
			text.append(text2);
		}
		TextView help=(TextView)activity.findViewById(R.id.recover_desc);
		help.setText(text);

		// A click anywhere on the description opens the recover help.
		help.setOnClickListener(new HelpClickListener(this, activity));

		textPath=SpanUtils.colored(StoragePaths.getTemplatePath(activity),0xFF00FF00);

		// %1 becomes the template path and %2 the link; replacing %1 shifts later positions, so %2
		// is looked up afresh.
		text=new SpannableStringBuilder(activity.getString(R.string.download_themes));
		pos=TextUtils.indexOf(text,"%1");
		text.replace(pos,pos+2,textPath);

		pos=TextUtils.indexOf(text,"%2");
		text.replace(pos,pos+2,helpText);

		help=(TextView)activity.findViewById(R.id.download_themes);
		help.setText(text);

		help.setOnClickListener(new TemplateSearchClickListener(this, activity));

		// The set_rtl row opens the skin menu; the direction toggle sits on set_first_strong.
		activity.findViewById(R.id.set_rtl).setOnClickListener(new SettingsRowClickListener(this, activity));

		RtlToggleClickListener strongListener=new RtlToggleClickListener(this, activity);
		firstStrongIcon=(ImageView)activity.findViewById(R.id.set_first_strong);
		firstStrongIcon.setOnClickListener(strongListener);
		activity.findViewById(R.id.set_first_strong_txt).setOnClickListener(strongListener);
		firstStrongIcon.setSelected(AppSettings.load(activity).firstStrong);
	}
	/**
	 * Shares the content as plain text through a chooser; if no activity can start, an error toast
	 * is shown instead of throwing.
	 */
	public static void sendFeedback(Context context,String content){
		Intent i=new Intent(Intent.ACTION_SEND);
    	i.putExtra("FiiNote",true);
    	i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
        i.setType("text/plain");
        // Keeps only the last 43194 characters (14398*3), so the newest log lines survive; 50000
        // characters, for example, lose the first 6806.
        if(content.length()>14398*3) content=content.substring(content.length()-14398*3);
		i.putExtra(Intent.EXTRA_TEXT, content);
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
		try{
			context.startActivity(Intent.createChooser(i,context.getString(R.string.choose_app)));
		}catch(Exception e){
			Toast.makeText(context,  R.string.prompt_err_use, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Each ↓ is replaced by or_list entry 2 and each → by entry 1, so or_list needs at least three
	 * entries. The output keeps paper_size order, which the stored paper index refers to.
	 */
	public static String[] getPaperSizes(Context context){
		String[] chars=context.getResources().getStringArray(R.array.paper_size);
		String[] or=context.getResources().getStringArray(R.array.or_list);
		String[] result=new String[chars.length];
		for(int i=0;i<chars.length;i++){
			result[i]=chars[i].replace("↓",or[2]).replace("→",or[1]);
		}
		return result;
	}
}

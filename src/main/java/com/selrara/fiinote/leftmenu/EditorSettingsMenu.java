/*
 * Builds and keeps in sync the editor's page-settings panel for the note in
 * AppSettings.currentNote. The constructor finds each view in the editor's layout and writes a
 * one-off text summary of the note's properties into a clickable title. It then attaches the
 * package's listener classes to the controls and ends by calling updateControls. updateControls
 * copies the note's state into every control and finishes with updateTemplateAndSaveState, which
 * refreshes the template label, the reset button and the save-as-default row. Static helpers
 * convert zoom to seek-bar positions and back, apply templates and toggle save-as-default.
 */
package com.selrara.fiinote.leftmenu;

import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.category.DrawableSpan;
import com.selrara.fiinote.colorpicker.ColorPickerPanel;
import com.selrara.fiinote.commonviews.ScrollInterceptor;
import com.selrara.fiinote.dlg.SaveDialog;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.skin.SkinManager;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.text.ColorSpan;
import com.selrara.fiinote.text.FiiUnderlineSpan;
import com.selrara.fiinote.widgets.ViewUtils;

public final class EditorSettingsMenu {
	/**
	 * Activity that owns every view looked up here; it is also handed to each listener and
	 * supplies strings and resources.
	 */
	final FiiNote editor;

	public EditorSettingsMenu(FiiNote editor) {
		this.editor = editor;
		
		final TextView title = (TextView)editor.findViewById(R.id.set_properties_txt);
		
		if (AppSettings.currentNote != null) {
			// A negative skew slants the summary text to the right, giving an italic look without
			// an italic font.
			title.getPaint().setTextSkewX(-0.25f);
			// Each option line starts with "√ " when on and "□ " when off. RTL always shows off
			// below ICE_CREAM_SANDWICH, and hide-template is only ticked when a template exists.
			// The doc type is "default" when defaultDocType is set, otherwise calc when
			// calcColumns>0, then list, then default. The margin is shown scaled by density: a
			// margin of 30 at density 2.0 shows 60.
			String text = 
					((AppSettings.currentNote.template==null && AppSettings.currentNote.getCanvasMode()==0)?"√ ":"□ ")+editor.getString(R.string.unlimit_canvas)+"\n"+
					((Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH||!AppSettings.currentNote.rightToLeft)?"□ ":"√ ")+editor.getString(R.string.set_rtl)+"\n"+
					(AppSettings.currentNote.showLineNumbers()?"√ ":"□ ")+editor.getString(R.string.line_numbers)+"\n"+
					(AppSettings.currentNote.getTypeface()==null?"□ ":"√ ")+editor.getString(R.string.set_font)+"\n"+
					((AppSettings.currentNote.template==null || !AppSettings.currentNote.hidden)?"□ ":"√ ")+editor.getString(R.string.hide_template)+
					"\n\n"+editor.getString(R.string.doc_type)+": "+
					(AppSettings.currentNote.defaultDocType?
						editor.getString(R.string._default):
						(AppSettings.currentNote.calcColumns>0?editor.getString(R.string.calc):(AppSettings.currentNote.isListDoc()?editor.getString(R.string.list):editor.getString(R.string._default))))+"\n"+
					editor.getString(R.string.prompt_margin_left).replace("%s", ""+(int)(AppSettings.currentNote.getLeftMargin()*AppSettings.density))+"\n"+
					editor.getString(R.string.prompt_line_spacing).replace("%s", AppSettings.brushScaleLabels[AppSettings.currentNote.getStyleIndex()]);
			// Counts are added only when the note has text and counts[0] is positive; counts[1]
			// fills the word-count prompt and counts[0] the character-count prompt.
			if (AppSettings.currentNote!=null && AppSettings.currentNote.text!=null) {
				int[] counts = AppSettings.currentNote.getCounts();
				if (counts[0]>0) {
					text += "\n"+editor.getString(R.string.prompt_word_count).replace("%s", ""+counts[1]);
					text += "\n"+editor.getString(R.string.prompt_char_count).replace("%s", ""+counts[0]);
				}
			}
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			String editStr = editor.getString(R.string.edit);
			// The range of the trailing "edit" word is measured back from the end after appending,
			// so both spans cover exactly that word and give it a link-like colour and underline.
			ssb.append("\n").append(editStr);
			ssb.setSpan(new ColorSpan(0xFF28A1CF), ssb.length()-editStr.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new FiiUnderlineSpan(), ssb.length()-editStr.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			title.setText(ssb);
		}
		
		// Tapping the summary swaps it for the full settings view.
		title.setOnClickListener(new PropertiesToggleListener(this, title, editor));
		
		editor.findViewById(R.id.more).setOnClickListener(new MoreClickListener(this, editor));
		
		resetButton = (Button)editor.findViewById(R.id.reset);
		resetButton.setOnClickListener(new ResetClickListener(this, editor));
		
		templateLabel = (TextView)editor.findViewById(R.id.template_l);
		
		pageZoomCheck = (CheckedTextView)editor.findViewById(R.id.set_page_zoom);
		// The lock drawable serves as the check mark; updateControls sets the checked state from
		// isZoomFixed.
		pageZoomCheck.setCheckMarkDrawable(R.drawable.lock_selector);
		zoomSeekBar = (SeekBar) editor.findViewById(R.id.zoomSeekbar);
		zoomSeekBar.setOnSeekBarChangeListener(new ZoomSeekListener(this, editor));
		
		marginLeftLabel = (TextView)editor.findViewById(R.id.set_margin_left);
		leftMarginSeekBar = (SeekBar) editor.findViewById(R.id.leftMarginSeekbar);
		leftMarginSeekBar.setOnSeekBarChangeListener(new LeftMarginSeekListener(this, editor));
		
		pageZoomCheck.setOnClickListener(new PageZoomClickListener(this));
		
		unlimitCanvasLabel = (TextView)editor.findViewById(R.id.unlimit_canvas_txt);
		// The icon and its label share one listener, so tapping either one toggles the same
		// setting.
		UnlimitCanvasClickListener clickListener = new UnlimitCanvasClickListener(this, editor);
		unlimitCanvasIcon = (ImageView)editor.findViewById(R.id.unlimit_canvas);
		unlimitCanvasIcon.setOnClickListener(clickListener);
		unlimitCanvasLabel.setOnClickListener(clickListener);

		// Notes with a template cannot use an unlimited canvas or change the left margin, so these
		// controls are deselected and disabled.
		if (AppSettings.currentNote.template!=null) {
			unlimitCanvasIcon.setSelected(false);
			ViewUtils.setEnabled(unlimitCanvasIcon, false);
			ViewUtils.setEnabled(unlimitCanvasLabel, false);
			ViewUtils.setEnabled(marginLeftLabel, false);
			ViewUtils.setEnabled(leftMarginSeekBar, false);
		}
		
		lineSpacingLabel = (TextView)editor.findViewById(R.id.set_line_spacing);
		lineSpacingSeekBar = (SeekBar) editor.findViewById(R.id.lineSpacingSeekbar);
		lineSpacingSeekBar.setOnSeekBarChangeListener(new LineSpacingSeekListener(this, editor));
		
		textboxLineSpacingLabel = (TextView)editor.findViewById(R.id.set_textbox_line_spacing);
		textboxLineSpacingSeekBar = (SeekBar) editor.findViewById(R.id.textboxLineSpacingSeekbar);
		textboxLineSpacingSeekBar.setOnSeekBarChangeListener(new TextboxLineSpacingSeekListener(this, editor));
		
		// Spinner positions are zero-based while grid types start at 1: updateControls selects
		// getGridType()-1 and GridTypeSelectListener stores position+1.
		String[] gridTypes = editor.getResources().getStringArray(R.array.grid_type);
		gridTypeSpinner = (Spinner)editor.findViewById(R.id.grid_type);
		gridTypeSpinner.setAdapter(new SelectableArrayAdapter(gridTypeSpinner.getContext(), R.layout.spinner_list_item, android.R.id.text1, gridTypes));
		gridTypeSpinner.setOnItemSelectedListener(new GridTypeSelectListener(this, editor));
		
		paperTypeSpinner = (Spinner)editor.findViewById(R.id.paper_type);
		// No adapter is set here; updateControls builds one, because the entries depend on the
		// note's doc type.
		paperTypeSpinner.setOnItemSelectedListener(new PaperTypeSelectListener(this, editor));
		
		gridColorButton = (Button)editor.findViewById(R.id.grid_color);
		gridColorButton.setOnClickListener(new GridColorClickListener(this, editor));
		
		bgColorButton = (Button)editor.findViewById(R.id.bg_color);
		bgColorButton.setOnClickListener(new BgColorClickListener(this, editor));
		
		bgImageButton = (Button)editor.findViewById(R.id.bg_img);
		bgImageButton.setOnClickListener(new BgImageClickListener(this, editor));
		
		InvertClickListener invertClickListener = new InvertClickListener(this, editor);
		invertIcon = (ImageView)editor.findViewById(R.id.set_invert);
		invertIcon.setOnClickListener(invertClickListener);
		editor.findViewById(R.id.set_invert_txt).setOnClickListener(invertClickListener);
		
		LineNumberClickListener lineNumberClickListener = new LineNumberClickListener(this, editor);
		lineNumberIcon = (ImageView)editor.findViewById(R.id.set_lineno);
		lineNumberIcon.setOnClickListener(lineNumberClickListener);
		editor.findViewById(R.id.set_lineno_txt).setOnClickListener(lineNumberClickListener);

		FontClickListener fontClickListener = new FontClickListener(this, editor);
		fontIcon = (ImageView)editor.findViewById(R.id.set_font);
		fontIcon.setOnClickListener(fontClickListener);
		editor.findViewById(R.id.set_font_txt).setOnClickListener(fontClickListener);
		// The font icon's state is set only here; updateControls does not refresh it.
		fontIcon.setSelected(AppSettings.currentNote.getTypeface()!=null);

		RtlClickListener rtlClickListener = new RtlClickListener(this, editor);
		rtlIcon = (ImageView)editor.findViewById(R.id.rtl);
		rtlIcon.setOnClickListener(rtlClickListener);
		editor.findViewById(R.id.rtl_txt).setOnClickListener(rtlClickListener);

		HideTemplateClickListener hideTemplateClickListener = new HideTemplateClickListener(this, editor);
		hideTemplateIcon = (ImageView)editor.findViewById(R.id.hide_template);
		hideTemplateIcon.setOnClickListener(hideTemplateClickListener);
		editor.findViewById(R.id.hide_template_txt).setOnClickListener(hideTemplateClickListener);
		ViewUtils.setEnabled(hideTemplateIcon, AppSettings.currentNote.template!=null);
		ViewUtils.setEnabled(editor.findViewById(R.id.hide_template_txt), AppSettings.currentNote.template!=null);
		
		// Paper type is disabled for template notes, encrypted notes, and text of 36000 or more
		// characters or with text.arg of 1500 or more. updateControls, called at the end, then
		// sets this spinner's enabled state again from defaultDocType alone.
		ViewUtils.setEnabled(editor.findViewById(R.id.paper_type), 
				!(AppSettings.currentNote.template!=null || AppSettings.currentNote.encrypted || 
					(AppSettings.currentNote.text!=null && (AppSettings.currentNote.text.length()>=36000 || AppSettings.currentNote.text.arg>=1500))) );
		
		TextView saveAsText = (TextView)editor.findViewById(R.id.save_as_default_txt);
		SaveDefaultClickListener saveDefClickListener = new SaveDefaultClickListener(this);
		saveDefaultIcon = (ImageView)editor.findViewById(R.id.save_as_default);
		saveDefaultIcon.setOnClickListener(saveDefClickListener);
		// The %s in the label is filled with the display name of the last segment of the note's
		// folder path.
		saveAsText.setText(editor.getString(R.string.set_save_settings_as_default).replace("%s", ViewUtils.toDisplayName( 
				NoteStorage.folderLabel(editor, NoteStorage.pathTail(AppSettings.currentNote.folder)) )));
		saveAsText.setOnClickListener(saveDefClickListener);
		
		updateControls();		
	}
	/**
	 * Set by showColorPicker and set back to null by clearColorPicker.
	 */
	ColorPickerPanel colorPicker;
	
	/**
	 * Each '\n' is swapped for one U+FFFC character carrying a DrawableSpan of iconRes. The length
	 * stays the same, so the loop index stays valid during replacement; for example, "a\nb"
	 * becomes "a", the icon, then "b".
	 */
	final SpannableStringBuilder replaceNewlinesWithIcon(String text, int iconRes) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		for (int i=0; i<ssb.length(); i++) {
			if (ssb.charAt(i)=='\n') {
				SpannableStringBuilder oneNewline = new SpannableStringBuilder("\ufffc");
				DrawableSpan span = new DrawableSpan(editor.getResources().getDrawable(iconRes), 0, -2);
				oneNewline.setSpan(span, 0, oneNewline.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.replace(i, i+1, oneNewline);
			}
		}
		return ssb;
	}

	private static void setColorButtonText(Context ctx, Button button, int color) {
		boolean isLight = ViewUtils.isLightColor(color);
		String composeText = ctx.getString(R.string.color);
		SpannableStringBuilder ssb = new SpannableStringBuilder(composeText);
		// Text colour follows isLightColor: black when the colour is light, whiteColor otherwise.
		// The background span shows the colour itself.
		ssb.setSpan(new ForegroundColorSpan(isLight?0xFF000000:AppSettings.load(null).whiteColor), 0, ssb.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(new BackgroundColorSpan(color), 0, ssb.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		button.setText(ssb);
	}

	/**
	 * View references found once in the constructor; the package-private ones can be reached from
	 * the listener classes in this package.
	 */
	private final SeekBar leftMarginSeekBar;
	private final SeekBar lineSpacingSeekBar;
	final TextView lineSpacingLabel;
	final TextView marginLeftLabel;
	
	final TextView textboxLineSpacingLabel;
	private final SeekBar textboxLineSpacingSeekBar;

	final CheckedTextView pageZoomCheck;
	final SeekBar zoomSeekBar;
	
	private final Spinner paperTypeSpinner;
	private final Spinner gridTypeSpinner;
	private final Button gridColorButton;
	private final Button bgColorButton;
	private final Button bgImageButton;
	final ImageView invertIcon;
	final ImageView lineNumberIcon;
	final ImageView fontIcon;
	
	final ImageView rtlIcon;
	final ImageView hideTemplateIcon;
	private final TextView unlimitCanvasLabel;
	final ImageView unlimitCanvasIcon;
	final ImageView saveDefaultIcon;
	private final Button resetButton;
	private final TextView templateLabel;
	
	// Maps a zoom percentage (20..400) to seek bar progress (0..50), with 100% at 25
	static int zoomToProgress(int zoom) {
		if (zoom<=20)
			return 0;
		if (zoom>=400)
			return 50;
		if (zoom < 100)
			return (int)((zoom-20)*25/80.0f+0.5f);
		// Above 100% each step covers 12 points: zoom 250 gives 25+150*25/300 = 37.5, plus 0.5,
		// giving 38.
		return (int)(25.0f+(zoom-100)*25/300.0f+0.5f);
	}

	static int defaultZoomProgress() {
		// Yields 25, the middle of the 0..50 range.
		return zoomToProgress(100);
	}

	// Inverse of zoomToProgress: seek bar progress (0..50) to zoom percentage
	static int progressToZoom(int progress) {
		if (progress == 25)
			return 100;
		if (progress < 25)
			return (int)(progress*80/25.0f+20.0f+0.5f);
		// Progress 38 gives 13*12+100 = 256, so each step above the middle moves 12 percentage
		// points.
		return (int)((progress-25)*300.0f/25.0f+100.0f+0.5f);
	}

	static SpannableStringBuilder listPreview(EditorSettingsMenu menu, String text) {
		// Uses the plain huanhang_b drawable, whereas updateControls passes it through
		// SkinManager.themedRes.
		return menu.replaceNewlinesWithIcon(text, R.drawable.huanhang_b);
	}

	/**
	 * False while the note has unsaved settings and true otherwise; toggleSaveAsDefault uses it to
	 * choose between opening a save dialog and storing the current config directly.
	 */
	boolean ownTemplate;
	final void updateControls() {
		// A note with defaultDocType gets a disabled spinner holding one "default" entry.
		if (AppSettings.currentNote.defaultDocType) {
			paperTypeSpinner.setAdapter(new SelectableArrayAdapter(paperTypeSpinner.getContext(), R.layout.spinner_list_item, android.R.id.text1, new String[] { editor.getString(R.string._default) }));			
			paperTypeSpinner.setSelection(0);
			ViewUtils.setEnabled(paperTypeSpinner, false);
		} else {
			// Entries are fixed at 0 default, 1 calc and 2 list; the list entry shows the note's
			// preview with newlines drawn as themed icons.
			paperTypeSpinner.setAdapter(new SelectableArrayAdapter(paperTypeSpinner.getContext(), R.layout.spinner_list_item, android.R.id.text1, new CharSequence[] { 
					editor.getString(R.string._default), 
					editor.getString(R.string.calc), 
					new SpannableStringBuilder(editor.getString(R.string.list)).append("(").append(replaceNewlinesWithIcon(AppSettings.currentNote.getPreviewText(), SkinManager.themedRes(R.drawable.huanhang_b))).append(")")}) );
			// Follows the same order as the summary: calc wins over list, and anything else is
			// default.
			paperTypeSpinner.setSelection(AppSettings.currentNote.calcColumns>0?1:(AppSettings.currentNote.isListDoc()?2:0));
			ViewUtils.setEnabled(paperTypeSpinner, true);
		}

		int gridColor = AppSettings.currentNote.resolveColor(ThemeColors.GRID_COLOR);
		setColorButtonText(editor, gridColorButton, gridColor);
		setColorButtonText(editor, bgColorButton, AppSettings.currentNote.getBackgroundColor());
		gridTypeSpinner.setSelection(AppSettings.currentNote.getGridType()-1);
		
		// Zoom depends on the editor's current fontLevel. The seek bar is disabled when the zoom
		// is fixed.
		int zoom = AppSettings.currentNote.getZoom(editor.fontLevel);
		zoomSeekBar.setProgress(zoomToProgress(zoom));
		pageZoomCheck.setText(editor.getString(R.string.text_size)+": "+zoom+"%");
		ViewUtils.setEnabled(zoomSeekBar, !AppSettings.currentNote.isZoomFixed());
		
		if (AppSettings.currentNote.template==null)
			unlimitCanvasIcon.setSelected(AppSettings.currentNote.getCanvasMode()==0);
		else {
			unlimitCanvasIcon.setSelected(false);
		}
		
		int leftMargin = AppSettings.currentNote.getLeftMargin();
		// Each seek-bar step is 10 margin units, so a margin of 35 shows progress 3 and the last 5
		// units are dropped.
		leftMarginSeekBar.setProgress(leftMargin/10);
		marginLeftLabel.setText(editor.getString(R.string.prompt_margin_left).replace("%s", ""+(int)(leftMargin*AppSettings.density)));
		
		// The style index is both the seek-bar progress and an index into brushScaleLabels, so it
		// has to be within that array; the same holds for the textbox spacing below.
		int lineSpacing = AppSettings.currentNote.getStyleIndex();
		lineSpacingSeekBar.setProgress(lineSpacing);
		lineSpacingLabel.setText(editor.getString(R.string.prompt_line_spacing).replace("%s", AppSettings.brushScaleLabels[lineSpacing]));

		int textboxLineSpacing = AppSettings.currentNote.getTextboxLineSpacing();
		textboxLineSpacingSeekBar.setProgress(textboxLineSpacing);
		textboxLineSpacingLabel.setText(editor.getString(R.string.prompt_textbox_line_spacing).replace("%s", AppSettings.brushScaleLabels[textboxLineSpacing]));
		
		lineNumberIcon.setSelected(AppSettings.currentNote.showLineNumbers());
		invertIcon.setSelected(AppSettings.currentNote.isDark());
		
		pageZoomCheck.setChecked(AppSettings.currentNote.isZoomFixed());

		// RTL shows off below ICE_CREAM_SANDWICH whatever the note stores.
		rtlIcon.setSelected(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH?false:AppSettings.currentNote.rightToLeft);
		
		hideTemplateIcon.setSelected(AppSettings.currentNote.hidden);
		
		updateTemplateAndSaveState();
	}

	final void updateTemplateAndSaveState() {
		// Unsaved changes are marked by adding "*" to the config title. A String is concatenated,
		// a SpannableStringBuilder is appended to in place, and any other CharSequence is first
		// copied into a new builder.
		NoteConfig config = AppSettings.currentNote.getConfig();
		CharSequence effectiveTitle = config.getTitle(editor);
		
		if (AppSettings.currentNote.isDirty(config)) {
			if (effectiveTitle instanceof String)
				effectiveTitle = ((String)effectiveTitle)+"*";
			else if (effectiveTitle instanceof SpannableStringBuilder)
				effectiveTitle = ((SpannableStringBuilder)effectiveTitle).append("*");
			else
				effectiveTitle = new SpannableStringBuilder(effectiveTitle).append("*");
		}
		
		templateLabel.setText(new SpannableStringBuilder(editor.getString(R.string.template)+":  ")
			.append(effectiveTitle));
		
		// The reset button is enabled only while settings can be saved.
		final boolean saveEnabled = AppSettings.currentNote.isSaveEnabled();
		resetButton.setEnabled(saveEnabled);

		// When there are unsaved settings, the row is shown red and unticked, and ownTemplate is
		// cleared, so the next tap opens a save dialog.
		if (saveEnabled) {
			ViewUtils.setEnabled(saveDefaultIcon, true);
			ViewUtils.setEnabled(editor.findViewById(R.id.save_as_default_txt), true);

			ownTemplate = false;
			saveDefaultIcon.setSelected(false);
			
			((TextView)editor.findViewById(R.id.save_as_default_txt)).setTextColor(0xFFFF0000);
			
			// Scales only vertically, from 0 to full height around the row's centre, over 250 ms,
			// so the save row grows into view.
			Animation scaleAni = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	        scaleAni.setDuration(250);
			editor.findViewById(R.id.save_as_default_bar).startAnimation(scaleAni);
		} else {
			// With nothing to save, the tick shows whether the config is the folder default, and
			// the text takes the skin colour only when it is.
			ownTemplate = true;
			boolean isSet = AppSettings.currentNote.isDefaultSet();
			saveDefaultIcon.setSelected(isSet);
			if (isSet) {
				((TextView)editor.findViewById(R.id.save_as_default_txt)).setTextColor(SkinManager.textColor());
			}
			
			// if is saved as default set, then disable the button
			if (isSet && AppSettings.currentNote.getConfig()==DataManager.NO_CONFIG) {
				ViewUtils.setEnabled(saveDefaultIcon, false);
				ViewUtils.setEnabled(editor.findViewById(R.id.save_as_default_txt), false);
			} else {
				ViewUtils.setEnabled(saveDefaultIcon, true);
				ViewUtils.setEnabled(editor.findViewById(R.id.save_as_default_txt), true);
			}
		}
	}

	// Applies the current template; on success shows the panels and reloads after the prompt
	static boolean applyTemplateAndReload(EditorSettingsMenu menu) {
		// Returns false only when applyTemplate rejects the change; on success it makes the page
		// frame visible and queues ReloadAfterSaveCallback.
		boolean applied = true;
		if (AppSettings.currentNote.applyTemplate(false, null, false, false)) {
			menu.editor.pageScrollFrame.setVisibility(View.VISIBLE);
			ViewUtils.runChecked(menu.editor, new ReloadAfterSaveCallback(menu), false);
		} else {
			applied = false;
		}
		return applied;
	}

	static ColorPickerPanel clearColorPicker(EditorSettingsMenu menu) {
		// Drops the menu's picker reference and always returns null.
		menu.colorPicker = null;
		return null;
	}

	static void toggleSaveAsDefault(EditorSettingsMenu menu) {
		// Ticking with unsaved settings opens SaveDialog on the config name and returns; the
		// update happens through SaveConfigCallback. Otherwise the current config id is stored as
		// the template for the note's folder.
		if (!menu.saveDefaultIcon.isSelected()) {
			if (!menu.ownTemplate) {
				NoteConfig config = AppSettings.currentNote.getConfig();
				new SaveDialog(menu.editor, config.name, false, new SaveConfigCallback(menu), null).show();
				return;
			}
			NoteConfig config = AppSettings.currentNote.getConfig();
			NoteStorage.storeFor(AppSettings.currentNote.folder)
					.applyTemplate(menu.editor, NoteStorage.pathTail(AppSettings.currentNote.folder), config.id);
		} else {
			// Unticking does nothing when the note has no config; otherwise the folder's template
			// is cleared by storing null.
			if (AppSettings.currentNote.getConfig()==DataManager.NO_CONFIG)
				return;
			NoteStorage.storeFor(AppSettings.currentNote.folder)
					.applyTemplate(menu.editor, NoteStorage.pathTail(AppSettings.currentNote.folder), null);
			if (AppSettings.currentNote.isDefaultSet() && !AppSettings.currentNote.isSaveEnabled()) {
				// rebuild the menu when the defaults were not reapplied and this menu is still shown
				if (!NoteItem.applyDefaultSettings(menu.editor, null, true)
						&& menu.editor.pageScrollFrame.getLayoutId()==R.layout.nest_menu_skin_layout) {
					// Constructing a new menu looks up and rewires every view again from the
					// current note.
					new EditorSettingsMenu(menu.editor);
				}
				return;
			}
		}
		// Reached after storing a config or clearing one that leaves unsaved settings, so every
		// control reflects the note again.
		menu.updateControls();
	}

	public final void showColorPicker(int mode, int color, int alpha, ScrollInterceptor contentView) {
		// Replaces the page frame's content with the picker layout and keeps the new panel in
		// colorPicker; mode and alpha are passed through unchanged.
		View panelView = editor.pageScrollFrame.showLayout(R.layout.color_picker_layout, false, true, contentView, false);
		colorPicker = new ColorPickerPanel(panelView, editor, mode, color, alpha);
	}
}

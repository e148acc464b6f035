/*
 * Builds a non-cancelable dialog for editing the minimum and maximum number of fraction digits in
 * the calculator's number format. Both fields start from the saved AppSettings values. Each digit
 * field gets a watcher that also holds the other field and the sample view. The OK and Cancel
 * listeners each receive both fields. Construct the dialog, then call show.
 */
package com.selrara.fiinote.dlg;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.core.calc.CalcText;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.ColorSpan;
import com.selrara.fiinote.layout.ViewInflater;

import java.math.BigDecimal;
import java.text.NumberFormat;

public final class CalcDialog {
	private final AlertDialog dialog;
	
	public CalcDialog(Context context) {
		View root=ViewInflater.inflate(context, R.layout.dlg_calc);
		TextView sample=(TextView)root.findViewById(R.id.calc_sample);
		EditText min=(EditText)root.findViewById(R.id.min_digest);
		EditText max=(EditText)root.findViewById(R.id.max_digest);
		
		// AppSettings.load(null) is called again for each read, and the saved ints are shown as
		// plain decimal strings.
		min.setText(""+AppSettings.load(null).minDigits);
		max.setText(""+AppSettings.load(null).maxDigits);

		fillSample(
				sample,
				AppSettings.load(null).minDigits,
				AppSettings.load(null).maxDigits
		);
		
		min.addTextChangedListener(new MinDigitsWatcher(this, max, sample));
		max.addTextChangedListener(new MaxDigitsWatcher(this, min, sample));
		
		// Reuses the move-to title layout with its right button hidden, so only the title text
		// shows.
		View titleView=ViewInflater.inflate(context,R.layout.dlg_move_to_title);
	    ((TextView)titleView.findViewById(R.id.title)).setText(R.string.calc);
	    titleView.findViewById(R.id.right_btn).setVisibility(View.GONE);

	    dialog=new AlertDialog.Builder(context)
	    .setCustomTitle(titleView)
        .setView(root)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, new CalcOkClickListener(this, min, max))
        .setNegativeButton(android.R.string.cancel, new CalcCancelClickListener(this, min, max))
        .create();
	}
	
	// Shows an integer and pi in the chosen format, with the fraction digits in red
	final static void fillSample(TextView view, int min, int max) {
		// Both lines use the same format. dec searches backward from the newline for a separator
		// in the integer line, and sep searches forward from the newline into the pi line. The
		// digits after each separator found are colored, up to the newline or the end of the text.
		// If the integer is formatted without a separator, dec is -1 and only the pi line gets a
		// span.
		NumberFormat f=CalcText.getNumberFormat(min, max);
		
		SpannableStringBuilder s=new SpannableStringBuilder(f.format(31337L)+"\n"+f.format(new BigDecimal("3.1415926535897932384626")));
		int dec1=TextUtils.indexOf(s,'\n');
		int dec=TextUtils.lastIndexOf(s, CalcText.decimalSeparator, dec1);
		int sep=TextUtils.indexOf(s, CalcText.decimalSeparator, dec1);
		// dec1 > dec+1 requires at least one character between the separator and the newline, so
		// no empty span is set on the first line.
		if (dec != -1 && dec1 > dec+1) {
			ColorSpan cs=new ColorSpan(0xFFFF0000);
			s.setSpan(cs, dec+1, dec1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (sep != -1 && sep < s.length()) {
			ColorSpan cs=new ColorSpan(0xFFFF0000);
			s.setSpan(cs, sep+1, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		view.setText(s);
	}
	
	public final void show() {
		dialog.show();
	}
}

/*
 * Full-screen dialog that previews an export result before the job goes on. The constructor builds
 * the whole view: for type 3 it decodes the image downsampled to fit the screen, otherwise it
 * shows up to 1 MiB of the file as UTF-8 text. The size label shows "width x height", or only the
 * width when height is 0. show() records the activity's requested orientation before switching it,
 * and the dismiss listener restores that value.
 */
package com.selrara.fiinote.capture;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrara.fiinote.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Shows an export's result before it is saved or shared: the picture (type 3) or the text of the
 * file, with the screen turned to the given orientation. The send button hands on to the job's
 * restart; the orientation is given back on close.
 */
final class ResultViewer extends Dialog {
	final Activity activity;
	final String path;
	final ExportJob job;
	final int orientation;
	final int type;
	final int width, height;
	private int oldOrientation;

	ResultViewer(Activity activity, String path, ExportJob job, int orientation, int type, int width, int height) {
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.activity = activity;
		this.path = path;
		this.job = job;
		this.orientation = orientation;
		this.type = type;
		this.width = width;
		this.height = height;
		setContentView(R.layout.result_viewer);
		ImageView image = (ImageView) findViewById(R.id.result_image);
		TextView text = (TextView) findViewById(R.id.result_text);
		if (type == 3) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// A bounds-only decode fills outWidth and outHeight without loading pixels.
			BitmapFactory.decodeFile(path, o);
			int max = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
					activity.getResources().getDisplayMetrics().heightPixels);
			o.inSampleSize = 1;
			// Doubles the sample size until the width fits in twice and the height in four times
			// the larger screen side: with max 1280 and a 3000 x 12000 image, 2 still leaves 6000
			// > 5120, so 4 is used (750 x 3000).
			while (o.outWidth / o.inSampleSize > max * 2 || o.outHeight / o.inSampleSize > max * 4)
				o.inSampleSize *= 2;
			o.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFile(path, o);
			image.setImageBitmap(bm);
			text.setVisibility(View.GONE);
		} else {
			text.setText(readText(path));
			image.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.result_size)).setText(height > 0 ? width + " x " + height : String.valueOf(width));
		findViewById(R.id.result_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed, restoring the orientation, before the job restarts.
				dismiss();
				ResultViewer.this.job.restart();
			}
		});
		findViewById(R.id.result_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				ResultViewer.this.activity.setRequestedOrientation(oldOrientation);
			}
		});
	}

	@Override
	public void show() {
		// Recorded before the change so the dismiss listener can put it back.
		oldOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(orientation);
		super.show();
	}

	private static String readText(String path) {
		File f = new File(path);
		// The buffer holds at most 1 << 20 bytes, so a longer file is shown cut at 1 MiB.
		byte[] b = new byte[(int) Math.min(f.length(), 1 << 20)];
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				int n = 0, r;
				// read may return fewer bytes than asked, so it loops until the buffer is full or
				// read returns -1 or 0.
				while (n < b.length && (r = in.read(b, n, b.length - n)) > 0)
					n += r;
				// Only the n bytes actually read are decoded.
				return new String(b, 0, n, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// On any read error the text view shows an empty string.
			return "";
		}
	}
}

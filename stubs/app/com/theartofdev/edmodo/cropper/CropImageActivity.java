// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageActivity (the library is not
// served here): shows the picture given by CropImage.activity(uri); cropRect is the frame the user drags
// (the whole picture at first) and cropImage() (the library's crop button) writes that part and returns it
// with the starting intent's extras, as the library's result intent does.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

public class CropImageActivity extends Activity {
	public final Rect cropRect = new Rect();
	private String source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
		source = uri == null ? null : uri.getPath();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		if (source != null)
			BitmapFactory.decodeFile(source, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		cropRect.set(0, 0, o.outWidth, o.outHeight);
		ImageView view = new ImageView(this);
		view.setImageURI(uri);
		setContentView(view);
	}

	public void cropImage() {
		try {
			Intent result = CropImage.crop(source, cropRect, new File(getCacheDir(), "cropped.jpg").getPath());
			result.putExtras(getIntent());
			setResult(RESULT_OK, result);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}

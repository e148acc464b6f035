// Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImage (obfuscated member names
// as the app calls them; the library is not served here). a(Intent) reads the crop activity's result,
// b() is the path of the cropped image file. crop(...) does the crop work the cropper activity would;
// activity(uri).getIntent(context) starts CropImageActivity on a picture.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CropImage {
	public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
	public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

	private CropImage() {
	}

	// getActivityResult(data)
	public static ActivityResult a(Intent data) {
		if (data == null)
			return null;
		Object r = data.getExtras() != null ? data.getExtras().get(CROP_IMAGE_EXTRA_RESULT) : null;
		Uri uri = null;
		if (r instanceof Uri)
			uri = (Uri) r;
		else if (r instanceof String)
			uri = Uri.parse((String) r);
		else if (data.getData() != null)
			uri = data.getData();
		return new ActivityResult(uri);
	}

	// crops src to the rect (whole image when null) and writes it to dst as JPEG, returning the result intent
	public static Intent crop(String src, Rect rect, String dst) throws IOException {
		Bitmap bm = BitmapFactory.decodeFile(src);
		if (bm == null)
			throw new IOException("cannot decode " + src);
		if (rect != null && !rect.isEmpty()) {
			Rect r = new Rect(rect);
			if (!r.intersect(0, 0, bm.getWidth(), bm.getHeight()))
				throw new IOException("crop rect outside image");
			Bitmap c = Bitmap.createBitmap(bm, r.left, r.top, r.width(), r.height());
			if (c != bm)
				bm.recycle();
			bm = c;
		}
		FileOutputStream os = new FileOutputStream(dst);
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 95, os);
		} finally {
			os.close();
			bm.recycle();
		}
		Intent result = new Intent();
		result.putExtra(CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(new File(dst)));
		return result;
	}

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	public static final class ActivityBuilder {
		private final Uri source;

		ActivityBuilder(Uri source) {
			this.source = source;
		}

		public Intent getIntent(Context context) {
			return new Intent(context, CropImageActivity.class).putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
		}
	}

	public static final class ActivityResult {
		private final Uri uri;

		ActivityResult(Uri uri) {
			this.uri = uri;
		}

		// getUri() as a file path
		public String b() {
			if (uri == null)
				return null;
			return "file".equals(uri.getScheme()) || uri.getScheme() == null ? uri.getPath() : uri.toString();
		}
	}
}

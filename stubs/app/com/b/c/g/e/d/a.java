// Stand-in for the obfuscated PDF library's image factory and image object com.b.c.g.e.d.a: a(doc, bitmap)
// takes the bitmap's pixels (as RGB, deflated) so the bitmap may be reused at once.
package com.b.c.g.e.d;

import android.graphics.Bitmap;

import com.b.c.g.c_2;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

public class a {
	public final int width;
	public final int height;
	public final byte[] data;

	private a(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}

	public static a a(c_2 doc, Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] row = new int[w];
		byte[] rgb = new byte[w * 3];
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DeflaterOutputStream os = new DeflaterOutputStream(bo);
		try {
			for (int y = 0; y < h; y++) {
				bitmap.getPixels(row, 0, w, 0, y, w, 1);
				for (int x = 0, p = 0; x < w; x++) {
					int c = row[x];
					int al = c >>> 24;
					// transparent pixels are put on white, as a page shows them
					rgb[p++] = (byte) (((c >> 16 & 0xff) * al + 255 * (255 - al)) / 255);
					rgb[p++] = (byte) (((c >> 8 & 0xff) * al + 255 * (255 - al)) / 255);
					rgb[p++] = (byte) (((c & 0xff) * al + 255 * (255 - al)) / 255);
				}
				os.write(rgb);
			}
			os.close();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return new a(w, h, bo.toByteArray());
	}
}

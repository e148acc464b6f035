/*
 * Picks a power-of-two decode sample size so that large images shrink while both sides stay above
 * a limit. The limit is the larger screen side, but never less than 320 times densityBase.
 */
package com.selrara.fiinote.editor.core;

import android.graphics.ImageDecoder;
import android.util.Size;

import com.selrara.fiinote.storage.AppSettings;

final class SampleSizeListener implements ImageDecoder.OnHeaderDecodedListener
{
	@Override
	public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source)
	{
		Size size = info.getSize();
		int max = Math.max(AppSettings.screenWidth, AppSettings.screenHeight);
		max = Math.max(max, (int)(AppSettings.densityBase * 320));
		int w = size.getWidth(), h = size.getHeight();
		// 按2的倍数缩小，直到宽或高不大于max
		int sampleSize = 1;
		// Each pass halves first, then doubles the sample only if both halves still exceed max.
		// E.g. 8000x6000 with max 2400 gives 2 (4000x3000), and an image not over twice max on
		// both sides stays at 1.
		do
		{
			w >>= 1;
			h >>= 1;
			if(w > max && h > max)
				sampleSize <<= 1;
			else
				break;
		} while(true);
		decoder.setTargetSampleSize(sampleSize);
	}
}

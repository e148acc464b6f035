// Stand-in for com.android.cong.mediaeditdemo.audiomux.LameUtil (a JNI wrapper of libmp3lame, not served
// here). It hands the work to the pure Java LAME port de.sciss:jump3r (Maven Central, de.sciss:jump3r:1.0.5),
// so the files written are real MP3. The pom needs that dependency.
package com.android.cong.mediaeditdemo.audiomux;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class LameUtil {
	private static LameEncoder encoder;
	private static int channels = 1;
	private static byte[] pcm = new byte[0];

	// the native wrapper needs System.loadLibrary("mp3lame"); here the Java encoder must be on the class path
	public static void loadLibrary() {
		try {
			Class.forName("de.sciss.jump3r.lowlevel.LameEncoder");
		} catch (ClassNotFoundException e) {
			throw new UnsatisfiedLinkError("no mp3 encoder: " + e.getMessage());
		}
	}

	public static synchronized void init(int inSampleRate, int inChannel, int outSampleRate, int outBitrate, int quality) {
		close();
		channels = inChannel < 1 ? 1 : inChannel;
		AudioFormat fmt = new AudioFormat(inSampleRate, 16, channels, true, false);
		// lame's quality runs 0 (best) to 9; the encoder's the same way
		encoder = new LameEncoder(fmt, outBitrate, channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
				quality, false);
	}

	public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
		if (encoder == null)
			init(44100, bufferRight == null || bufferRight == bufferLeft ? 1 : 2, 44100, 32, 7);
		int len = samples * 2 * channels;
		if (pcm.length < len)
			pcm = new byte[len];
		int p = 0;
		for (int i = 0; i < samples; i++) {
			short l = bufferLeft[i];
			pcm[p++] = (byte) l;
			pcm[p++] = (byte) (l >> 8);
			if (channels == 2) {
				short r = bufferRight[i];
				pcm[p++] = (byte) r;
				pcm[p++] = (byte) (r >> 8);
			}
		}
		try {
			return encoder.encodeBuffer(pcm, 0, len, mp3buf);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	public static synchronized int flush(byte[] mp3buf) {
		if (encoder == null)
			return 0;
		return encoder.encodeFinish(mp3buf);
	}

	public static synchronized void close() {
		if (encoder != null) {
			encoder.close();
			encoder = null;
		}
	}
}

package com.selrara.fiirecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
	private File dir;
	// with gap set, each take is silent from its first second for two and a half
	private volatile boolean gap;
	// what the microphone has handed out since the last start, in samples
	private volatile long heard;
	private volatile long startNs;

	@Before
	public void setUp() {
		StoragePaths.initPaths(RuntimeEnvironment.getApplication());
		dir = new File(StoragePaths.getStoragePath() + "fiirecorder");
		for (File f : dir.exists() ? dir.listFiles() : new File[0])
			f.delete();
		// a microphone that hands out a 440 Hz tone (or silence) at the pace a real one does
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				long pos = heard;
				if (pos == 0)
					startNs = System.nanoTime();
				for (int i = 0; i < size; i++, pos++)
					a[off + i] = gap && pos >= 44100 && pos < 3.5 * 44100 ? 0 : (short) (8000 * Math.sin(2 * Math.PI * 440 * pos / 44100.0));
				long wait = startNs + pos * 1000000000L / 44100 - System.nanoTime();
				if (wait > 0)
					try {
						Thread.sleep(wait / 1000000, (int) (wait % 1000000));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				heard = pos;
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	// waits (10 s at most) until the microphone has handed out that many seconds
	private void hear(double seconds) throws InterruptedException {
		for (int i = 0; i < 1000 && heard < seconds * 44100; i++)
			Thread.sleep(10);
		assertTrue(heard >= seconds * 44100);
	}

	private ServiceController<RecordService> start() {
		heard = 0;
		ServiceController<RecordService> c = Robolectric.buildService(RecordService.class,
				new Intent().putExtra("MSG", "START")).create();
		c.startCommand(0, 1);
		return c;
	}

	// walks the MPEG layer III frame headers to the end of the file; returns the seconds they hold
	private static double mp3Seconds(File f) throws Exception {
		int[][] kbps = { { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
				{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } };
		int[] rates = { 44100, 48000, 32000 };
		byte[] b = Files.readAllBytes(f.toPath());
		int p = 0;
		double seconds = 0;
		while (p + 4 <= b.length) {
			assertTrue("frame sync at " + p, (b[p] & 0xff) == 0xff && (b[p + 1] & 0xe6) == 0xe2);
			int v1 = (b[p + 1] >> 3) & 1, rate = rates[(b[p + 2] >> 2) & 3] >> (((b[p + 1] >> 4) & 1) == 0 ? 2 : 1 - v1);
			p += (72 << v1) * 1000 * kbps[v1][(b[p + 2] >> 4) & 15] / rate + ((b[p + 2] >> 1) & 1);
			seconds += (576 << v1) / (double) rate;
		}
		assertEquals("last frame ends the file", b.length, p);
		return seconds;
	}

	@Test
	public void recordsMp3OfTheRecordedLengthWithStamps() throws Exception {
		ServiceController<RecordService> c = start();
		assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
		hear(1.5);
		c.withIntent(new Intent().putExtra("MSG", "STOP")).startCommand(0, 2);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();

		String[] fir = new String(Files.readAllBytes(new File(dir, "record.fir").toPath())).split(";", -1);
		String[] stamps = fir[0].split(",");
		assertEquals(2, stamps.length);
		double took = (Long.parseLong(stamps[1]) - Long.parseLong(stamps[0])) / 1000.0;
		assertTrue(took >= 1.5);
		assertEquals(took, mp3Seconds(new File(dir, "record.mp3")), 0.3);

		// started again: the take without a pause is read back and the next one goes on its end
		c = start();
		hear(1);
		c.withIntent(new Intent().putExtra("MSG", "STOP")).startCommand(0, 2);
		c.destroy();
		assertEquals(took + 1, mp3Seconds(new File(dir, "record.mp3")), 0.6);
	}

	@Test
	public void binderReportsTimeAndSizeRenamesAndDeletes() throws Exception {
		ServiceController<RecordService> c = start();
		IRecordService s = new RecordServiceProxy(c.get().onBind(new Intent()));
		for (int i = 0; i < 50 && s.getRecorderTime() < 1; i++)
			Thread.sleep(100);
		assertTrue(s.isRecording());
		assertEquals(1, s.getRecorderTime());
		s.stopRecord();
		assertFalse(s.isRecording());
		File mp3 = new File(dir, "record.mp3");
		assertEquals(mp3.getPath(), s.getPathCur());
		assertTrue(s.isFile());
		assertEquals(mp3.length(), s.getFileSize());
		assertTrue(s.getFileSize() > 1000);

		String kept = s.renameAudio();
		assertTrue(new File(kept).isFile());
		assertTrue(new File(kept.replace(".mp3", ".fir")).isFile());
		assertFalse(s.isFile());
		assertEquals(0, s.getRecorderTime());
		assertNull(s.renameAudio());

		heard = 0;
		c.startCommand(0, 2);
		hear(0.3);
		s.deleteAudio();
		assertFalse(mp3.exists());
		assertFalse(new File(dir, "record.fir").exists());
		assertFalse(s.isFile());
		assertTrue(new File(kept).isFile());
	}

	@Test
	public void silenceCountsAsPauseAndAnotherTakeAppendsAfterRestart() throws Exception {
		gap = true;
		ServiceController<RecordService> c = start();
		hear(4);
		IRecordService s = new RecordServiceProxy(c.get().onBind(new Intent()));
		s.stopRecord();
		c.destroy();
		// nothing below the dB threshold is written; the silent seconds are a pause
		File mp3 = new File(dir, "record.mp3");
		double first = mp3Seconds(mp3);
		assertEquals(1.5, first, 0.6);
		assertEquals("2", new String(Files.readAllBytes(new File(dir, "record.fir").toPath())).split(";", -1)[1]);

		// a new service reads record.fir back; the next take goes on the end of the same file
		c = start();
		s = new RecordServiceProxy(c.get().onBind(new Intent()));
		gap = false;
		hear(1);
		s.stopRecord();
		assertEquals(first + 1, mp3Seconds(mp3), 0.6);
		String[] fir = new String(Files.readAllBytes(new File(dir, "record.fir").toPath())).split(";", -1);
		assertEquals(4, fir[0].split(",").length);
		assertEquals(2, fir[1].split(",").length);
	}

	@Test
	public void withoutTheEncoderNothingIsRecorded() {
		// what a failed load of the encoder library leaves
		RecordService.unsupported = true;
		try {
			ServiceController<RecordService> c = start();
			assertTrue(shadowOf(c.get()).isStoppedBySelf());
			assertEquals(c.get().getString(R.string.prompt_device_not_supported), ShadowToast.getTextOfLatestToast());
			assertFalse(c.get().isRecording());
			assertFalse(new File(dir, "record.mp3").exists());
		} finally {
			RecordService.unsupported = false;
		}
	}
}

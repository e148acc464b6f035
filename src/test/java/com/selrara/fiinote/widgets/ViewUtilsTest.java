/*
 * Writes strings, including null and empty, plus numeric fields through ViewUtils into one stream
 * and reads them back in the same order. It then checks raw offsets with getInt and getLong. A
 * second test feeds cut or corrupt input and expects IOException. Each reader takes only its own
 * field's bytes, so a reader out of order shifts every later field.
 */
package com.selrara.fiinote.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The binary codec as index files and the sync protocol use it: one shared buffer, fields in order.
@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

	@Test
	public void binaryHelpersReadBackWhatTheyWrote() throws IOException {
		// Eight bytes fits the widest fixed field, a long; the 26-byte string still round-trips
		// through this same array.
		byte[] buf = new byte[8];
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ViewUtils.writeString(os, "##notes/##Einkäufe 中文", buf);
		ViewUtils.writeString(os, null, buf);
		ViewUtils.writeString(os, "", buf);
		ViewUtils.writeLong(os, 1765900000123L, buf);
		ViewUtils.writeInt(os, -7, buf);
		ViewUtils.writeShort(os, (short) -2, buf);
		ViewUtils.writeFloat(os, 2.5f, buf);
		byte[] data = os.toByteArray();

		ByteArrayInputStream is = new ByteArrayInputStream(data);
		assertEquals("##notes/##Einkäufe 中文", ViewUtils.readString(is, buf));
		assertNull(ViewUtils.readString(is, buf));
		assertEquals("", ViewUtils.readString(is, buf));
		assertEquals(1765900000123L, ViewUtils.readLong(is, buf));
		assertEquals(-7, ViewUtils.readInt(is, buf));
		assertEquals(-2, ViewUtils.readShort(is, buf));
		assertEquals(2.5f, ViewUtils.readFloat(is, buf), 0f);
		// End of stream here shows the reads took exactly the bytes that were written.
		assertEquals(-1, is.read());

		// big-endian, strings as their UTF-8 byte count then the bytes
		assertArrayEquals(new byte[] { 0, 0, 0, 26 }, java.util.Arrays.copyOf(data, 4));
		// The 4-byte length plus 26 string bytes gives 30, and the null and empty strings take 4
		// bytes each, so the long starts at 38 and the int at 46.
		assertEquals(-7, ViewUtils.getInt(data, 30 + 4 + 4 + 8));
		assertEquals(1765900000123L, ViewUtils.getLong(data, 30 + 4 + 4));
	}

	@Test
	public void cutOrDamagedDataIsAnErrorNotAValue() {
		byte[] buf = new byte[8];
		byte[][] bad = {
				{ 0, 0, 1 }, // an int cut short
				{ 0, 0, 0, 9, 'a', 'b' }, // a string longer than what follows
				{ 0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xf0, 'x' }, // a damaged length
		};
		for (byte[] b : bad) {
			try {
				ViewUtils.readString(new ByteArrayInputStream(b), buf);
				// Reaching this line means damaged bytes came back as a string instead of
				// throwing.
				fail("read " + b.length + " bytes as a string");
			} catch (IOException e) {
			}
		}
		try {
			// Seven bytes is one short of a long.
			ViewUtils.readLong(new ByteArrayInputStream(new byte[7]), buf);
			fail();
		} catch (IOException e) {
		}
	}
}

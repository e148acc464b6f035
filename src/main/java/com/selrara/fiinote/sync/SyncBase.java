package com.selrara.fiinote.sync;

/**
 * Base of the server replies. A reply starts with a 3-byte header: byte 0 then the result code as a
 * big-endian short; 0 is OK. No reply at all counts as 3 (network).
 */
public class SyncBase {
	// scratch buffer for the sync calls, which run one at a time on the sync thread
	public static final byte[] buf = new byte[8192];
	public int resultCode;

	public static int readResultCode(byte[] data) {
		if (data == null || data.length < 3)
			return 3;
		return ((data[1] & 0xff) << 8) | (data[2] & 0xff);
	}
}

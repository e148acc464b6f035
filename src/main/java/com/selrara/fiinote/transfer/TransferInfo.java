/*
 * Plain holder for a transfer's version, files, total size, sender, receiver, key and iv.
 */
package com.selrara.fiinote.transfer;

public final class TransferInfo
{
	public int version;
	public FileInfo[] files;
	public long totalSize;
	public String sender;
	public String receiver;

	public byte[] key, iv;
}

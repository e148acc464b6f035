/*
 * Plain holder pairing an attachment's name and path with its raw bytes.
 */
package com.selrara.fiinote.transfer;

public final class Attachment
{
	public String name;
	public String path;
	public byte[] data;

	public Attachment(String name, String path, byte[] data)
	{
		this.name = name;
		this.path = path;
		this.data = data;
	}
}

/*
 * Plain holder for one transferred file's title, digest, size and file.
 */
package com.selrara.fiinote.transfer;

import java.io.File;

//file information struct
public final class FileInfo
{
	public String title;

	public byte[] digest;
	public int size;

	public File file;
}

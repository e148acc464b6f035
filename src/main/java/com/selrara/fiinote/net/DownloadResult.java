package com.selrara.fiinote.net;

/**
 * What HttpClient.fetchUrl got: its kind code, the saved file's path, the bytes kept in memory
 * and the text's charset.
 */
public final class DownloadResult {
	public final int code;
	public String path;
	public byte[] data;
	public String charset;

	public DownloadResult(int code) {
		this.code = code;
	}
}

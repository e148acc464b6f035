package com.selrara.fiinote.capture;

/**
 * The first file an export wrote and its size in pixels (height 0 when several pages were joined).
 */
final class ExportResult {
	final String path;
	final int width;
	final int height;

	ExportResult(String path, int width, int height) {
		this.path = path;
		this.width = width;
		this.height = height;
	}
}

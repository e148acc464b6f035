package com.selrara.fiinote.capture;

/**
 * An export that renders pages for a preview (exportPages) and, once the preview is accepted, saves or
 * shares them (restart).
 */
interface ExportJob {
	ExportResult exportPages(boolean layout, boolean background, boolean format, int quality, int mode, String target,
			boolean share, boolean fit, boolean sized, int width, int height);

	void restart();
}

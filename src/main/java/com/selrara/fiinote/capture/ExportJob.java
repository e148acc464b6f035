package com.selrara.fiinote.capture;

/**
 * An export that renders pages for a preview (exportPages) and, once the preview is accepted, saves or
 * shares them (restart).
 */
interface ExportJob {
	ExportResult exportPages(boolean a, boolean b, boolean c, int d, int e, String f, boolean g, boolean h, boolean i,
			int width, int height);

	void restart();
}

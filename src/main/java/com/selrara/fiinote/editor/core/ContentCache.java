package com.selrara.fiinote.editor.core;

import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.storage.AppSettings;

/**
 * The drawing layer of the page just loaded into the editor, with its bounds worked out once the
 * page text is in place.
 */
public final class ContentCache {
	private static ItemLayer loaded;

	public static void load(ItemLayer layer) {
		loaded = layer;
		if (layer != null && AppSettings.currentNote != null) {
			layer.recomputeBounds(AppSettings.currentNote);
		}
	}

	/** Forgets the loaded layer (the editor is released). */
	public static void clearCache() {
		loaded = null;
	}
}

/*
 * Draws group items (type 60) by passing each child to the renderer registered for that child's
 * own type, once for the visible page and once for the hit-test picture. The group holds no
 * drawing state; it relies on C to look up a renderer for every child type.
 */
package com.selrara.fiinote.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.text.TextPaint;

import com.selrara.fiinote.storage.NoteConfig;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.ItemKinds;
import com.selrara.fiinote.model.NoteItem;

/** Groups (60): their children drawn in order with their own kinds. */
public final class GroupKind extends ItemKinds {

	public GroupKind() {
		super(60);
	}

	@Override
	public void draw(final Context context, final Constants C, final Canvas canvas, final NoteItem item, final Path path, final float zoom,
			final TextPaint textStyle, final NoteConfig pageInfo, final boolean nightMode, final int width, final boolean preview) {
		// Children are drawn in list order, so a later child paints over an earlier one where they
		// overlap.
		for (final NoteItem c : ((ElementChange) item).children)
			C.getRenderer(c.type).draw(context, C, canvas, c, path, zoom, textStyle, pageInfo, nightMode, width, preview);
	}

	@Override
	public void drawItem(final Context context, final Constants C, final Canvas canvas, final NoteItem item, final Path path, final int index,
			final float scale) {
		// Every child is painted with the group's own index, so a hit on any child resolves to the
		// group rather than to the child.
		for (final NoteItem c : ((ElementChange) item).children)
			C.getRenderer(c.type).drawItem(context, C, canvas, c, path, index, scale);
	}
}

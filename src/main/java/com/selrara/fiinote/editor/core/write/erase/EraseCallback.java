package com.selrara.fiinote.editor.core.write.erase;

import android.content.Context;

/**
 * Remembers where each stroke of the write area was written (the scroll offset at the time)
 * and which strokes an erase took, so an erase can be told apart per stroke and undone.
 */
public final class EraseCallback {
	private int[] offsets = new int[32];
	private boolean[] erased = new boolean[32];
	private int count;
	public int lastEraseId = -1;

	public EraseCallback(final Context context) {
	}

	/** Records the scroll offset the stroke with that index was written at. */
	public final void addStroke(final int scrollOffset, final int index) {
		ensure(index + 1);
		offsets[index] = scrollOffset;
		erased[index] = false;
		count = Math.max(count, index + 1);
	}

	/** Called by StrokeRenderer.eraseStrokes once for each stroke the erase takes. */
	public final void onErase(final int eraseId, final int stroke, final int strokeCount) {
		ensure(stroke + 1);
		erased[stroke] = true;
		lastEraseId = eraseId;
	}

	public final boolean isErased(final int stroke) {
		return stroke < count && erased[stroke];
	}

	public final int offsetOf(final int stroke) {
		return stroke < count ? offsets[stroke] : 0;
	}

	public final void clear() {
		count = 0;
		lastEraseId = -1;
	}

	private void ensure(final int n) {
		if (n > offsets.length) {
			final int size = Math.max(n, offsets.length * 2);
			offsets = java.util.Arrays.copyOf(offsets, size);
			erased = java.util.Arrays.copyOf(erased, size);
		}
	}
}

package com.selrara.fiinote.editor.core.write;

/**
 * Strokes of the write area that overlap horizontally and so make one glyph block; finish()
 * copies their vertex data out of the renderer.
 */
final class StrokeChunk {
	private final StrokeRenderer owner;
	private int[] strokes;
	private int strokeCount;
	StrokeChunk prev, next;
	short minX, minY, maxX, maxY;
	/** Number of vertex shorts the chunk holds. */
	int size;
	short[] data;
	int[] pointCounts;
	boolean hasColor;
	int color;

	StrokeChunk(final StrokeRenderer owner, final int capacity, final int first) {
		this.owner = owner;
		strokes = new int[Math.max(4, capacity)];
		minX = minY = Short.MAX_VALUE;
		maxX = maxY = Short.MIN_VALUE;
		addStroke(first);
	}

	final void addStroke(final int index) {
		if (strokeCount == strokes.length) {
			final int[] n = new int[strokeCount * 2];
			System.arraycopy(strokes, 0, n, 0, strokeCount);
			strokes = n;
		}
		strokes[strokeCount++] = index;
		final int si = index * 9;
		final int[] info = owner.strokeInfo;
		minX = (short) Math.min(minX, info[si + 3]);
		minY = (short) Math.min(minY, info[si + 4]);
		maxX = (short) Math.max(maxX, info[si + 5]);
		maxY = (short) Math.max(maxY, info[si + 6]);
		size += info[si + 2] - info[si + 1];
	}

	/** Takes the other chunk's strokes (the caller unlinks it). */
	final void merge(final StrokeChunk other) {
		for (int i = 0; i < other.strokeCount; i++)
			addStroke(other.strokes[i]);
	}

	/** Copies the strokes' vertex data in stroke order. */
	final void finish() {
		java.util.Arrays.sort(strokes, 0, strokeCount);
		final int[] info = owner.strokeInfo;
		int total = 0;
		for (int i = 0; i < strokeCount; i++)
			total += info[strokes[i] * 9 + 2] - info[strokes[i] * 9 + 1];
		data = new short[total];
		pointCounts = new int[strokeCount];
		int at = 0;
		color = info[strokes[0] * 9 + 8];
		hasColor = false;
		for (int i = 0; i < strokeCount; i++) {
			final int si = strokes[i] * 9;
			System.arraycopy(owner.vertexData, info[si + 1], data, at, info[si + 2] - info[si + 1]);
			at += info[si + 2] - info[si + 1];
			pointCounts[i] = info[si];
			if (info[si + 8] != color)
				hasColor = true;
		}
	}
}

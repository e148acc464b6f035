/*
 * Holds one target with its scale, offsets and pivot for TransformGroupAction, which reads and
 * rewrites these fields directly; the constructor always sets skew to 0.
 */
package com.selrara.fiinote.editor.action;

import com.selrara.fiinote.model.NoteItem;

public final class TransformItem {
	float scale, skew;
	float offsetX, offsetY;
	float pivotX, pivotY;
	NoteItem target;
	public TransformItem(NoteItem target, float scale, float offsetX, float offsetY, float pivotX, float pivotY) {
		this.target = target;
		this.scale = scale;
		this.skew = 0;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
	}
}

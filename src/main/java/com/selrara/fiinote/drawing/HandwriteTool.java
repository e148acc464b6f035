package com.selrara.fiinote.drawing;

import com.selrara.fiinote.pen.DrawableResolver;

/** Ink written on the page from the input method (type 20), with pen pressure. */
public final class HandwriteTool extends DrawableResolver {

	public HandwriteTool() {
		super(20, 0xff000000, 3);
		pressureSensitive = true;
	}
}

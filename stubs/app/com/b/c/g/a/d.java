// Stand-in for the obfuscated PDF library's rectangle com.b.c.g.a.d: a page size in points.
package com.b.c.g.a;

public class d {
	public final float a;
	public final float b;

	public d(float width, float height) {
		a = width;
		b = height;
	}
}

// Stand-in for the obfuscated PDF library's page class com.b.c.g.e_2: a(box) sets the media box.
package com.b.c.g;

import com.b.c.g.a.d;

import java.util.ArrayList;
import java.util.List;

public class e_2 {
	d box = new d(612, 792);
	final List<Placed> images = new ArrayList<Placed>();

	public void a(d mediaBox) {
		box = mediaBox;
	}

	public d b() {
		return box;
	}

	static final class Placed {
		com.b.c.g.e.d.a image;
		float x, y, w, h;
	}
}

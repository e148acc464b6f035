// Stand-in for the obfuscated PDF library's page content stream com.b.c.g.f_2: a(image, w, h) places the
// image at the page's lower left corner at the given size in points.
package com.b.c.g;

import com.b.c.g.e.d.a;

import java.io.Closeable;
import java.io.IOException;

public class f_2 implements Closeable {
	private e_2 page;

	public f_2(c_2 doc, e_2 page) {
		this.page = page;
	}

	public void a(a image, float width, float height) throws IOException {
		if (page == null)
			throw new IOException("content stream closed");
		e_2.Placed p = new e_2.Placed();
		p.image = image;
		p.w = width;
		p.h = height;
		page.images.add(p);
	}

	public void close() throws IOException {
		page = null;
	}
}

// Stand-in for the obfuscated PDF library's document class com.b.c.g.c_2 (a PDFBox-like API, not served
// here), with the members editor.render.NoteExporter.exportToDocument calls: b() the catalog, whose a()
// is the page list. Pages hold images drawn by f_2; save() writes a plain PDF 1.4 file with the images
// as deflated RGB image objects.
package com.b.c.g;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class c_2 {
	final List<e_2> pages = new ArrayList<e_2>();
	private final Catalog catalog = new Catalog();

	public Catalog b() {
		return catalog;
	}

	public int getNumberOfPages() {
		return pages.size();
	}

	public void save(File file) throws IOException {
		OutputStream os = new FileOutputStream(file);
		try {
			save(os);
		} finally {
			os.close();
		}
	}

	public void save(OutputStream out) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		write(bo, "%PDF-1.4\n");
		// objects: 1 catalog, 2 page tree, then per page: page, contents, one per image
		int next = 3;
		int[] pageObj = new int[pages.size()];
		for (int i = 0; i < pages.size(); i++) {
			pageObj[i] = next;
			next += 2 + pages.get(i).images.size();
		}
		offsets.add(bo.size());
		write(bo, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
		offsets.add(bo.size());
		StringBuilder kids = new StringBuilder();
		for (int p : pageObj)
			kids.append(p).append(" 0 R ");
		write(bo, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n");
		for (int i = 0; i < pages.size(); i++) {
			e_2 page = pages.get(i);
			int po = pageObj[i];
			StringBuilder res = new StringBuilder();
			StringBuilder content = new StringBuilder();
			for (int k = 0; k < page.images.size(); k++) {
				e_2.Placed im = page.images.get(k);
				res.append("/Im").append(k).append(' ').append(po + 2 + k).append(" 0 R ");
				content.append("q ").append(im.w).append(" 0 0 ").append(im.h).append(' ').append(im.x).append(' ')
						.append(im.y).append(" cm /Im").append(k).append(" Do Q\n");
			}
			offsets.add(bo.size());
			write(bo, po + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.box.a + " " + page.box.b
					+ "] /Resources << /XObject << " + res + ">> >> /Contents " + (po + 1) + " 0 R >>\nendobj\n");
			byte[] cb = content.toString().getBytes(StandardCharsets.US_ASCII);
			offsets.add(bo.size());
			write(bo, (po + 1) + " 0 obj\n<< /Length " + cb.length + " >>\nstream\n");
			bo.write(cb);
			write(bo, "\nendstream\nendobj\n");
			for (int k = 0; k < page.images.size(); k++) {
				com.b.c.g.e.d.a img = page.images.get(k).image;
				offsets.add(bo.size());
				write(bo, (po + 2 + k) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + img.width + " /Height " + img.height
						+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + img.data.length
						+ " >>\nstream\n");
				bo.write(img.data);
				write(bo, "\nendstream\nendobj\n");
			}
		}
		int xref = bo.size();
		write(bo, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int off : offsets)
			write(bo, String.format("%010d 00000 n \n", off));
		write(bo, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		bo.writeTo(out);
	}

	public void close() {
		pages.clear();
	}

	private static void write(ByteArrayOutputStream bo, String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		bo.write(b, 0, b.length);
	}

	public class Catalog {
		private final Pages list = new Pages();

		public Pages a() {
			return list;
		}
	}

	public class Pages {
		public void a(e_2 page) {
			pages.add(page);
		}

		public int b() {
			return pages.size();
		}
	}
}

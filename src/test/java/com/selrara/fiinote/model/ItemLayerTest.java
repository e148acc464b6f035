/*
 * Checks that an ItemLayer written through TextWriter and read back through TextReader gives the
 * same items, group children, frames and page style. Both tests go through roundTrip, which writes
 * into an in-memory string and parses that string into a fresh layer. Each assertion therefore
 * compares what write produced with what read rebuilt. The second test also hands read a short
 * header and expects an IOException.
 */
package com.selrara.fiinote.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.util.TextReader;
import com.selrara.fiinote.util.TextWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemLayerTest {

	/**
	 * Serialises the layer and parses the text into a new ItemLayer. The read arguments other than
	 * the reader are the same on every call, so the result depends only on the text that write
	 * produced.
	 */
	private static ItemLayer roundTrip(final ItemLayer layer) throws IOException {
		final StringWriter out = new StringWriter();
		layer.write(new TextWriter(out), null);
		final ItemLayer back = new ItemLayer();
		back.read("dir", "name", new TextReader(new BufferedReader(new StringReader(out.toString()))), null, 0, true, null, 0, null);
		return back;
	}

	@Test
	public void everyItemKindReadsBackAsWritten() throws IOException {
		final ItemLayer layer = new ItemLayer();
		// Pen stroke of type 0 with two points. After the round trip its pointCount is 4 and
		// points[2] is 30, so the count is of array slots: two per point, with x at even indexes.
		final BoxItem pen = new BoxItem(0, 0xff112233, 3.5f);
		pen.addPoint(10, 20, (short) 100);
		pen.addPoint(30, 40, (short) 200);
		pen.label = new TextItem(new FiiSpannableStringBuilder("cap"));
		pen.updateBounds();
		layer.addItem(pen);
		final TextItem text = new TextItem(new FiiSpannableStringBuilder("hello"));
		text.width = 50;
		text.rtl = true;
		layer.addItem(text);
		layer.addItem(new TextItem(new FiiSpannableStringBuilder("")));
		// Attachment keyed by file name; only its key and width (70) are checked after reading.
		final AttachmentItem att = new AttachmentItem("pic.jpg", 5, 6, 70, 80);
		layer.addItem(att);
		// The group holds a line and a text item. It must come back with type 60 and both children
		// in order.
		final ElementChange group = new ElementChange();
		final BoxItem line = new BoxItem(2, 0xff000000, 1);
		line.addPoint(0, 0, (short) 0);
		line.addPoint(100, 0, (short) 0);
		group.children.add(line);
		group.children.add(new TextItem(new FiiSpannableStringBuilder("in group")));
		group.updateBounds();
		layer.addItem(group);
		final TextBoxState frame = new TextBoxState();
		frame.bounds.set(1, 2, 3, 4);
		frame.text = "frame";
		// Frames are stored apart from the item list and are checked through back.frames.
		layer.frames.add(frame, true);

		final ItemLayer back = roundTrip(layer);

		// The empty text item is dropped from the layer on write and not stored.
		assertEquals(4, layer.count);
		assertEquals(4, back.count);
		// Items come back as a linked list from head through next, in the order they were added:
		// pen, text, attachment, group.
		final BoxItem p = (BoxItem) back.head;
		assertEquals(0, p.type);
		assertEquals(0xff112233, p.color);
		assertEquals(3.5f, p.width, 0);
		assertEquals(4, p.pointCount);
		assertEquals(30f, p.points[2], 0);
		// pressures is indexed per point, not per slot: index 1 is the second point's 200.
		assertEquals(200, p.pressures[1]);
		assertEquals("cap", p.label.text.toString());
		final TextItem t = (TextItem) p.next;
		assertEquals("hello", t.text.toString());
		assertEquals(50, t.width);
		assertTrue(t.rtl);
		final AttachmentItem a = (AttachmentItem) t.next;
		assertEquals("pic.jpg", a.key);
		assertEquals(70, a.width);
		final ElementChange g = (ElementChange) a.next;
		assertEquals(60, g.type);
		assertEquals(2, g.children.size());
		assertEquals(100f, ((BoxItem) g.children.get(0)).points[2], 0);
		assertEquals("in group", ((TextItem) g.children.get(1)).text.toString());
		assertEquals(1, back.frames.count);
		assertEquals("frame", back.frames.boxes[0].text);
		assertEquals(4f, back.frames.boxes[0].bounds.bottom, 0);
	}

	@Test
	public void pageStyleHeadItemsAndVersion() throws IOException {
		// Without a page style the run of type 20 items at the head is not stored.
		final ItemLayer layer = new ItemLayer();
		// A type 20 item at the head of the list. The first round trip shows it is dropped when
		// the layer has no page style.
		final BoxItem style = new BoxItem(20);
		layer.addItem(style);
		final BoxItem pen = new BoxItem(0, 0xff000000, 2);
		pen.addPoint(1, 1, (short) 0);
		layer.addItem(pen);
		ItemLayer back = roundTrip(layer);
		assertEquals(1, back.count);
		// Only the pen survives, now at the head.
		assertEquals(0, ((NoteItem) back.head).type);
		assertNull(back.pageStyle);

		// With one, it is kept, and the page style comes back in whole dp.
		layer.pageStyle = new PageStyle();
		layer.pageStyle.imageName = "bg.png";
		layer.pageStyle.width = 200;
		layer.pageStyle.height = 300;
		// The same layer is written again, now with a page style, so the type 20 head item is kept
		// and the count is 2.
		back = roundTrip(layer);
		assertEquals(2, back.count);
		assertEquals("bg.png", back.pageStyle.imageName);
		// Only a positive width is asserted, since the existing comment notes the width comes back
		// converted to whole dp. maxX is expected to equal the 200 set above.
		assertTrue(back.pageStyle.width > 0);
		assertEquals(200f, back.maxX, 0);

		// A newer file version is refused.
		try {
			// The first line of this text is the version that read must refuse. fail() is reached
			// only if read returns normally.
			new ItemLayer().read("d", "n", new TextReader(new BufferedReader(new StringReader("4\n0\n0\n"))), null, 0, true, null, 0, null);
			fail();
		} catch (IOException expected) {
		}
	}
}

package com.selrara.fiinote.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.drawing.Constants;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.render.BitmapSaver;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.capture.ShareExporter;
import com.selrara.fiinote.model.item.PointNode;
import com.selrara.fiinote.storage.loading.LoadTask;
import com.selrara.fiinote.text.TextAttachments;
import com.selrara.fiinote.widgets.EntryList;
import com.selrara.fiinote.util.TextReader;
import com.selrara.fiinote.util.TextWriter;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.IOException;
import java.util.HashSet;

/**
 * The content layer of a note page: holds the page's items, its page style
 * and text boxes, and tracks the bounding box of its content.
 */
public final class ItemLayer extends EntryList {

	/**
	 * These rects are shared by all layers. drawWithTimeLimit and drawWithoutAttachments overwrite
	 * clipRect with the canvas clip, and drawWithOverlay reads it when drawAbove is set.
	 */
	public static Rect clipRect = new Rect();
	public static Rect touchRect = new Rect();
	public PageStyle pageStyle;
	public PageBounds frames = new PageBounds();
	public transient float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
	private transient EntryList cachedRoot = new EntryList();
	private transient boolean cacheStale = true;
	public transient boolean relayoutPending;
	/** The layer this one is nested in (a group being edited), null for a page's own layer. */
	public ItemLayer parent;
	private final transient EntryList anchors = new EntryList();

	public final EntryList getCache() {
		// The copy is rebuilt only when marked stale and always into the same list, so all callers
		// share one instance.
		if (cacheStale) {
			cacheStale = false;
			copyExcept(cachedRoot, null);
		}
		return cachedRoot;
	}

	public final void reset() {
		clear();
		frames.count = 0;
		frames.maxY = -Float.MAX_VALUE;
		frames.maxX = -Float.MAX_VALUE;
		maxY = maxX = -Float.MAX_VALUE;
		minY = minX = Float.MAX_VALUE;
		pageStyle = null;
	}

	public final boolean isEmpty() {
		// A layer that holds only a page style is not empty.
		return count == 0 && pageStyle == null;
	}

	public final boolean contains(final NoteItem item) {
		// The head has no prev link, so it is compared directly; every other linked item has one.
		return item != null && (head == item || item.prev != null);
	}

	public final void write(final TextWriter w, final com.selrara.fiinote.storage.NoteItem note) throws IOException {
		w.writeShort(3);

		boolean itemFlag;
		final float[] matrix = new float[9];
		if (pageStyle != null) {
			w.writeShort(1);
			itemFlag = true;
			final PageStyle s = pageStyle;
			w.writeString(s.imageName);
			w.writeShort((int) (s.width / AppSettings.density));
			w.writeShort((int) (s.height / AppSettings.density));
		} else {
			w.writeShort(0);
			itemFlag = false;
		}

		int itemCount = count;
		NoteItem child = (NoteItem)head;
		while (child != null) {
			final NoteItem next = (NoteItem)child.next;
			// A captioned box is written as two records, the box and then its caption as a type 40
			// record, so it counts twice.
			if (child instanceof BoxItem && ((BoxItem)child).hasCaption()) {
				itemCount++;
			} else if (child.type == 40 && (((TextItem)child).text == null || ((TextItem)child).text.length() == 0)) {
				// Writing changes the layer: empty text items are unlinked for good, not just left
				// out of the file. next was saved above, so the walk survives the unlink.
				remove(child);
				itemCount--;
			}
			child = next;
		}

		child = (NoteItem)head;
		// Without a page style, the run of type 20 items at the head is neither written nor
		// counted. Type 20 items further down are still written.
		if (!itemFlag) {
			while (child != null && child.type == 20) {
				itemCount--;
				child = (NoteItem)child.next;
			}
		}
		// The count covers the text box records written by frames as well as the items, and it
		// must match what read() consumes.
		w.writeInt(frames.count + itemCount);

		maxY = maxX = -Float.MAX_VALUE;
		minY = minX = Float.MAX_VALUE;

		while (child != null) {
			w.writeShort(child.type);
			child.write(w, matrix);
			if (child instanceof BoxItem && ((BoxItem)child).hasCaption()) {
				w.writeShort(40);
				((BoxItem)child).label.write(w, matrix);
			}

			expandBounds(child);

			child = (NoteItem)child.next;
		}

		updateBounds(pageStyle, note);
		frames.write(w);
	}

	public final void copyExcept(final EntryList output, final NoteItem except) {
		output.clear();

		NoteItem e = (NoteItem)head;
		while (e != null) {
			if (except != e) {
				e.appendCopyTo(output, false);
			}
			e = (NoteItem)e.next;
		}
	}

	public final void read(String dir, String name, final TextReader r, final com.selrara.fiinote.storage.NoteItem note, 
			int ab, final boolean flippable, final LoadTask bgLoading, final int viewW, final Paint.FontMetricsInt fontOrNull) throws IOException {
		reset();

		final int version = r.readShort();
		// Only versions up to 3 are read. Version 2 stores the record count as an int, older
		// versions as a short; version 3 keeps the spans of text items.
		if (version > 3) {
			throw new IOException();
		}

		final float[] m = new float[9];
		BoxItem lastBox = null;

		if (r.readShort() != 0) {
			pageStyle = new PageStyle();
			pageStyle.imageName = r.readString();
			pageStyle.dir = dir;
			// Sizes are stored in dp. Read rounds to the nearest pixel, while write() truncates:
			// at density 1.5 a stored 101 becomes 152 px, which writes back as 101.
			pageStyle.width = (int) (r.readShort() * AppSettings.density + 0.5f);
			pageStyle.height = (int) (r.readShort() * AppSettings.density + 0.5f);

			updateBounds(pageStyle, note);
		}
		
		final int n = version >= 2 ? r.readInt() : r.readShort();
		for (int i = 0; i < n; i++) {
			// A cancelled background load aborts with an IOException and leaves the layer partly
			// filled.
			if (bgLoading!=null && !bgLoading.active) {
				throw new IOException();
			}
			
			final Object obj = NoteItem.read(version, dir, name, r, ab, flippable, bgLoading, m, viewW, fontOrNull);
			if (obj != null) {
				if (obj instanceof TextBoxState) {
					final TextBoxState state = (TextBoxState)obj;
					frames.add(state, true);
				} else {
					final NoteItem item = (NoteItem) obj;
					boolean i1 = true;
					// Only a box whose caption is still set after reading claims the next record.
					// A type 40 record becomes its caption and is not added as an item; the
					// caption is null when that record's text is null. Any other record clears the
					// caption.
					if (lastBox != null) {
						if (item.type == 40) {
							lastBox.label = ((TextItem)item).text == null ? null : (TextItem)item;
							i1 = false;
						} else {
							lastBox.label = null;
						}
						lastBox = null;
					}
					
					if (i1) {
						addItem(item);
						if (item instanceof BoxItem) {
							final BoxItem box = (BoxItem)item;
							if (box.label != null) {
								lastBox = box;
							}
						}
					}
				}
			}
		}
		
		// getCache() keeps returning the old copy after addItem() until read() or update() marks
		// it stale.
		relayoutPending = false;
		cacheStale = true;
	}

	/** The vertices of every shape on the page, which new points snap to. */
	public final EntryList getAnchors() {
		collectAnchors(anchors, null);
		return anchors;
	}

	/** Adds the vertices of every item but except to out, as PointNodes. */
	public final void collectAnchors(final EntryList out, final NoteItem except) {
		PointNode.recycleAll(out);
		NoteItem e = (NoteItem) head;
		while (e != null) {
			if (e != except && e.type != 20)
				e.collectVertices(out, true);
			e = (NoteItem) e.next;
		}
	}

	/** Adds the file names referenced by this layer and its items to the provided set */
	public final void collectFiles(final HashSet<String> result, boolean content, String libDirName, boolean readProtected) {
		if (content == false) {
			// Add the page style image
			if (pageStyle != null) {
				result.add(pageStyle.imageName);
			}
		}

		// Add the files of all items
		NoteItem e = (NoteItem)head;
		while (e != null) {
			collectReferencedFiles(e, result, content, libDirName, readProtected);
			e = (NoteItem)e.next;
		}
	}

	/** Marks the layer for relayout, invalidates the cached copy and recomputes the bounds. */
	public final void update(final com.selrara.fiinote.storage.NoteItem note) {
		relayoutPending = true;
		cacheStale = true;
		recomputeBounds(note);
	}

	/**
	 * Collects the file names referenced by the item into the set. With a null
	 * set, only reports whether the item references local files.
	 * @return true if the set is not empty afterwards, or a file was found for a null set.
	 */
	public static boolean collectReferencedFiles(final NoteItem item, final HashSet<String> result, boolean content, String libDirName, boolean readProtected) {
		if (item instanceof AttachmentItem) {
			if (content) {
				if (((AttachmentItem)item).width != 0 && ((AttachmentItem)item).key != null) {
					final String filename = AttachmentItem.toFileName(((AttachmentItem)item).key);
					// In content mode .jpg files are left out. Bare names are resolved under
					// libDirName and skipped when it is null; names with a path separator are used
					// as given.
					if (!filename.endsWith(".jpg")) {
						if (filename.indexOf('/') == -1 && filename.indexOf('\\') == -1) {
							if (libDirName != null) {
								final String path = ShareExporter.toShareablePath(libDirName + "/" + filename);
								if (path != null) {
									if (result == null) {
										return true;
									}
									result.add(path);
								}
							}
						} else {
							final String path = ShareExporter.toShareablePath(filename);
							if (path != null) {
								if (result == null) {
									return true;
								}
								result.add(path);
							}
						}
					}
				}
				// The result reflects the whole set, not only this item.
				return result == null ? false : !result.isEmpty();
			} else {
				if (((AttachmentItem)item).width != 0 && ((AttachmentItem)item).key != null) {
					final String filename = AttachmentItem.toFileName(((AttachmentItem)item).key);
					// Without content only bare names count. Each is added together with a .jpg of
					// the same base name, unless it is a .jpg itself.
					if (filename.indexOf('/') == -1 && filename.indexOf('\\') == -1) {
						if (result == null) {
							return true;
						}
						result.add(filename);
						final String extension = ViewUtils.getExtension(filename);
						if (!filename.endsWith(".jpg"))
							result.add(filename.substring(0, filename.length() - extension.length()) + ".jpg");
					}
				}
				return result == null ? false : !result.isEmpty();
			}
		}

		final FiiSpannableStringBuilder text = ItemKinds.textOf(item);
		if (text != null) {
			return TextAttachments.collectReferencedFiles(text, result, content, libDirName);
		}
		
		if (item instanceof ElementChange) {
			final ElementChange ec = (ElementChange)item;
			// The group's background file counts only when readProtected is set; its children are
			// always checked with it off.
			if (readProtected&&ec.backgroundFile != null) {
				if (result == null) {
					return true;
				}
				if (content == false) {
					result.add(ec.backgroundFile);
				}
			}

			for (final NoteItem child : ec.children) {
				if (collectReferencedFiles(child, result, content, libDirName, false)) {
					if (result == null) {
						return true;
					}
				}
			}
		}
		return result == null ? false : !result.isEmpty();
	}

	public final void addItem(final NoteItem item) {
		// Grow layer bounding box based on new item's bounds
		expandBounds(item);

		super.add(item);
	}

	/** Links the item in at the index (count appends); false when the index is past the end. */
	public final boolean insert(final int index, final NoteItem item) {
		if (index < 0 || index > count)
			return false;
		insertAfter(index == 0 ? null : get(index - 1), item);
		expandBounds(item);
		cacheStale = true;
		return true;
	}

	public final boolean isComplex() {
		// count includes type 20 items, so a layer holding many of them passes this test yet may
		// still score low below.
		if (count < 10) {
			return false;
		}
		
		NoteItem e = (NoteItem)head;
		while (e!=null && e.type==20)
			e = (NoteItem)e.next;

		// Only items of type 20?
		if (e == null)
			return false;

		// Up to 100 items the summed complexity decides; above 100 the layer counts as complex
		// without a scan.
		if (count <= 100) {
			int n = 0;
			while (e != null) {
				n = ElementChange.addComplexity(e,n);
				if (n > 100)
					return true;
				e = (NoteItem)e.next;
			}
			return false;
		}

		return true;
	}

	/** Grows the bounds to contain the given item; items of type 20 are ignored */
	private void expandBounds(final NoteItem item) {
		// Type 20 items never widen the bounds. A layer with no other items keeps max below min.
		if (item.type != 20) {
			if (item.bounds.right > maxX) {
				maxX = item.bounds.right;
			}
			if (item.bounds.bottom > maxY) {
				maxY = item.bounds.bottom;
			}
			if (item.bounds.left < minX) {
				minX = item.bounds.left;
			}
			if (item.bounds.top < minY) {
				minY = item.bounds.top;
			}
		}
	}

	/**
	 * Recomputes this layer's bounding box from all its items and its page
	 * style (if any). Affected value: maxX,maxY,minX,minY.
	 **/
	public final void recomputeBounds(final com.selrara.fiinote.storage.NoteItem note) {
		maxY = maxX = -Float.MAX_VALUE;
		minY = minX = Float.MAX_VALUE;

		NoteItem e=(NoteItem)head;
		while(e!=null) {
			expandBounds(e);
			e=(NoteItem)e.next;
		}

		updateBounds(pageStyle,note);
	}

	/**
	 * Expands this layer's bounding box to contain the page defined by the
	 * supplied pageStyle (if any), scaled by the note's zoom.
	 **/
	private void updateBounds(final PageStyle pageStyle, final com.selrara.fiinote.storage.NoteItem note) {
		if (pageStyle != null) {
			// The page sits at the origin, and its pixel size is divided by the zoom: a 720 px
			// wide page at zoom 2 reaches x = 360. Without a note the zoom is 1.
			final float zoom = note == null ? 1 : note.getScale(0);
			final float width = pageStyle.width / zoom;
			final float height = pageStyle.height / zoom;

			if (width > maxX) {
				maxX = width;
			}
			if (height > maxY) {
				maxY = height;
			}
			if (0 < minX) {
				minX = 0;
			}
			if (0 < minY) {
				minY = 0;
			}
		}
	}

	/**
	 * Returns true if the editor currently keeps the given item from being
	 * drawn in its normal place.
	 **/
	public static boolean isHiddenByEditor(final FiiNoteBase edit, final NoteItem item) {
		if (item.selected && edit.currentMode == 4
				&& (edit.interaction.mover.isMoving() || edit.interaction.resizer.isResizing()))
			return true;

		if (edit.interaction.dragState != null && edit.interaction.dragState.active && item == edit.interaction.dragState.item)
			return true;

		if (edit.interaction.hiddenItems!=null && edit.interaction.hiddenItems.contains(item))
			return true;
		
		if (edit.interaction.textBoxEdit != null && !edit.interaction.textBoxEdit.inactive && edit.interaction.textBoxEdit.boxIndex != -1
				&& edit.interaction.textBoxEdit.carriesItems && !edit.interaction.textBoxEdit.items.isEmpty()) {
			// Check if item is in the text box editor's item list
			for (NoteItem nextItem : edit.interaction.textBoxEdit.items) {
				if (item == nextItem) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Draws every item with its running index; unless skipBoxBackground is set,
	 * a second pass is drawn at a third of the scale. Returns the next index.
	 */
	public final int drawItems(final Context context, final Constants CONST, final Canvas canvas, final Path path,
			boolean skipBoxBackground, float scale, boolean printing) {

		int index = 1;

		NoteItem item = (NoteItem) head;
		while (item != null) {
			// When printing, type 9 items are skipped without using up an index.
			if (item.type != 9 || !printing) {
				final ItemKinds kind = CONST.getRenderer(item.type);
				kind.drawItem(context, CONST, canvas, item, path, index, scale);
				index++;
			}

			item = (NoteItem) item.next;
		}

		// The second pass restarts numbering at 1 and uses a third of the scale, so the returned
		// index reflects only that pass.
		if (!skipBoxBackground) {
			index = 1;

			scale /= 3;

			item = (NoteItem) head;
			while (item != null) {
				if (item.type != 9 || !printing) {
					final ItemKinds kind = CONST.getRenderer(item.type);
					kind.drawItem(context, CONST, canvas, item, path, index, scale);
					index++;
				}
				item = (NoteItem) item.next;
			}
		}

		return index;
	}

	/**
	 * Returns the item at the {@code index}'th position, counting only the
	 * items that pass the given criteria.
	 * 
	 * @param np
	 *            item left out of the count; returned when {@code index}
	 *            equals the number of counted items
	 * @param include
	 *            if true, only text items, attachments and styled boxes are
	 *            counted
	 * @param requireHit
	 *            if true, items of type 9 are not counted
	 **/
	public final NoteItem findItemAt(final int index, final boolean include, final NoteItem np, final boolean requireHit) {
		int i = 0;

		NoteItem element = (NoteItem) head;
		while (element != null) {
			if (element != np) {
				if (include) {
					// The mask keeps the color's high (alpha) byte. A styled box counts only when
					// that byte is non-zero or the box has a caption.
					if (element.type == 40 || (element.type == 9 && !requireHit)
							|| (element instanceof BoxItem && ItemKinds.hasBoxStyle(element) && ((((BoxItem) element).color & ~0xffffff) != 0 || ((BoxItem) element).hasCaption()))) {
						if (i++ == index) {
							return element;
						}
					}
				} else if (element.type != 9 || !requireHit) {
					if (i++ == index) {
						return element;
					}
				}
			}

			element = (NoteItem) element.next;
		}

		// The index is zero-based, and np behaves as if it were placed after all counted items.
		return i == index ? np : null;
	}

	/**
	 * Draws all items, leaving out those the editor hides; without an editor
	 * context the items are drawn plainly. Text boxes are drawn when
	 * drawSpecial is set, and drawAbove limits drawing to what meets the clip
	 * or touch rect.
	 */
	public final void drawWithOverlay(final Context context, final com.selrara.fiinote.storage.NoteItem note, final Constants C, final Canvas canvas, final Path path, final float zoom,
			boolean drawSpecial, boolean drawAbove) {

		if (context==null||!(context instanceof FiiNoteBase)) {
			NoteItem item = (NoteItem) head;
			while (item != null) {
				C.getRenderer(item.type).draw(context, C, canvas, item, path, zoom, null,null,false,1, false);
				item = (NoteItem) item.next;
			}
			return;
		}

		FiiNoteBase base = (FiiNoteBase)context;
		base.interaction.update();

		final int width = note.getWidth();

		NoteItem item = (NoteItem) head;
		while (item != null) {
			if (isHiddenByEditor(base,item)) {
				item = (NoteItem) item.next;
				continue;
			}
			if (drawAbove
					&& (!clipRect.intersects((int) item.bounds.left, (int) item.bounds.top, (int) item.bounds.right, (int) item.bounds.bottom) && !touchRect
							.intersects((int) item.bounds.left, (int) item.bounds.top, (int) item.bounds.right, (int) item.bounds.bottom))) {
				item = (NoteItem) item.next;
				continue;
			}
			final ItemKinds kind = C.getRenderer(item.type);
			// The text item under image edit is not drawn here, and no item under image edit gets
			// its links drawn.
			if (!(base.interaction.imageEdit!=null&&item==base.interaction.imageEdit.item&&item.type==40)) {
				kind.draw(context, C, canvas, item, path, zoom, note.textStyle,note.getConfig(), note.isDark(),width, false);
			}
			if ((base.interaction.imageEdit==null||item!=base.interaction.imageEdit.item)&&kind instanceof LinkBlock) {
				LinkBlock.drawLinks(C.state,canvas,(BoxItem)item,zoom,note.isDark(),width);
			}
			item = (NoteItem) item.next;
		}

		if (drawSpecial && frames.count != 0) {
			final PageBounds bounds = frames;
			final Rect clip = clipRect;
			final Rect touch = touchRect;
			for (int i = 0; i < bounds.count; i++) {
				final TextBoxState box = bounds.boxes[i];
				if (base.interaction.textBoxEdit.inactive || base.interaction.textBoxEdit.boxIndex != i) {

					// The hit area extends 12 dp above the box and 12 dp to its right; at density
					// 2 that is 24 px.
					if (drawAbove && !(clip.intersects((int) box.bounds.left, (int) (box.bounds.top - 12.0F * AppSettings.density),
							(int) (box.bounds.right + 12.0F * AppSettings.density), (int) box.bounds.bottom) || touch
							.intersects((int) box.bounds.left, (int) (box.bounds.top - 12.0F * AppSettings.density),
									(int) (box.bounds.right + 12.0F * AppSettings.density), (int) box.bounds.bottom)))
						continue;

					// Only boxes without text get their index passed; boxes holding text get -1.
					ItemKinds.frameTool.drawFrame(canvas, bounds.boxes[i],
							bounds.boxes[i].text == null ? i : -1);
				}
			}
		}
	}

	/**
	 * Draws the layer of the given note, with its page style when
	 * drawPageStyle is set. When a clip rect is given, only items meeting the
	 * canvas clip bounds are drawn.
	 */
	public static void draw(final Context context, final Constants C, final Canvas canvas, final Path path, final float zoom,
			final com.selrara.fiinote.storage.NoteItem note, final Rect clip, final boolean preview, final boolean drawPageStyle) {
		if (!note.layer.isEmpty()) {
			// its pictures are looked up in its own attachment folder, then in the open page's again
			BitmapSaver.DocumentStore.set(note.getAttachDir(), 0, note);
			canvas.save();
			canvas.scale(zoom, zoom);
			if (drawPageStyle && note.layer.pageStyle != null && !note.hidden) {
				canvas.save();
				// The page style is drawn with the note's own zoom undone, matching the bounds,
				// which divide its size by that zoom.
				final float unzoom = 1.0F / note.getScale(0);
				canvas.scale(unzoom, unzoom);
				note.layer.pageStyle.draw(context, canvas, note.textStyle, note.getConfig(), C, false, preview);
				canvas.restore();
			}
			// getClipBounds returns false for an empty clip, and in that case every item is drawn.
			final boolean clipped = clip == null ? false : canvas.getClipBounds(clip);
			final int width = note.getWidth();
			NoteItem item = (NoteItem) note.layer.head;
			while (item != null) {
				if (!clipped || clip.intersects((int) item.bounds.left, (int) item.bounds.top, (int) item.bounds.right, (int) item.bounds.bottom)) {
					final ItemKinds kind = C.getRenderer(item.type);
					kind.draw(context, C, canvas, item, path, zoom, note.textStyle, note.getConfig(), note.isDark(), width, false);
					if (kind instanceof LinkBlock) {
						LinkBlock.drawLinks(C.state, canvas, (BoxItem) item, zoom, note.isDark(), width);
					}
				}
				item = (NoteItem) item.next;
			}
			canvas.restore();
			BitmapSaver.DocumentStore.set(AppSettings.currentNote == null ? null : AppSettings.currentNote.getAttachDir(), 0, AppSettings.currentNote);
		}
	}

	/**
	 * Sets the page style; unless fitMode is 2, the note's view width and text
	 * size are adjusted to it before the bounds are refreshed.
	 */
	public final void setPageStyle(final PageStyle pageStyle, final com.selrara.fiinote.storage.NoteItem note, final int viewWidth, final int fitMode) {
		int maxSize = 75;
		this.pageStyle = pageStyle;
		// A null page style is only stored; the bounds are not refreshed.
		if (pageStyle != null) {
			if (fitMode != 2) {
				final int size = note.getTextSize(0);
				if (fitMode == 1) {
					// fitMode 1 caps the text size at 75 and divides it by the factor
					// applyViewWidth returns.
					note.setTextSize((int) ((size <= 75 ? size : maxSize) / note.applyViewWidth((int) (viewWidth - AppSettings.density * 14.0F * 2.0F))));
				} else {
					// This leaves a 14 dp margin on each side: a 1080 px view at density 3 leaves
					// 996 px.
					note.applyViewWidth((int) (viewWidth - AppSettings.density * 14.0F * 2.0F));
					// The text size follows the page width in dp: a 584 px page at density 2 is
					// 292 dp, giving 4.83 * 10 = 48.
					note.setTextSize((int) (4.83F * this.pageStyle.width / (29.2F * AppSettings.density)));
				}
			}
			update(note);
		}
	}

	/**
	 * Draws the items meeting the clip bounds and stops once about 100 ms have
	 * passed; the time is checked only after a growing number of drawn items.
	 */
	public final void drawWithTimeLimit(final FiiNote editor, final Constants C, final Canvas canvas, final Path path, final float zoom,
			final com.selrara.fiinote.storage.NoteItem note) {
		final boolean clipped = canvas.getClipBounds(clipRect);
		final long start = System.currentTimeMillis();
		int drawn = 0;
		int checkAt = 200;
		final int width = note.getWidth();
		NoteItem item = (NoteItem) head;
		while (item != null) {
			if (!clipped || clipRect.intersects((int) item.bounds.left, (int) item.bounds.top, (int) item.bounds.right, (int) item.bounds.bottom)) {
				final ItemKinds kind = C.getRenderer(item.type);
				kind.draw(editor, C, canvas, item, path, zoom, note.textStyle, note.getConfig(), note.isDark(), width, false);
				if (kind instanceof LinkBlock) {
					LinkBlock.drawLinks(C.state, canvas, (BoxItem) item, zoom, note.isDark(), width);
				}
				drawn++;
				// The clock is read only after checkAt items, so the first check comes after 201
				// drawn items.
				if (drawn > checkAt) {
					final long elapsed = System.currentTimeMillis() - start;
					if (elapsed >= 100L) {
						// Items beyond the time limit are left undrawn.
						return;
					}
					// No measurable time has passed yet, so the interval is doubled.
					if (elapsed == 0L) {
						checkAt *= 2;
					} else {
						// Estimate how many more items fit in the remaining time
						final long estimate = (100L - elapsed) * checkAt / elapsed;
						// Example: 50 ms spent on 200 items gives an estimate of 200, so the next
						// check comes at 400. An estimate under 200 only moves the check on by
						// 200.
						if (estimate < 200L) {
							checkAt += 200;
						} else {
							checkAt = (int) (estimate + checkAt);
						}
					}
				}
			}
			item = (NoteItem) item.next;
		}
	}

	/**
	 * Draws the items meeting the clip bounds, leaving out items of type 9 and
	 * groups of type 60 containing one, except for the given item. Returns
	 * true if any item other than the given one was drawn.
	 */
	public final boolean drawWithoutAttachments(final FiiNote editor, final com.selrara.fiinote.storage.NoteItem note, final NoteItem keep, final Constants C,
			final Canvas canvas, final Path path) {
		final boolean clipped = canvas.getClipBounds(clipRect);
		final int width = note.getWidth();
		boolean drewOther = false;
		NoteItem item = (NoteItem) head;
		while (item != null) {
			if (item.type != 9 || item == keep) {
				boolean skip = false;
				// Only direct children are checked. A group holding an attachment is skipped
				// unless it is the kept item.
				if (item.type == 60 && item != keep) {
					for (final NoteItem child : ((ElementChange) item).children) {
						if (child.type == 9) {
							skip = true;
							break;
						}
					}
				}
				if (!skip && (!clipped || clipRect.intersects((int) item.bounds.left, (int) item.bounds.top, (int) item.bounds.right, (int) item.bounds.bottom))) {
					final ItemKinds kind = C.getRenderer(item.type);
					// Always drawn at zoom 1, whatever the note's zoom.
					kind.draw(editor, C, canvas, item, path, 1.0F, note.textStyle, note.getConfig(), note.isDark(), width, false);
					if (kind instanceof LinkBlock) {
						LinkBlock.drawLinks(C.state, canvas, (BoxItem) item, 1.0F, note.isDark(), width);
					}
					if (item != keep) {
						drewOther = true;
					}
				}
			}
			item = (NoteItem) item.next;
		}
		return drewOther;
	}

	/**
	 * Puts a picture on the page below the items there, shrunk to fit the page width less the
	 * margins (share > 1 gives it that part of the width only), and marks the note changed.
	 */
	public final void addImage(final AttachmentItem item, final com.selrara.fiinote.storage.NoteItem note, final int pageWidth, final int share) {
		final float maxWidth = (pageWidth - AppSettings.density * 14.0F * 2.0F - note.getLeftMargin() * AppSettings.density) / Math.max(1, share);
		if (maxWidth > 0 && item.width > maxWidth) {
			item.height = (int) (item.height * maxWidth / item.width);
			item.width = (int) maxWidth;
		}
		item.left = 0;
		item.top = maxY > minY ? maxY + 10.0F * AppSettings.density : 0;
		item.updateBounds();
		addItem(item);
		cacheStale = true;
		note.changed = true;
	}

	/** Whether an attachment of the page (also inside groups) is a sound or video that plays. */
	public final boolean hasPlayable() {
		NoteItem item = (NoteItem) head;
		while (item != null) {
			if (item.type == 9 && ((AttachmentItem) item).isPlayable())
				return true;
			if (item instanceof ElementChange) {
				for (final NoteItem child : ((ElementChange) item).children) {
					if (child.type == 9 && ((AttachmentItem) child).isPlayable())
						return true;
				}
			}
			item = (NoteItem) item.next;
		}
		return false;
	}

	/** Returns true if the layer has a page style or an attachment with a file and a non-zero size, also inside groups */
	public final boolean hasBackgroundOrImages() {
		if (pageStyle == null) {
			NoteItem item = (NoteItem) head;
			while (item != null) {
				if (item.type == 9 && ((AttachmentItem) item).key != null && ((AttachmentItem) item).width != 0
						&& ((AttachmentItem) item).height != 0) {
					return true;
				}
				if (item instanceof ElementChange) {
					// Only the direct children of a group are searched.
					for (final NoteItem child : ((ElementChange) item).children) {
						if (child.type == 9 && ((AttachmentItem) child).key != null && ((AttachmentItem) child).width != 0
								&& ((AttachmentItem) child).height != 0) {
							return true;
						}
					}
				}
				item = (NoteItem) item.next;
			}
			return false;
		}
		return true;
	}

}

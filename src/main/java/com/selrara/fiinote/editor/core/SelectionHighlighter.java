/*
 * Shows and applies a live scale of the selected text. beginScale turns scaling on with a factor
 * and redraws. While it is active, drawLoupe paints the page from a cached bitmap and overlays the
 * selection enlarged by that factor, clipped to the selection's outline. endScale writes the
 * factor into the selected spans through the history manager, then resets scale to 1 and clears
 * active. selectionPath and selectionBounds persist between draws and are recomputed only when the
 * cache is rebuilt.
 */
package com.selrara.fiinote.editor.core;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;

import com.selrara.fiinote.android.FiiEditText;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.model.BoxItem;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public final class SelectionHighlighter {

   protected boolean active;
   protected float scale = 1.0f;
   private final FiiNote note;
   private final Editor editor;
   private RectF selectionBounds = new RectF();
   private Path selectionPath = new Path();

   public SelectionHighlighter(FiiNote n, Editor et) {
      note = n;
      editor = et;
   }

   protected final void endScale() {
      if (active) {
         FiiEditText et = note.getEditText();
         if (et != null) {
            int start = et.getSelectionStart();
            int end = et.getSelectionEnd();
            if (start != end) {
               // Selection start can lie after end for a backward selection, so the range is
               // ordered before scaling; an empty selection leaves the text untouched but still
               // resets the state below.
               int from = start, to = end;
               if (start > end) {
                  from = end;
                  to = start;
               }

               FiiSpannableStringBuilder ssb = (FiiSpannableStringBuilder) et.getText();
               SpanUtils.scaleRange(note.historyManager, ssb, from, to, scale);
            }
         }

         scale = 1.0f;
         active = false;

         // mode 5 is table editing
         if (note.currentMode != 5) {
            editor.scrollToBottom();
         }

         editor.invalidate();
      }
   }

   protected final void beginScale(float v) {
      active = true;
      scale = v;

      if (note.currentMode != 5) {
         editor.scrollToBottom();
      }

      editor.invalidate();
   }

   protected final void drawLoupe(FiiEditText et, Canvas c, int oldX, int oldY, float viewX, float viewY) {
      // ds is the note's scale for the current font level; table-mode geometry multiplies it with
      // editor.zoom throughout.
      final float ds = AppSettings.currentNote.getScale(note.fontLevel);
      editor.drawGrid(c, oldX, oldY, viewX, viewY, editor.zoom * ds, AppSettings.currentNote.resolveColor(ThemeColors.selectionColor), true);
      editor.drawSpans(c, viewX, viewY, ds);
      c.save();
      editor.drawer.drawOverlay(c, oldX, oldY, editor.zoom * ds, true, viewX, viewY);
      c.restore();
      editor.drawGuides(c, oldX, oldY, viewX, viewY);

      // The page and selection path are rendered into the cache only when its state is not 1; once
      // beginState(1) has run, later frames reuse the bitmap and the saved path and bounds.
      if (editor.cache.getState() != 1) {
         editor.cache.clear();
         Canvas canvas1 = editor.cache.beginState(1);

         if (note.currentMode == 5) {
            canvas1.save();
            canvas1.translate(-oldX + AppSettings.currentNote.getLeftMargin() * AppSettings.density * editor.zoom * ds, -oldY - AppSettings.currentNote.getTopOffset() * editor.zoom * ds);
            canvas1.scale(editor.zoom * ds, editor.zoom * ds);
            editor.tableEditor.editBox.drawBox(canvas1);
            canvas1.restore();
         } else {
            canvas1.save();
            // Identity translate and scale are skipped; the last translate removes the view offset
            // so superOnDraw paints at the cache origin.
            if (oldX != 0 || oldY != 0) {
               canvas1.translate(-oldX, -oldY);
            }
            if (editor.zoom != 1.0f) {
               canvas1.scale(editor.zoom, editor.zoom);
            }
            canvas1.translate(-viewX, -viewY);
            editor.superOnDraw(canvas1);
            canvas1.restore();
         }

         Layout layout = et.getLayout();
         int start = et.getSelectionStart(), end = et.getSelectionEnd();

         if (start != end && layout != null) {
            layout.getSelectionPath(start, end, selectionPath);

            if (note.currentMode == 5) {
               Matrix matrix = null;
               NoteItem selected = note.editor.tableEditor.selected;

               if (selected != null) {
                  // A flipped TextItem is first shifted left by the edit text's width in unscaled
                  // units; a BoxItem places the path at its text origin, raised by half the label
                  // height.
                  if (selected instanceof TextItem) {
                     if (((TextItem) selected).flipped) {
                        matrix = new Matrix();
                        matrix.setTranslate(-et.getWidth() / ds, 0);
                        matrix.postConcat(((TextItem) selected).matrix);
                     } else {
                        matrix = new Matrix(((TextItem) selected).matrix);
                     }
                  } else {
                     matrix = new Matrix();
                     matrix.setTranslate(((BoxItem) selected).getTextX(), ((BoxItem) selected).getTextY() - ((BoxItem) selected).label.height / 2);
                     matrix.postConcat(((BoxItem) selected).matrix);
                  }

                  // preScale acts first on path points, so layout coordinates are divided by ds,
                  // then mapped by the item matrix, lifted by the top offset and scaled by
                  // zoom*ds; with ds 2 and zoom 1 a layout x of 100 becomes 50 before the item
                  // matrix and is doubled after it.
                  matrix.postTranslate(0, -AppSettings.currentNote.getTopOffset());
                  matrix.postScale(editor.zoom * ds, editor.zoom * ds);
                  matrix.preScale(1 / ds, 1 / ds);
                  selectionPath.transform(matrix);
               }
            }

            selectionPath.computeBounds(selectionBounds, false);
         } else {
            selectionPath.reset();
         }
      }

      if (note.currentMode == 5) {
         c.save();
         c.translate(viewX, viewY);
         editor.drawTextLayer(c, viewX, viewY, AppSettings.currentNote.getLeftMargin() * AppSettings.density * ds);
         c.restore();

         c.save();
         c.translate(AppSettings.currentNote.getLeftMargin() * AppSettings.density * editor.zoom * ds + viewX, viewY - AppSettings.currentNote.getTopOffset() * editor.zoom * ds);
         c.scale(editor.zoom * ds, editor.zoom * ds);
         editor.tableEditor.editBox.drawBox(c);
         editor.textSelection.drawHandles(c, false);
         c.restore();
      } else {
         // Outside table mode the whole cached page is drawn at the old scroll position plus the
         // view offset.
         editor.matrix.setTranslate(oldX + viewX, oldY + viewY);
         c.drawBitmap(editor.cache.getBitmap(), editor.matrix, null);
      }

      c.save();
      c.translate(viewX, viewY);
      if (editor.zoom != 1.0f) {
         c.scale(editor.zoom, editor.zoom);
      }
      editor.cursorDrawer.draw(c, (int) (AppSettings.currentNote.getLeftMargin() * AppSettings.density * ds), 0, ds);
      c.restore();

      // draws the selected text enlarged by the current scale, clipped to the selection
      if (scale != 1.0f && !selectionPath.isEmpty()) {
         c.save();
         // The pivot is the selection's centre in canvas space, so the copy grows outward from the
         // middle of the selected text.
         c.scale(scale, scale, selectionBounds.centerX() + AppSettings.currentNote.getLeftMargin() * AppSettings.density * editor.zoom * ds + viewX, selectionBounds.centerY() + viewY);
         c.translate(AppSettings.currentNote.getLeftMargin() * AppSettings.density * editor.zoom * ds + viewX, viewY);
         try {
            c.clipPath(selectionPath);
         } catch (Exception e) {}
         // Combined with the translate above, oldX minus the margin plus the margin and viewX puts
         // the bitmap at oldX + viewX, oldY + viewY, the same spot as the unscaled copy, so only
         // the scale differs.
         editor.matrix.setTranslate(oldX - AppSettings.currentNote.getLeftMargin() * AppSettings.density * editor.zoom * ds, oldY);
         c.drawBitmap(editor.cache.getBitmap(), editor.matrix, null);
         c.restore();
      }

      editor.cellHandler.draw(c, oldX, oldY, ds);
   }
}

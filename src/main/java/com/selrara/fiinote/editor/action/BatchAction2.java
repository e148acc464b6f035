/*
 * Group and ungroup step for a group item in the item layer: execute takes the group out and puts
 * its children in its place, and executeWith takes the children out and puts the group back. Both
 * methods use startIndex as the layer position, either for the first child or for the group
 * itself. Layer changes run between host.setWrap(true) and a setWrap(false) in finally. After the
 * changes, the layer is updated, the selection is reset and refreshed, and the drawer is fully
 * invalidated. A failed insert sets batch to null, and from then on both methods return at their
 * first check.
 */
package com.selrara.fiinote.editor.action;

import android.content.Context;

import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.wxapi.EditorHost;

/**
 * 在Item层中插入/移除一组Item的操作
 */
public final class BatchAction2 extends EditAction {

    // 被操作的Item引用
    private ElementChange batch;
    // 起始插入Index
    private int startIndex;

    /**
     * p is the group whose children move, and newMode is stored as startIndex, the layer position
     * for the first child or for the group.
     */
    public BatchAction2(ElementChange p, int newMode)
    {
        super(9, 4);
        this.batch = p;
        this.startIndex = newMode;
    }

    @Override
    protected final void execute(Context param) {

        // A null batch, including one cleared by an earlier failed insert, makes this a no-op.
        if(this.batch == null)
        {
            return;
        }

        EditorHost host = (EditorHost)param;
        host.setWrap(true);
        try
        {
            // The inherited type is sent to handleKey unless it is 0, -1 or 6.
            if(type != 0 && type != -1 && type != 6)
            {
                host.handleKey(type, false);
            }


            // The group is removed before its children go in, so the layer never holds the group
            // and its children together.
            AppSettings.currentNote.layer.remove(batch);

            int insert = startIndex;
            // Children go in at consecutive positions in their list order: with startIndex 3 and
            // three children, they land at 3, 4 and 5. Each child is given the group's clipRect.
            for(NoteItem stroke: this.batch.children)
            {
                stroke.clipRect = batch.clipRect;
                // When an insert fails, the loop stops and the children already inserted stay in
                // the layer.
                if(!AppSettings.currentNote.layer.insert(insert, stroke)) {
                    // 插入失败时直接把batch置空
                    batch = null;
                    break;
                }
                insert++;
            }


            // Runs even after a failed insert, so the layer is relaid out whatever the loop
            // managed to do.
            AppSettings.currentNote.layer.update(AppSettings.currentNote);

            if(host.getEditor().selection != null)
            {
                host.getEditor().selection.reset();
                host.getEditor().selection.refresh();
            }
            host.getEditor().drawer.invalidateAll(true);
        }
        catch (final Exception e) {
        }
        finally
        {
            host.setWrap(false);
        }
    }

    @Override
    protected final boolean executeWith(Context param, Callback updateCallback) {

        if(this.batch == null)
        {
            return true;
        }

        EditorHost host = (EditorHost)param;
        host.setWrap(true);
        try
        {

            // When type is 4 and the host is in another mode, the selection is deactivated and key
            // 4 is handled first. If the selection is then pending, the method returns false with
            // the layer untouched, and finally still resets wrap.
            if(host.getCurrentMode() != 4 && type == 4)
            {
                host.getEditor().selection.setActive(false);
                host.handleKey(4, false);
                if(host.getEditor().selection.isPending()){
                    return false;
                }
            }


            if(type != 0 && type != -1 && type != 6)
            {
                host.handleKey(type, false);
            }

            // All children are removed first, so the group is inserted at startIndex as a single
            // item.
            for(NoteItem stroke: this.batch.children)
            {
                AppSettings.currentNote.layer.remove(stroke);
            }

            if(!AppSettings.currentNote.layer.insert(startIndex, batch))
            {
                // 插入失败
                batch = null;
            }

            AppSettings.currentNote.layer.update(AppSettings.currentNote);

            if(host.getEditor().selection != null)
            {
                host.getEditor().selection.reset();
                host.getEditor().selection.refresh();
            }
            host.getEditor().drawer.invalidateAll(true);
        }
        catch (final Exception e) {
        }
        finally
        {
            host.setWrap(false);
        }
        // Returns true in every case except the pending-selection exit.
        return true;
    }
}

package com.selrara.fiinote.editor;

import android.view.DragEvent;
import android.view.View;

/**
 * Returns true for every drag event, so this view keeps getting the rest of the drag. Only a drop
 * passes clip data to clipboardController.handleDrop.
 */
final class DragListener implements View.OnDragListener {

    final FiiNote note;

    DragListener(FiiNote note) {
        this.note = note;
    }

    @Override
    public final boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                note.clipboardController.handleDrop(event.getClipData(), event.getClipDescription());
                v.invalidate();
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // Redraws when a drag ends, whether or not it was dropped here.
                v.invalidate();
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                return true;
            case DragEvent.ACTION_DRAG_STARTED:

                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            default:
                return false;
        }
    }

}

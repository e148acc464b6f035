/*
 * Records the tapped list row as the panel's selectedSlot, which ApplyClickListener then uses as
 * the slot to fill.
 */
package com.selrara.fiinote.colorpicker;

import android.view.View;
import android.widget.AdapterView;

final class ItemSelectListener implements AdapterView.OnItemClickListener {
    final ColorPickerPanel owner;

    ItemSelectListener(ColorPickerPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.owner.selectedSlot = position;
    }
}

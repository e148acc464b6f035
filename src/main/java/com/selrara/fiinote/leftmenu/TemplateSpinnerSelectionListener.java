/*
 * Reacts to changes in the template spinner, which holds one entry more than menu.templates.
 * Selecting that extra entry, at index templates.length, opens the template market. Any other
 * selection calls menu.onTemplateChosen.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.TemplateMarket;

final class TemplateSpinnerSelectionListener implements AdapterView.OnItemSelectedListener
{
    final TemplateMenu menu;
    final FiiNote note;

    TemplateSpinnerSelectionListener(TemplateMenu menu, FiiNote note)
    {
        this.menu = menu;
        this.note = note;
    }

    public final void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        // The last entry opens the template market
        if (position == menu.templates.length)
            TemplateMarket.open(note);
        else
        {
            menu.onTemplateChosen();
        }
    }

    public final void onNothingSelected(AdapterView parent)
    {
    }
}

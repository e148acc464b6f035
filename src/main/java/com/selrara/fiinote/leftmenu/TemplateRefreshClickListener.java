/*
 * On each click, reloads the template menu it belongs to through the static
 * TemplateMenu.reloadMenu.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

final class TemplateRefreshClickListener implements View.OnClickListener
{
    final TemplateMenu menu;

    TemplateRefreshClickListener(TemplateMenu menu)
    {
        this.menu = menu;
    }

    public final void onClick(View v)
    {
        TemplateMenu.reloadMenu(menu);
    }
}

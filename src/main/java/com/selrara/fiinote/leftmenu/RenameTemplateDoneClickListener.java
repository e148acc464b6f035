/*
 * Called back by the rename dialog. It refreshes the template menu, reached through the rename
 * listener that created it.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

final class RenameTemplateDoneClickListener implements View.OnClickListener
{
    final RenameTemplateClickListener renTplDnClkLst;

    RenameTemplateDoneClickListener(RenameTemplateClickListener clickListener)
    {
        renTplDnClkLst = clickListener;
    }

    public final void onClick(View v)
    {
        renTplDnClkLst.menu.refresh();
    }
}

/*
 * Called back by the save dialog. It refreshes the template menu, reached through the choice
 * listener and its parent click listener.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

final class SaveAsTemplateDoneClickListener implements View.OnClickListener
{
    final SaveAsTemplateChoiceListener choiceListener;

    SaveAsTemplateDoneClickListener(SaveAsTemplateChoiceListener saveAsTemplateChoiceListener)
    {
        choiceListener = saveAsTemplateChoiceListener;
    }

    public final void onClick(View v)
    {
        choiceListener.parent.menu.refresh();
    }
}

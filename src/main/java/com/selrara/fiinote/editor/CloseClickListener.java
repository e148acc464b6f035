/*
 * Closes the pay bar on any click; the clicked view is not used.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class CloseClickListener implements View.OnClickListener
{
    final PayBarController editor;
    
    CloseClickListener(final PayBarController editor) {
        this.editor = editor;
    }
    
    @Override
    public final void onClick(final View view) {
        this.editor.hide();
    }
}

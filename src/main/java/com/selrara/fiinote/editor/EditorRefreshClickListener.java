/*
 * Closes the pay bar on click only while its showResult flag is set; otherwise the click has no
 * effect.
 */
package com.selrara.fiinote.editor;

import android.view.View;

final class EditorRefreshClickListener implements View.OnClickListener
{
    final PayBarController editor;
    
    EditorRefreshClickListener(final PayBarController editor) {
        this.editor = editor;
    }
    
    @Override
    public final void onClick(final View view) {
        if (this.editor.showResult) {
            this.editor.hide();
        }
    }
}

/*
 * Saves state, tries to open the system developer settings screen, and finishes this activity
 * whether or not that launch succeeded, swallowing any launch error.
 */
package com.selrara.fiinote.editor;

import android.content.Intent;
import android.view.View;

final class OpenDevSettingsListener implements View.OnClickListener {
    final FiiNote note;

    OpenDevSettingsListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        this.note.saveState(true);
        try {
            this.note.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
        } catch (Exception e) {
        }
        this.note.finish();
    }
}

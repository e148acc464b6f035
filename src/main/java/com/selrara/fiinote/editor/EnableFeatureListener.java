/*
 * Turns on hardware compatibility in the settings, resets the write state and restarts the app.
 * Below Android 4.0 it shows a long toast instead and changes nothing.
 */
package com.selrara.fiinote.editor;

import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.core.write.WriteState;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

final class EnableFeatureListener implements View.OnClickListener {
    final FiiNote note;

    EnableFeatureListener(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The "%d" placeholder in the resource string is replaced with the literal text "4.0"
            // rather than formatted.
            Toast.makeText(this.note, this.note.getString(R.string.prompt_need_android).replace("%d", "4.0"), Toast.LENGTH_LONG).show();
            return;
        }
        AppSettings.setHardwareCompatible(true);
        WriteState.reset();
        ViewUtils.restartApp(this.note, false);
    }
}

/*
 * Shows a cancelable alert saying the data source moved. It lists the old path, built from the
 * saved storage path plus "/fiinote/", and the new home path. Its three buttons go to
 * DismissDialogListener, ShowHelpListener and UseExternalStorageListener, which each keep this
 * object so they can reach the note.
 */
package com.selrara.fiinote.editor;

import android.app.AlertDialog;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.text.FiiBackgroundSpan;

final class DataSourceChangedDialog implements View.OnClickListener {
    final FiiNote note;

    DataSourceChangedDialog(FiiNote fiiNote) {
        this.note = fiiNote;
    }

    @Override
    public final void onClick(View view) {
        FiiSpannableStringBuilder builder = new FiiSpannableStringBuilder(this.note.getString(R.string.datasource_changed) + "\n\n");
        // Each heading is wrapped in a FiiBackgroundSpan, and its path follows on the next line.
        builder.append(SpanUtils.withSpan(this.note.getString(R.string.old_path), new FiiBackgroundSpan())).append("\n").append(AppSettings.load(this.note).storagePath + "/fiinote/").append("\n");
        builder.append(SpanUtils.withSpan(this.note.getString(R.string.new_path), new FiiBackgroundSpan())).append("\n").append(StoragePaths.getHomePath(this.note));
        new AlertDialog.Builder(this.note).setPositiveButton(android.R.string.ok, new DismissDialogListener(this)).setNeutralButton(R.string.help, new ShowHelpListener(this)).setNegativeButton(R.string.notwarnagain, new UseExternalStorageListener(this)).setCancelable(true).setTitle(android.R.string.dialog_alert_title).setMessage(builder).show();
    }
}

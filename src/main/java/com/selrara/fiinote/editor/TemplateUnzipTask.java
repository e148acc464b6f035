/*
 * Second stage after TemplateDownloadTask. It unzips the downloaded archive into a fixed temporary
 * directory with progress shown. On the UI thread it empties the parent's target directory, copies
 * the extracted files in and relaunches TemplateMarket. A failure at any step shows the network
 * error toast.
 */
package com.selrara.fiinote.editor;

import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.ArchiveUtil;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileInputStream;

final class TemplateUnzipTask
        implements BackgroundTask {

    /**
     * 解压存放目录
     */
    final File outputDir;
    final TemplateDownloadTask parent;
    /**
     * 下载的ZIP文件
     */
    final File zipFile;
    final ProgressDialog dialog;

    TemplateUnzipTask(TemplateDownloadTask parent, File zip, ProgressDialog dialog) {
        this.zipFile = zip;
        this.parent = parent;
        // The fixed directory is wiped at the start of each run, so only the newest archive's
        // files are copied.
        this.outputDir = new File(StoragePaths.getTempPath()
                + "fiinote_template_market/");
        this.dialog = dialog;
    }

    private Boolean extractAndCheck() {
        boolean success;
        Object result;
        try {
            ViewUtils.deleteRecursive(this.outputDir);
            this.outputDir.mkdirs();
            ViewUtils.prepareDir(StoragePaths.getTempDir());
            // unzip reports progress to the dialog. A null result or any exception counts as
            // failure.
            result = ArchiveUtil.unzip(new FileInputStream(this.zipFile), this.outputDir.getAbsolutePath(), null, null, this.dialog);
            success = result != null;
        } catch (Exception e) {
            success = false;
        }
        return Boolean.valueOf(success);
    }

    @Override
    public final Object doInBackground() {
        return extractAndCheck();
    }

    @Override
    public final void onPostExecute(Object result) {
        Boolean success = (Boolean) result;
        if (success != null && success.booleanValue()) {
            // The target is emptied before the copy starts, so existing templates are removed even
            // if the copy then fails.
            ViewUtils.clearDirectory(this.parent.targetFile);
            if (ViewUtils.copyFiles(this.outputDir,
                    this.parent.targetFile, true, null)) {
                ViewUtils.prepareDir(this.parent.targetFile);
                // The relaunch passes the parent's flag, which is always true.
                TemplateMarket.launch(this.parent.activity, this.parent.flag);
                return;
            }
        }
        // Both a failed unzip and a failed copy end here with the same message.
        Toast.makeText(this.parent.activity, R.string.prompt_err_network, Toast.LENGTH_LONG).show();
    }
}

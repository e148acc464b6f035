/*
 * First stage of the template update. It downloads the template archive from AppSettings.serverUrl
 * into zipFile on a worker thread, passing the shared cancel state to the download. On the UI
 * thread it stops silently if cancelled, shows a network error when no file arrived, and otherwise
 * starts TemplateUnzipTask under a new progress dialog with a maximum of 100. flag is always true
 * and is handed on to TemplateMarket.launch.
 */
package com.selrara.fiinote.editor;

import android.app.Activity;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.dlg.BackgroundTask;
import com.selrara.fiinote.dlg.NetworkAvailabilityCheck;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.net.HttpClient;

import java.io.File;

final class TemplateDownloadTask
        implements BackgroundTask {

    //
    //模板下载助手
    final boolean flag;
    /**
     * 下载的ZIP文件
     */
    final File zipFile;
    /**
     * 取消状态
     */
    final NetworkAvailabilityCheck state;
    final Activity activity;
    final File targetFile;

    TemplateDownloadTask(File zipFile, NetworkAvailabilityCheck state, Activity activity, File targetFile) {
        this.zipFile = zipFile;
        this.state = state;
        this.activity = activity;
        this.targetFile = targetFile;
        this.flag = true;
    }

    @Override
    public final Object doInBackground() {
        byte[] buf = new byte[1024 * 410];
        // A return code of 0 counts as success; any other code yields null. The buffer is 410 KiB.
        return HttpClient.download(AppSettings.serverUrl + "/tplmarket.0.zip", this.zipFile, this.state, null, buf) == 0 ? this.zipFile : null;
    }

    @Override
    public final void onPostExecute(Object result) {

        final File zip = (File) result;
        // Cancellation is checked before the result, so a cancel wins even when the download
        // finished.
        if (state.forceFlag) {
            return;
        }
        // An empty file is treated the same as a failed download.
        if (zip == null || zip.length() == 0) {
            Toast.makeText(this.activity, R.string.prompt_err_network, Toast.LENGTH_LONG).show();
            return;
        }
        //开始解压并替换
        ProgressDialog dialog =
                new ProgressDialog(this.activity, R.string.prompt_processing, 100, null);
        dialog.setTask(new TemplateUnzipTask(this, zip, dialog));
        dialog.show();
    }
}

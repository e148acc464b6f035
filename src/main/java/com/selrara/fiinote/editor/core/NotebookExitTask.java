/*
 * Leaves the editor for the home screen's notebook list. It releases resources, runs
 * `ActivityCleaner.clean`, starts `HomeActivity` with the boolean extra NOTEBOOK set to true,
 * finishes the controller's activity and applies a left-to-right transition.
 */
package com.selrara.fiinote.editor.core;

import android.content.Intent;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.HomeActivity;
import com.selrara.fiinote.commonviews.ActivityCallback;
import com.selrara.fiinote.storage.ActivityCleaner;

/**
 * 返回主頁並打開筆記本列表。
 */
final class NotebookExitTask implements Runnable {
    final ListModeController controller;

    NotebookExitTask(ListModeController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // `releaseResources` runs only when the activity is an `ActivityCallback`.
        if (controller.activity instanceof ActivityCallback) {
            controller.activity.releaseResources();
        }
        ActivityCleaner.clean();
        Intent intent = new Intent(controller.activity, HomeActivity.class);
        intent.putExtra("NOTEBOOK", true);
        controller.activity.startActivity(intent);
        controller.activity.finish();
        // The transition is set after `startActivity` and `finish`, so it applies to this exit.
        controller.activity.overridePendingTransition(R.anim.a_left_to_right, R.anim.left_to_right);
    }
}

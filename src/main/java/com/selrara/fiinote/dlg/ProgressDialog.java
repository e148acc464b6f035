package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A progress dialog that runs its BackgroundTask while it shows: doInBackground on a worker
 * thread, then onPostExecute on the UI thread after the dialog is closed. A max of -1 gives a
 * spinner, any other max a bar. T is the type the task returns.
 */
public class ProgressDialog<T> extends android.app.ProgressDialog {
	BackgroundTask task;

	public ProgressDialog(Context context, int messageRes, int max, BackgroundTask task) {
		super(context);
		this.task = task;
		setMessage(context.getString(messageRes));
		setCancelable(false);
		if (max < 0) {
			setIndeterminate(true);
		} else {
			setProgressStyle(STYLE_HORIZONTAL);
			setMax(max);
		}
	}

	public final void setTask(BackgroundTask task) {
		this.task = task;
	}

	@Override
	public void show() {
		super.show();
		final BackgroundTask t = task;
		if (t == null) return;
		final Handler ui = new Handler(Looper.getMainLooper());
		new Thread("ProgressDialog") {
			@Override
			public void run() {
				Object r;
				try {
					r = t.doInBackground();
				} catch (RuntimeException e) {
					r = null;
				}
				final Object result = r;
				ui.post(new Runnable() {
					@Override
					public void run() {
						Context c = getContext();
						if (isShowing() && !(c instanceof Activity && ((Activity) c).isFinishing())) {
							dismiss();
						}
						t.onPostExecute(result);
					}
				});
			}
		}.start();
	}
}

/*
 * Two-step work: one method yields an Object, the other takes an Object result.
 */
package com.selrara.fiinote.dlg;

public interface BackgroundTask {
	Object doInBackground();

	void onPostExecute(Object result);
}

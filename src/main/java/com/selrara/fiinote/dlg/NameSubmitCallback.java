/*
 * Receives the chosen root path and the entered or generated name.
 */
package com.selrara.fiinote.dlg;

public interface NameSubmitCallback {
	void onSubmit(String path, String folderName);
}

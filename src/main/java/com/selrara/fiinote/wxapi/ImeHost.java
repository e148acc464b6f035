/*
 * Extends EditorHost with input-method state; HwToolbar reaches the handwriting controller through
 * getInputController.
 */
package com.selrara.fiinote.wxapi;

public interface ImeHost extends EditorHost{

	void setState(int state);
	void setMode(int cod);
	int getMode();
	int getStatus();

	HandwritingCursorOverlay getInputController();

	int getCandidateCount();

	void hideKeyboard();

	void showKeyboard();

	void setCandidateIndex(int i);

}

/*
 * Work for IdleTimer: run does it, and isActive decides whether it runs now.
 */
package com.selrara.fiinote.editor.core.calc;

public interface TimerCallback {
	void run();
	boolean isActive();
}

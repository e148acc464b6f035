/*
 * Answers whether a running network task has been cancelled and should stop.
 */
package com.selrara.fiinote.net;

public interface CancelChecker {
	boolean isCancelled();
}

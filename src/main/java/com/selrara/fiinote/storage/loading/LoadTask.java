package com.selrara.fiinote.storage.loading;

/**
 * A page read in the background; clearing active makes the reading stop at the next element.
 */
public class LoadTask {
	public volatile boolean active = true;
}

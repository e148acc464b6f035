package com.selrara.fiinote.widgets;

/**
 * A node of an EntryList; a node is in at most one list at a time.
 */
public class BaseNode {
	public BaseNode next;
	public BaseNode prev;
}

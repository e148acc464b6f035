package com.selrara.fiinote.storage.cloud;

/**
 * What was last sent of one note: its modified time, content and paint versions and tags.
 */
public final class SyncRecord {
	public long modified;
	public int contentVersion;
	public int paintVersion;
	public String[] tags = new String[0];
}

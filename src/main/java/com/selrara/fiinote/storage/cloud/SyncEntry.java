package com.selrara.fiinote.storage.cloud;

import java.util.LinkedList;

/**
 * The account's sync state of one key: for a note the records of what was sent (the last one is
 * what the server holds), for a calendar sheet the modified time sent.
 */
public final class SyncEntry {
	public long version;
	public final LinkedList<SyncRecord> records = new LinkedList<SyncRecord>();

	public SyncEntry(long version) {
		this.version = version;
	}

	public SyncEntry(SyncRecord record) {
		if (record != null)
			records.add(record);
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void addRecord(SyncRecord record) {
		records.add(record);
	}

	public SyncRecord last() {
		return records.isEmpty() ? null : records.getLast();
	}

	public static Long timeOf(SyncEntry e) {
		return e == null ? null : Long.valueOf(e.version);
	}
}

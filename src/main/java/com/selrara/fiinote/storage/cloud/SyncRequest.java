package com.selrara.fiinote.storage.cloud;

/**
 * One sync pass's request: the version the client holds, the highest the server reported, and
 * whether only new items are wanted.
 */
public final class SyncRequest {
	public boolean newOnly;
	public long version;
	public long maxVersion;

	public SyncRequest(boolean newOnly, long version, long maxVersion) {
		this.newOnly = newOnly;
		this.version = version;
		this.maxVersion = maxVersion;
	}
}

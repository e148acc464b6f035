/*
 * Wraps a CancelChecker so that a running operation also stops when the signed-in session differs
 * from the user and key captured at construction.
 */
package com.selrara.fiinote.sync;

import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.storage.cloud.CloudAccount;

final class SessionChangeCheck implements CancelChecker{
	final CancelChecker parentCheck;
	final String expectedUser;
	final String expectedKey;
	SessionChangeCheck(CancelChecker parentCheck,String expectedUser,String expectedKey){
		this.parentCheck=parentCheck;
		this.expectedUser=expectedUser;
		this.expectedKey=expectedKey;
	}
	@Override
	public final boolean isCancelled() {
		if(parentCheck!=null && parentCheck.isCancelled()){
			return true;
		}
		CloudAccount ca=CloudAccount.getInstance();
		if(ca!=null){
			synchronized (ca.lock) {
				// identity comparison: cancelled once the session objects have been replaced
				return !(expectedUser==ca.userId && expectedKey==ca.token && ca.session!=null);
			}
		}
		// With no CloudAccount instance the session counts as gone, so the operation is cancelled.
		return true;
	}
}

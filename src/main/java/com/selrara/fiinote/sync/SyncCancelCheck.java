/*
 * Reports a sync of one note as cancelled when the optional caller signal fires, or when that
 * note's stored config is gone or its version no longer matches the entry being synced.
 */
package com.selrara.fiinote.sync;

import com.selrara.fiinote.net.CancelChecker;
import com.selrara.fiinote.storage.DataManager;
import com.selrara.fiinote.storage.cloud.NoteEntry;
import com.selrara.fiinote.storage.NoteConfig;

final class SyncCancelCheck implements CancelChecker{

	final CancelChecker cancelSignal;
	final NoteEntry note;
	final DataManager manager;
	
	SyncCancelCheck(CancelChecker sig, DataManager dm, NoteEntry ne){
		cancelSignal = sig;
		manager = dm;
		note = ne;
	}
	
	@Override
	public final boolean isCancelled() {
		
		if(cancelSignal != null && cancelSignal.isCancelled())
			return true;
		
		synchronized(DataManager.lock){
			NoteConfig nc = manager.notes.get(note.id);
			if(nc == null || nc.version != note.version)
				return true;
		}
		
		return false;
	}


}

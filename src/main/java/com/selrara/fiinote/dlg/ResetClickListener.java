/*
 * Dialog button handler that only calls DialogHost.release(), the same action as
 * DismissClickListener2.
 */
package com.selrara.fiinote.dlg;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener {
	final DialogHost owner;
	
    ResetClickListener(DialogHost owner) {
    	this.owner=owner;
    }
    
    @Override
	public final void onClick(DialogInterface dialog, int which) {
		DialogHost.release();
	}
}

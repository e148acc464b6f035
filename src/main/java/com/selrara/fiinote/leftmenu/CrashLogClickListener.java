/*
 * When clicked, builds a device summary line, appends the current logcat dump, and passes the text
 * to the feedback sender of SettingsPanel.
 */
package com.selrara.fiinote.leftmenu;

import android.os.Build;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.selrara.fiinote.storage.AppSettings;

final class CrashLogClickListener implements View.OnClickListener {
	final SettingsRowBinder row;
	CrashLogClickListener(SettingsRowBinder s){row=s;}
	public final void onClick(View v) {
		StringBuilder b=new StringBuilder();
		b.append("Device info: OS: ").append(Build.VERSION.SDK_INT).append(", model:").append(Build.MODEL).append(", fiinote:").append(AppSettings.versionName).append('\n');
		Process p=null;
		BufferedReader bu=null;
		try{
			// With -d, logcat dumps its buffer and exits, so the read loop ends. The filter keeps
			// warnings and above from every tag, plus debug lines from the FreeNote tag.
			p=Runtime.getRuntime().exec("logcat -d *:w FreeNote:D");
			bu=new BufferedReader(new InputStreamReader(p.getInputStream()));
			String s;
			while((s=bu.readLine())!=null){
				b.append(s).append('\n');
			}
		}catch(Exception e){
		}finally{
			if(bu!=null){
				try{
					bu.close();
				}catch(Exception e){
				}
			}
			if(p!=null){
				try{
					p.destroy();
				}catch(Exception e){
				}
			}
		}
		// Runs even when logcat fails, so the device line is always sent along with any lines read
		// so far.
		SettingsPanel.sendFeedback(row.activity,b.toString());
	}
}

/*
 * Drives sending text or files over UDP to a device chosen from a list. start turns the activity's
 * files or text into a TransferInfo and puts it behind a sign-in check, and startWithInfo fills in
 * the keys on a background task if they are missing, then shows the dialog. The dialog lists
 * devices found by a MulticastReceiver, and a tap hands the chosen device to a UdpSendThread,
 * whose results come back through handler. exit stops the loader, the send thread and the progress
 * dialog, and reloadDevices and connect both call it first. sequence and wakeLock are static, so
 * every instance shares them.
 */
package com.selrara.fiinote.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.dlg.DialogHost;
import com.selrara.fiinote.dlg.ProgressDialog;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.transfer.Attachment;
import com.selrara.fiinote.transfer.FileInfo;
import com.selrara.fiinote.transfer.TransferInfo;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayOutputStream;

public final class PcSendDialog {
	/**
	 * Bound to the thread that builds the dialog, so worker threads report through it instead of
	 * touching views.
	 */
	public Handler handler = new PcSendHandler(this);
	
	public static void start(Send2PC activity){
		// Created once and then reused; UdpSocketThread acquires and releases it, so it must exist
		// before any connect.
		if(wakeLock == null){
			wakeLock = ((PowerManager)activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FiiNote:P2PLock");
		}
		// With no files and no text there is nothing to send, so the activity closes without
		// showing a dialog.
		if(activity.files.length == 0 && activity.text == null){
			activity.finish();
		}else{
			TransferInfo info = new TransferInfo();
			// Text becomes a single entry whose title is the text and whose file stays null;
			// PrepareSendTask relies on that null to pick version 1.
			if(activity.text == null){
				info.files = new FileInfo[activity.files.length];
				for(int i=0; i<info.files.length; i++){
					info.files[i] = new FileInfo();
					info.files[i].file = activity.files[i];
					info.files[i].title = activity.files[i].getName();
				}
			}else{
				info.files = new FileInfo[1];
				info.files[0] = new FileInfo();
				info.files[0].title = activity.text;
			}
			// A token that is present and not expired skips the sign-in prompt; otherwise the same
			// dialog opens only after the user confirms.
			if(CloudAccount.getInstance().token != null && !CloudAccount.getInstance().isExpired(2592000000L)){
				DialogHost.show(activity, 6, null, info);
			}else{
				DialogHelper.showConfirmDialog(activity, R.string.my_network_places, activity.getString(R.string.prompt_need_sign_in), R.string.signin, new OpenSendOptionsListener(activity, info));
			}
		}
	}
	
	public static void startWithInfo(Send2PC activity, TransferInfo info){
		// A key means the request is already prepared; otherwise PrepareSendTask computes it
		// behind a progress dialog and opens this dialog when it finishes.
		if(info.key != null) {
			new PcSendDialog(activity, info).show();
		}else {
			new ProgressDialog<>(activity, R.string.prompt_processing, -1, new PrepareSendTask(info, activity)).show();
		}
	}

	/**
	 * Serializes the fields in a fixed order and hashes the buffer twice. The key covers receiver,
	 * time, sender, the low byte of version, the file count and each entry's size and digest. The
	 * iv covers those same bytes followed by the receiver a second time. Any exception leaves key
	 * and iv unchanged, and PrepareSendTask treats that as a failed preparation.
	 */
	static void computeKeys(TransferInfo info, String receiver, long time, String sender, int version, FileInfo[] files){
		byte[] temp = new byte[8];
		//key, iv
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			//key
			ViewUtils.writeString(bos, receiver, temp);
			ViewUtils.writeLong(bos, time, temp);
			ViewUtils.writeString(bos, sender, temp);
			bos.write(version);
			ViewUtils.writeLong(bos, files.length, temp);
			for(FileInfo f : files){
				ViewUtils.writeInt(bos, f.size, temp);
				// version 5 leaves the per-file digests out
				if(version != 5){
					bos.write(f.digest);
				}
			}
			
			// bos is not reset, so the iv input below begins with the whole key input.
			info.key = ViewUtils.digest(bos.toByteArray());
			
			//iv
			ViewUtils.writeString(bos, receiver, temp);
			info.iv = ViewUtils.digest(bos.toByteArray());
		}catch(Exception e){
		}
	}

	/**
	 * Returns true only when both arrays are non-null, the same length and equal at every index.
	 * Two empty arrays compare equal, and the first differing byte returns false at once.
	 */
	static boolean testMacEqual(byte[] first, byte[] second){
		boolean equal = false;
		if(first != null && second != null && first.length == second.length){
			for(int i=0; i<first.length; i++){
				if(first[i] != second[i]){
					return equal;
				}
			}
			equal = true;
		}
		return equal;
	}

	static void nextSequence(){
		// Keeps sequence in 0..63: from 63 the increment reaches 64 and wraps to 0.
		if(++sequence > 63){
			sequence = 0;
		}
	}

	public ListView deviceList;
	Button reloadButton;
	ProgressDialog progressDialog;
	AlertDialog dialog;
	Send2PC activity;
	final TransferInfo request;
	Attachment[] devices;
	UdpSendThread sendThread;
	static PowerManager.WakeLock wakeLock;

	static int sequence = 0;

	public PcSendDialog(Send2PC activity, TransferInfo info){
		this.activity = activity;
		this.request = info;
		
		final View title = ViewInflater.inflate(this.activity, R.layout.dlg_move_to_title);
		((TextView)title.findViewById(R.id.title)).setText(R.string.my_network_places);
		title.findViewById(R.id.right_btn).setVisibility(View.GONE);
		
		// One placeholder entry matches the single help-text row, so a tap on row 0 still finds an
		// element in devices.
		devices = new Attachment[]{
				new Attachment("", null, null)
		};
		SelectableArrayAdapter adapter = new SelectableArrayAdapter<>(activity, R.layout.select_dialog_singlechoice_material, android.R.id.text1, new CharSequence[]{buildHelpText(this.activity)});
		
		// NoOpClickListener only makes the builder create the positive button. The negative button
		// cancels, so DialogCancelListener2 runs.
		dialog = ViewUtils.newDialogBuilder(this.activity).setAdapter(adapter, new IgnoreClickListener(this))
				.setCustomTitle(title).setPositiveButton(R.string.reload, new NoOpClickListener(this))
				.setNegativeButton(android.R.string.cancel, new DismissClickListener(this))
				.setOnCancelListener(new DialogCancelListener2(this))
				.setCancelable(true).create();
	}
	
	/**
	 * Builds the help row: the whole text is drawn at 70% size, and the https address of
	 * AppSettings.serverHost, found by searching the built text, is drawn in a fixed color.
	 */
	static CharSequence buildHelpText(Context ctx){
		String url = "https://" + AppSettings.serverHost;
		SpannableStringBuilder s = new SpannableStringBuilder(ctx.getString(R.string.help_send) + "(FiiNote for Windows 1.5.7 ~ , " + url + ")");
		int spos = TextUtils.indexOf(s, url);
		s.setSpan(new RelativeSizeSpan(0.7f), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new ForegroundColorSpan(0xff28a1cf), spos, spos + url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	/**
	 * Setting the button's own View listener also keeps a tap on Reload from closing the dialog,
	 * which the builder's listener would otherwise do.
	 */
	final void setupDialogViews(){
		deviceList = dialog.getListView();
		deviceList.setOnItemClickListener(new DeviceItemClickListener(this));
		deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		reloadButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		reloadButton.setOnClickListener(new ReloadClickListener2(this));
		
		// Starts the first device search as soon as the views are wired.
		reloadDevices();
	}
	
	/**
	 * Each worker is stopped and its field cleared, so a second call, or a call with nothing
	 * running, does nothing.
	 */
	final void exit(){
		if(deviceLoader != null){
			deviceLoader.exit();
			deviceLoader = null;
		}
		
		if(sendThread != null){
			sendThread.exit();
			sendThread = null;
		}
		
		if(progressDialog != null){
			progressDialog.cancel();
			progressDialog = null;
		}
		
	}
	
	MulticastReceiver deviceLoader;
	final void reloadDevices(){
		exit();
		
		try{
			deviceLoader = new MulticastReceiver(this);
			// Drops a queued loader-stopped message from an earlier loader, so it cannot re-enable
			// the button while this search runs.
			handler.removeMessages(2);
			reloadButton.setEnabled(false);
			reloadButton.setText(R.string.prompt_processing);
			deviceLoader.start();
			return;
		}catch(Exception e){
		}
		
		// Reached only when creating or starting the loader threw.
		Toast.makeText(activity, R.string.prompt_reload_device_list, Toast.LENGTH_LONG).show();
	}

	public final void show(){
		// From API 8 the setup waits for the show callback; older versions lack that listener, so
		// setup runs right after show().
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			dialog.setOnShowListener(new DialogShowListener(this));
		}
		dialog.show();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
			setupDialogViews();
		}
	}
	
	public final void connect(final Activity activity, final Attachment target){
		// Stops discovery first. The progress dialog's button is labelled cancel and runs
		// RetryListener, which goes back to the list and searches again.
		exit();
		try{
			sendThread = new UdpSendThread(this, target);
			// Created before the thread starts, so the thread's first progress message finds
			// progressDialog already set.
			progressDialog = new ProgressDialog<>(activity, R.string.wait_for_accept, 100, null);
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.cancel), new RetryListener(this, activity));
			progressDialog.show();
			sendThread.start();
			return;
		}catch(Exception e){
		}
		Toast.makeText(this.activity, R.string.prompt_reload_device_list, Toast.LENGTH_LONG).show();
	}
}

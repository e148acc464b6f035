/*
 * Shows a two-button banner and runs a throttled server check. show() inflates the bar once, then
 * fills it with an upgrade offer when the device is not valid, or with what's-new text otherwise;
 * the buttons hand off to the yes and no listeners. checkUpgrade() filters out paid or exempt
 * users, throttles by time, then starts an UpgradeCheckTask on a new thread. The static checking
 * and lastCheckTime fields are shared with that task and its result step, which reset them.
 */
package com.selrara.fiinote.editor;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.widgets.ViewUtils;

public final class UpgradeBanner {
	final FiiNote activity;
	/**
	 * True from the moment a check thread starts until the check task or its result step clears
	 * it; it blocks overlapping checks.
	 */
	static boolean checking;
	static long lastCheckTime;
	private Button yesButton;
	private View bar;
	private Button noButton;
	private TextView contentView;
	private TextView titleView;

	public UpgradeBanner(FiiNote ctx) {
		this.activity = ctx;
	}

	public final void show() {
		// Views are looked up once after the stub is inflated and then cached; later calls only
		// change visibility and text.
		if(bar == null) {
    		ViewInflater.inflate((ViewStub)activity.findViewById(R.id.cad_bar_stub), R.layout.cad_bar);
    		bar = activity.findViewById(R.id.cad_bar);
    		titleView = (TextView)activity.findViewById(R.id.cad_title);
            contentView = (TextView)activity.findViewById(R.id.cad_content);
            yesButton = (Button)activity.findViewById(R.id.cad_yes);
            noButton = (Button)activity.findViewById(R.id.cad_no);
            yesButton.setOnClickListener(new UpgradeYesListener(this));
            noButton.setOnClickListener(new UpgradeNoListener(this));
    	}
    	bar.setVisibility(View.VISIBLE);
    	if(!AppSettings.isDeviceValid(activity)) {
    		titleView.setText(R.string.upgrade_to_full);
        	contentView.setText(R.string.pay_onetime_cad);
        	yesButton.setText(activity.getString(R.string.yes).toUpperCase());
        	noButton.setText(activity.getString(R.string.no_thanks).toUpperCase());
    	}else {
        	titleView.setText(R.string.new_function);
        	contentView.setText(
        	        (activity.getString(R.string.fl_manual_1_1) + "\n" + activity.getString(R.string.fl_manual_2) + "\n" +
        	                activity.getString(R.string.fl_manual_3)).replace("%s", activity.getString(R.string.app_name)));
        	yesButton.setText(R.string.preference);
        	noButton.setText(R.string.skip);
    	}
		titleView.getPaint().setFakeBoldText(true);
		contentView.setLineSpacing(AppSettings.density * 5, 1);
	}

	
    public final void hide() {

    	if(bar != null)
    		bar.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Parses s as hexadecimal. Any parse failure yields 0, and numbers wider than 64 bits keep
     * only their low 64 bits; for example, "ff" gives 255.
     */
    private static long parseHex(String s) {
        try {
            return new java.math.BigInteger(s, 16).longValue();
        } catch (Exception e) {
            return 0L;
        }
    }

    public final void checkUpgrade() {
    	if(activity.layoutController.isShowing()) return;
    	
        CloudAccount acc = CloudAccount.getInstance();
        if(acc != null && acc.userId != null) {
            // A signed-in account with remaining() above zero, or the user recorded as
            // lastPaidUser, skips the check.
            if(acc.remaining() > 0 || acc.userId.equals(AppSettings.load(null).lastPaidUser))
                return;
        }
        
        if(AppSettings.autoSyncEnabled && !AppSettings.load(null).cadEnabled)
            return;
        
        // At most once a week after a successful call, and at most every ten minutes between attempts
        long now = System.currentTimeMillis();
        if(checking || now - AppSettings.load(null).cadLastSuccessCall < 604800000L || now - lastCheckTime < 600000L)
            return;
        
        checking = true;
        
        // A stored cadPaidServer other than -1 wins; otherwise the value is 1 for a Chinese locale
        // and 0 for any other. It indexes AppSettings.serverHosts.
        int mode = AppSettings.load(null).cadPaidServer != -1 ? AppSettings.load(null).cadPaidServer : (ViewUtils.isChinese(activity) ? 1 : 0);

        boolean softPaid = AppSettings.getDeviceId() != null;
        
        Runnable checkThread = new UpgradeCheckTask(this, mode,
                                                    softPaid ? AppSettings.getDeviceId() : null,
                                                    softPaid ? 0L : parseHex(AppSettings.getDeviceId()),
                                                    softPaid ? ViewUtils.getSerial() : null, softPaid);
        new Thread(checkThread).start();
    }

}

/*
 * Fills the settings page that SettingsOpenAction shows, reading from AppSettings and the shared
 * CloudAccount. The constructor does all the work in order: it clears a pending help highlight,
 * builds the page-settings and edit-settings lists, sets the update notice and app info text,
 * shows either the link prompt or the account status, and wires the connection and auto-sync
 * controls. The listeners it creates keep this object as their parent. enableStylusMode later
 * rebuilds only the edit list.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrara.common.ShopSupport;
import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.GuideWindowController;
import com.selrara.fiinote.commonviews.RectTextViewGroup;
import com.selrara.fiinote.commonviews.ScrollInterceptor;
import com.selrara.fiinote.dlg.ShareDialogs;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class SettingsMenu {

    /**
     * The two actions are separate instances of the same class, and SettingsOpenAction tells them
     * apart by identity to choose stylus mode.
     */
    public static final ScrollInterceptor pageSettingsAction = new SettingsOpenAction();

    public static final ScrollInterceptor editSettingsAction = new SettingsOpenAction();

    /**
     * Auto-sync choices in minutes. A spinner position is an index into this array, and
     * AppSettings stores the value in milliseconds.
     */
    static final int[] syncIntervalsMinutes = {15, 30, 60, 120};
    Activity activity;
    boolean wideLayout;

    public SettingsMenu(Activity activity, boolean wide) {
        this(activity, wide, false);
    }

    /**
     * Decides whether populateEditSettings builds the long tool list or the short one.
     */
    boolean stylusEnabled = false;

    /**
     * Stylus mode is on if the caller asks for it or if palm rejection is already saved, so it
     * cannot be turned off here once palmRejected is set.
     */
    public SettingsMenu(Activity activity, boolean wide, boolean stylus) {
        this.activity = activity;
        wideLayout = wide;
        stylusEnabled = stylus || AppSettings.load(activity).palmRejected;
        if (AppSettings.load(null).helpSet > 0) {
            // helpSet 2 in a FiiNote resets the backgrounds of the two toolbar buttons, each only
            // when it exists. Any positive value is then cleared to 0, so this runs once per help
            // request.
            if (AppSettings.load(null).helpSet == 2 && activity instanceof FiiNote) {
                if (((FiiNote) activity).topMenuController.otherButton != null) {
                    ((FiiNote) activity).topMenuController.otherButton.setBackgroundResource(R.drawable.menu_background);
                }
                if (((FiiNote) activity).topMenuController.toolbarHelper.otherIcon != null) {
                    ((FiiNote) activity).topMenuController.toolbarHelper.otherIcon.setBackgroundResource(R.drawable.menu_background);
                }
            }
            AppSettings.setHelpSet(0);
        }
        boolean shopHelper = ShopSupport.isEnabled(activity);
        RectTextViewGroup pageSettingsMenu = activity.findViewById(R.id.set_page_settings);
        pageSettingsMenu.clearItems();
        pageSettingsMenu.resetSelection();
        pageSettingsMenu.setItemBinder(new PageSettingsItemBinder(this, activity, shopHelper));
        // With the shop helper on, its entry sits at index 1 and page settings moves to 2.
        // PageSettingsItemBinder receives shopHelper so that it can map the positions the same
        // way.
        if (shopHelper) {
            pageSettingsMenu.setItems(new String[]{activity.getString(R.string.general), "\uFFFB" + activity.getString(R.string.shop_helper), activity.getString(R.string.page_settings)});
        } else {
            pageSettingsMenu.setItems(new String[]{activity.getString(R.string.general), activity.getString(R.string.page_settings)});
        }
        populateEditSettings();
        AppInfoClickListener viewInteractionListener = new AppInfoClickListener(this, activity);
        // A FiiPDF version from 1 to 5 counts as outdated. Zero or less, and 6 or more, give no
        // FiiPDF notice.
        int deviceTier = ViewUtils.getFiiPdfVersion((Context) activity);
        boolean newFiiPdfAvailable = deviceTier > 0 && deviceTier < 6;
        // An AppSettings.versionCode of 0 suppresses the notice, however large newVersionCode is.
        boolean newVersionAvailable = AppSettings.versionCode != 0 && AppSettings.load(activity).newVersionCode > AppSettings.versionCode;
        TextView updateNotice = activity.findViewById(R.id.newversion_info);
        updateNotice.setVisibility(newVersionAvailable || newFiiPdfAvailable ? View.VISIBLE : View.GONE);
        // When both notices apply, the app's own new-version text wins and the FiiPDF suffix is
        // not shown.
        if (newVersionAvailable) {
            updateNotice.setText(R.string.prompte_new_version);
        } else if (newFiiPdfAvailable) {
            updateNotice.setText(activity.getString(R.string.prompte_new_version) + "[FiiPDF 3.0.2]");
        }
        updateNotice.setOnClickListener(viewInteractionListener);
        String edition = AppSettings.isDeviceValid(activity) ? activity.getString(R.string.full_function) + "\n" : activity.getString(R.string.evaluation) + "\n";
        // %3 is replaced as plain text first. %1 and %2 must each be present in app_info, because
        // a -1 index from indexOf would make replace fail.
        SpannableStringBuilder info = new SpannableStringBuilder(activity.getString(R.string.app_info).replace("%3", activity.getString(R.string.app_name)));
        int idx = TextUtils.indexOf(info, "%1");
        // Replacing %1 before searching for %2 is safe because the edition text is the only thing
        // inserted and it does not add a new %2.
        info.replace(idx, idx + 2, edition);
        idx = TextUtils.indexOf(info, "%2");
        info.replace(idx, idx + 2, AppSettings.versionName);
        info.append("\n\n").append(SpanUtils.linkSpan(activity.getString(R.string.check_for_update)));
        String storedEmail = null;
        String storedPrivateServer = null;
        int storedLevel = -1;
        int storedQuotaType = -1;
        int storedUsedBytes = -1;
        int storedExpiresAt = -1;
        boolean storedVerified = false;
        CloudAccount account = CloudAccount.getInstance();
        // The account fields are copied together under account.lock, so the text below comes from
        // one consistent snapshot, not a mix of values from before and after an update.
        synchronized (account.lock) {
            storedEmail = account.email;
            storedLevel = account.level;
            storedQuotaType = account.storageLimit;
            storedUsedBytes = account.usedBytes;
            storedPrivateServer = account.privateServer;
            storedExpiresAt = account.expireTime;
            storedVerified = account.verified;
        }
        TextView info2 = activity.findViewById(R.id.app_info);
        info2.setText(info);
        info2.setOnClickListener(viewInteractionListener);
        TextView linkText = activity.findViewById(R.id.set_link_txt);
        Button linkButton = activity.findViewById(R.id.set_link);
        LinkAccountClickListener linkAction = new LinkAccountClickListener(this, activity);
        linkButton.setOnClickListener(linkAction);
        linkText.setOnClickListener(linkAction);
        Button unlinkAccountButton = activity.findViewById(R.id.set_unlink);
        unlinkAccountButton.setOnClickListener(new UnlinkAccountClickListener(this, activity));
        // A null email means no account is linked. In that case the link button and prompt show
        // and the user panel is hidden.
        if (storedEmail == null) {
            activity.findViewById(R.id.set_user_panel).setVisibility(View.GONE);
            linkButton.setVisibility(View.VISIBLE);
            linkText.setVisibility(View.VISIBLE);
            SpannableStringBuilder promptText = new SpannableStringBuilder(activity.getString(R.string.readme1));
            idx = TextUtils.indexOf(promptText, "www.fiinote.com");
            if (idx != -1) {
                promptText.replace(idx, idx + 15, SpanUtils.linkSpan(AppSettings.homepageUrl));
            }
            linkText.setText(promptText);
        } else {
            activity.findViewById(R.id.set_user_panel).setVisibility(View.VISIBLE);
            linkButton.setVisibility(View.GONE);
            linkText.setVisibility(View.GONE);
            SpannableStringBuilder userStatus = new SpannableStringBuilder(storedEmail).append(" - ").append("L").append(String.valueOf(storedLevel)).append('\n');
            // A private server takes precedence over the level. Level 0 on a valid device adds no
            // account-type text, and only an invalid device gets the free label with an order
            // link.
            if (storedPrivateServer != null) {
                userStatus.append(activity.getString(R.string.private_cloud));
            } else if (storedLevel > 0) {
                userStatus.append(activity.getString(R.string.premium_account));
            } else {
                if (!AppSettings.isDeviceValid(activity)) {
                    userStatus.append(activity.getString(R.string.free_account)).append(" ").append(SpanUtils.linkSpan(activity.getString(R.string.order)));
                }
            }
            userStatus.append('\n').append(ShareDialogs.formatUsage(activity, storedExpiresAt, storedQuotaType, storedUsedBytes)).append("\n\n").append(SpanUtils.hintSpan(activity.getString(R.string.prompt_not_sync))).append("\n");
            TextView manageAccountButton = activity.findViewById(R.id.set_user);
            manageAccountButton.setOnClickListener(new UserAccountClickListener(this, activity, storedPrivateServer, storedVerified));
            manageAccountButton.setText(userStatus);
        }
        Spinner internetSpinner = activity.findViewById(R.id.set_internet_connection);
        internetSpinner.setAdapter(new SelectableArrayAdapter(internetSpinner.getContext(), R.layout.spinner_list_item, android.R.id.text1, activity.getResources().getStringArray(R.array.internet_list)));
        // Position 0 means sync on Wi-Fi only and position 1 means any connection.
        // InternetConnectionSelectedListener maps them back.
        internetSpinner.setSelection(AppSettings.load(activity).onlyWifiSync ? 0 : 1);
        internetSpinner.setOnItemSelectedListener(new InternetConnectionSelectedListener(this));
        Spinner autoSyncSpinner = activity.findViewById(R.id.set_auto_sync_time);
        String[] syncLabels = new String[syncIntervalsMinutes.length];
        for (int i1 = 0; i1 < syncIntervalsMinutes.length; ++i1) {
            // Each label is the in_minutes_ template with %d replaced. For example, 30 gives the
            // template text with "30" in place.
            syncLabels[i1] = activity.getString(R.string.in_minutes_).replace("%d", "" + syncIntervalsMinutes[i1]);
        }
        autoSyncSpinner.setAdapter(new SelectableArrayAdapter(autoSyncSpinner.getContext(), R.layout.spinner_list_item, android.R.id.text1, syncLabels));
        // The stored interval is in milliseconds. For example, 1800000 / 60 / 1000 = 30, which is
        // index 1. A value with no match lands on the last entry.
        autoSyncSpinner.setSelection(indexOfInterval(AppSettings.load(activity).autoSyncInterval / 60 / 1000));
        autoSyncSpinner.setOnItemSelectedListener(new SyncIntervalSelectedListener(this));
        // An interval of 0 means auto-sync is off, so the spinner is hidden and the toggle below
        // is unselected.
        autoSyncSpinner.setVisibility(AppSettings.load(activity).autoSyncInterval == 0 ? View.GONE : View.VISIBLE);
        ImageView autoSyncToggle = activity.findViewById(R.id.set_auto_sync);
        // The same action serves the icon and its label, and it gets the spinner so that it can
        // show or hide it when toggling.
        PasteAction autoSyncToggleAction = new PasteAction(this, autoSyncToggle, autoSyncSpinner, activity);
        autoSyncToggle.setOnClickListener(autoSyncToggleAction);
        activity.findViewById(R.id.set_auto_sync_txt).setOnClickListener(autoSyncToggleAction);
        autoSyncToggle.setSelected(AppSettings.load(activity).autoSyncInterval != 0);
    }

    /**
     * Rebuilds the edit-settings list from scratch, so it can be called again by enableStylusMode.
     * Row positions depend on stylusEnabled and on the text zoom, and ScrollRunnable receives the
     * zoom so that it can interpret them.
     */
    private void populateEditSettings() {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int systemTextZoom = GuideWindowController.computeTextScale(displayMetrics);
        RectTextViewGroup editSettingsMenu = activity.findViewById(R.id.set_edit_settings);
        editSettingsMenu.clearItems();
        editSettingsMenu.resetSelection();
        editSettingsMenu.setItemBinder(new ScrollRunnable(this, systemTextZoom));

        List<String> labels = new ArrayList<>();
        if (this.stylusEnabled) {
            String stylusLabel = activity.getString(R.string.stylus);
            if (AppSettings.load(null).palmRejected) {
                stylusLabel = "\uFFFC" + stylusLabel;
            }
            labels.add(activity.getString(R.string.keyboard));
            labels.add(activity.getString(R.string.handwrite));
            labels.add(activity.getString(R.string.paint));
            labels.add(stylusLabel);
            labels.add(activity.getString(R.string.calc));
            labels.add(activity.getString(R.string.voice_memo));
            labels.add(activity.getString(R.string.camera));
            // The display-mode row appears only above 100 zoom. In stylus mode, that gives 9 rows
            // instead of 8, and advanced moves from index 7 to 8.
            if (systemTextZoom > 100) {
                labels.add(activity.getString(R.string.options_item_display_mode));
            }
            labels.add(activity.getString(R.string.advanced));
        } else {
            // Without stylus mode, all editing tools collapse into one row, leaving 2 or 3 rows.
            labels.add(activity.getString(R.string.edit) + "...");
            if (systemTextZoom > 100) {
                labels.add(activity.getString(R.string.options_item_display_mode));
            }
            labels.add(activity.getString(R.string.advanced));
        }
        editSettingsMenu.setItems(labels.toArray(new String[0]));
    }

    /**
     * Returns the index of an exact match. Any other value, such as 45, falls back to the last
     * index, 3 (120 minutes), never to -1.
     */
    static int indexOfInterval(int minutes) {
        for (int idx = 0; idx < syncIntervalsMinutes.length; ++idx) {
            if (minutes == syncIntervalsMinutes[idx]) {
                return idx;
            }
        }

        return syncIntervalsMinutes.length - 1;
    }

    /**
     * Only the edit list is rebuilt. The rest of the page keeps its current state.
     */
    public final void enableStylusMode() {
        this.stylusEnabled = true;
        populateEditSettings();
    }
}

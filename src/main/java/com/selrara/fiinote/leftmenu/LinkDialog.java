/*
 * Drives the link editor panel inside FiiNote. The constructor fills the address field and
 * preselects the scheme button that matches the address. It also wires the five scheme toggles,
 * OK, Cancel, the optional Remove button and an optional scroll callback. The toggles rewrite the
 * field through applyPrefix, extractAddress splits off the part after a scheme, and applyLink
 * turns the final text into a link type and URL for the editor's link controller. The linkChanged
 * flag, shared with the listeners and LinkDialogCallback, stops the scroll callback from applying
 * the link once a button has closed the dialog.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.text.LinkInfo;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;

public final class LinkDialog {
    /**
     * Scheme table indexed by the toggle listeners: 0 http, 1 mailto, 2 tel, 3 file, 4 https.
     */
    static final String[] PREFIXES = new String[]{"http://", "mailto:", "tel:", "file://", "https://"};
    private final View fileLabel;
    private final View httpLabel;
    final View mailtoButton;
    /**
     * Link being edited; applyLink reads its linkType, and type 4 is resolved as a path under
     * AppSettings.rootDir.
     */
    final LinkInfo linkInfo;
    private final View mailtoLabel;
    final View httpButton;
    private final View httpsLabel;
    private final View telLabel;
    final View telButton;
    final View fileButton;
    final View httpsButton;
    final EditText textField;
    final FiiNote note;
    /**
     * Set once the dialog is closed by a button or by the scroll callback; while it is false, the
     * scroll callback may still apply the link.
     */
    boolean linkChanged;

    public LinkDialog(FiiNote note, View callback, String address, FiiSpannableStringBuilder newText, LinkInfo linkInfo, boolean autoApply, int start, int end) {
        this.note = note;
        this.linkInfo = linkInfo;
        this.textField = (EditText) note.findViewById(R.id.text);

        String temp = extractAddress(address);
        if (temp == null) {
            address = "https://" + AppSettings.serverHost;
            temp = extractAddress(address);
        }
        this.textField.setText(address);

        this.httpButton = note.findViewById(R.id.http);
        this.httpLabel = note.findViewById(R.id.http_txt);
        this.httpsButton = note.findViewById(R.id.https);
        this.httpsLabel = note.findViewById(R.id.https_txt);
        this.mailtoButton = note.findViewById(R.id.mailto);
        this.mailtoLabel = note.findViewById(R.id.mailto_txt);
        this.telButton = note.findViewById(R.id.tel);
        this.telLabel = note.findViewById(R.id.tel_txt);
        this.fileButton = note.findViewById(R.id.file);
        this.fileLabel = note.findViewById(R.id.file_txt);


        // For an existing type 4 link opened with autoApply, the field and every scheme button and
        // label are disabled, and no keyboard is requested.
        if (autoApply && linkInfo != null && linkInfo.linkType == 4) {
            this.textField.setEnabled(false);
            ViewUtils.setEnabled(this.httpButton, false);
            ViewUtils.setEnabled(this.httpLabel, false);
            ViewUtils.setEnabled(this.httpsButton, false);
            ViewUtils.setEnabled(this.httpsLabel, false);
            ViewUtils.setEnabled(this.mailtoButton, false);
            ViewUtils.setEnabled(this.mailtoLabel, false);
            ViewUtils.setEnabled(this.telButton, false);
            ViewUtils.setEnabled(this.telLabel, false);
            ViewUtils.setEnabled(this.fileButton, false);
            ViewUtils.setEnabled(this.fileLabel, false);
        } else {
            this.textField.setSelection(address.length() - temp.length(), address.length());
            this.textField.requestFocus();
            // Posted to the field's message queue so that the keyboard is requested after the
            // focus request above.
            this.textField.post(new ShowKeyboardRunnable(this, note));
        }

        String lowerAddress = address.toLowerCase();
        if (lowerAddress.startsWith(PREFIXES[0])) {
            this.httpButton.setSelected(true);
        } else if (lowerAddress.startsWith(PREFIXES[1])) {
            this.mailtoButton.setSelected(true);
        } else if (lowerAddress.startsWith(PREFIXES[2])) {
            this.telButton.setSelected(true);
        } else if (lowerAddress.startsWith(PREFIXES[3])) {
            this.fileButton.setSelected(true);
        } else if (lowerAddress.startsWith(PREFIXES[4])) {
            this.httpsButton.setSelected(true);
        }

        // Each button and its label share one listener, so tapping either one toggles the same
        // scheme.
        View.OnClickListener toggleHttp = new HttpToggleListener(this, note);
        this.httpButton.setOnClickListener(toggleHttp);
        this.httpLabel.setOnClickListener(toggleHttp);

        View.OnClickListener toggleHttps = new HttpsToggleListener(this, note);
        this.httpsButton.setOnClickListener(toggleHttps);
        this.httpsLabel.setOnClickListener(toggleHttps);

        View.OnClickListener toggleMailto = new MailtoToggleListener(this, note);
        this.mailtoButton.setOnClickListener(toggleMailto);
        this.mailtoLabel.setOnClickListener(toggleMailto);

        View.OnClickListener toggleTel = new TelToggleListener(this, note);
        this.telButton.setOnClickListener(toggleTel);
        this.telLabel.setOnClickListener(toggleTel);

        View.OnClickListener toggleFile = new FileToggleListener(this, note);
        this.fileButton.setOnClickListener(toggleFile);
        this.fileLabel.setOnClickListener(toggleFile);

        if (autoApply) {
            Button removeButton = (Button) note.findViewById(R.id.remove);
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new RemoveLinkListener(this, note, linkInfo));
        }
        ((Button) note.findViewById(R.id.ok)).setOnClickListener(new LinkInsertClickListener(this, note, autoApply, start, end, newText));
        note.findViewById(R.id.cancel).setOnClickListener(new NoteDismissClickListener(this, note));
        // The callback view keeps a LinkDialogCallback as its tag; on intercept it applies the
        // link when autoApply is set.
        if (callback != null) {
            callback.setTag(new LinkDialogCallback(this, autoApply));
        }
    }

    /** Closing by a button: the back action must not apply the link again, and the keyboard goes. */
    static void dismissDialog(LinkDialog dialog) {
        dialog.linkChanged = true;
        ViewUtils.hideKeyboard(dialog.textField);
    }

    static String extractAddress(String text) {
        int pos = text.indexOf(58);
        if (pos == -1) {
            return text;
        }
        if (pos == text.length() - 1) {
            return null;
        }
        if (text.charAt(pos + 1) == '/') {
            if (pos + 2 < text.length() - 1 && text.charAt(pos + 2) == '/') {
                return text.substring(pos + 3);
            }
            return null;
        }
        return text.substring(pos + 1);
    }

    // Puts the prefix at prefixIndex in front of the address, or strips it when stripPrefix is set.
    static String applyPrefix(String text, int prefixIndex, boolean stripPrefix) {
        String prevAddress;
        // Only the first colon is looked at.
        int pos = text.indexOf(':');
        if (pos == -1) {
            return stripPrefix ? text : PREFIXES[prefixIndex] + text;
        } else if (stripPrefix) {
            if (text.toLowerCase().startsWith(PREFIXES[prefixIndex])) {
                return text.length() == PREFIXES[prefixIndex].length() ? "" : text.substring(PREFIXES[prefixIndex].length());
            }
            return text;
        } else if (pos == text.length() - 1) {
            return PREFIXES[prefixIndex];
        } else {
            if (text.charAt(pos + 1) == '/') {
                if (pos + 1 == text.length() - 1) {
                    return PREFIXES[prefixIndex];
                }
                prevAddress = text.charAt(pos + 2) != '/' ? PREFIXES[prefixIndex] + text.substring(pos + 2) : pos + 2 == text.length() - 1 ? PREFIXES[prefixIndex] : PREFIXES[prefixIndex] + text.substring(pos + 3);
                return prevAddress;
            }
            return PREFIXES[prefixIndex] + text.substring(pos + 1);
        }
    }

    /**
     * Does nothing for blank text or when extractAddress returns null. Otherwise it picks link
     * type 4 (a path relative to AppSettings.rootDir) or type 3 (the full URL), closes the menu
     * and hands the type and URL to linkController.update.
     */
    static void applyLink(LinkDialog dialog) {
        String original = dialog.textField.getText().toString().trim();
        if (original.length() != 0) {
            String url = extractAddress(original);
            if (url != null) {
                int linkType;
                if (dialog.linkInfo.linkType == 4) {
                    // A missing file only raises a toast; the link is still updated.
                    String path = new File(AppSettings.rootDir.getPath(), url).getPath();
                    if (!new File(path).exists()) {
                        dialog.note.showToast(dialog.note.getString(R.string.file_not_found), Toast.LENGTH_LONG);
                    }
                    linkType = 4;
                } else {
                    // extractAddress hands back the same string when the text has no scheme
                    if (url == original) {
                        original = "http://" + original;
                    }
                    if (original.toLowerCase().startsWith("file://")) {
                        String furl = original.substring(7);
                        if (!new File(furl).exists()) {
                            dialog.note.showToast(dialog.note.getString(R.string.file_not_found), Toast.LENGTH_LONG);
                        }
                        String schema = AppSettings.rootDir.getPath();
                        if (furl.startsWith(schema) && furl.length() > schema.length()) {
                            url = furl.substring(schema.length());
                            linkType = 4;
                        } else {
                            url = original;
                            linkType = 3;
                        }
                    } else {
                        url = original;
                        linkType = 3;
                    }
                }
                dialog.note.setMenuOpen(false);
                dialog.note.editor.linkController.update(dialog.linkInfo, linkType, url);
            }
        }
    }
}

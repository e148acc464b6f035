/*
 * Handles a tap on one quick-launch tile by branching on the tile's LaunchItem.type, and passes
 * most actions to static helpers of QuickLaunchPanel. What a tap does depends on the host
 * activity. BrowserActivity and FiiNote get most actions, CalendarActivity only search, and other
 * hosts get nothing from branches that test the host. Many branches first call
 * pageScrollFrame.showLayout with layout 0 and then act. The settings and smile tiles instead show
 * a nested menu layout and build its controller.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.commonviews.ActionPopup;
import com.selrara.fiinote.dlg.DialogHost;
import com.selrara.fiinote.editor.AttachmentPicker;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

final class QuickLaunchItemClickListener implements View.OnClickListener {
    final QuickLaunchPanel panel;
    final LaunchItem item;

    QuickLaunchItemClickListener(QuickLaunchPanel quickLaunchPanel, LaunchItem launchItem) {
        panel = quickLaunchPanel;
        item = launchItem;
    }

    public final void onClick(View view) {
        LaunchItem launchItem = item;
        // Type values are the ones QuickLaunchPanel.iconForType maps to icons; a type with no
        // branch here makes the tap do nothing.
        if (launchItem.type == 0) {
            // Type 0 launches the stored app through a task run by ViewUtils.runChecked.
            ViewUtils.runChecked(panel.activity, new LaunchAppRunnable(panel, item), false);
        } else if (launchItem.type == 2) {
            QuickLaunchPanel.startCameraCapture(panel.activity);
        } else if (launchItem.type == 3) {
            QuickLaunchPanel.startVideoCapture(panel.activity);
        } else if (launchItem.type == 4) {
            QuickLaunchPanel.startVoiceRecording(panel.activity);
        } else if (launchItem.type == 5) {
            // Settings shows the nested settings layout with the same arguments in both known
            // hosts and then binds a SettingsMenu to it; other hosts ignore the tap.
            if (panel.activity instanceof BrowserActivity) {
                ((BrowserActivity) panel.activity).pageScrollFrame.showLayout(R.layout.nest_menu_set_layout, false, true, null, false);
                new SettingsMenu(panel.activity, false);
                return;
            } else if (panel.activity instanceof FiiNote) {
                ((FiiNote) panel.activity).pageScrollFrame.showLayout(R.layout.nest_menu_set_layout, false, true, null, false);
                new SettingsMenu(panel.activity, false);
                return;
            } else {
                return;
            }
        } else if (launchItem.type == 9) {
            // Skin and template pass the shared defaultCallback as the nested menu's scroll
            // listener.
            QuickLaunchPanel.openSkinMenu(panel.activity, QuickLaunchPanel.defaultCallback);
        } else if (launchItem.type == 10) {
            QuickLaunchPanel.openTemplateMenu(panel.activity, QuickLaunchPanel.defaultCallback);
        } else if (launchItem.type == 7) {
            if (panel.activity instanceof BrowserActivity) {
                ((BrowserActivity) panel.activity).showSearchPanel();
            } else if (panel.activity instanceof FiiNote) {
                ((FiiNote) panel.activity).showSearchPanel();
            } else if (panel.activity instanceof CalendarActivity) {
                ((CalendarActivity) panel.activity).showSearchPanel();
            }
        } else if (launchItem.type == 8) {
            // Sync calls showLayout(0, ...) for the two known hosts, but shows the sync dialog for
            // any host, including one that is neither of them.
            if (panel.activity instanceof BrowserActivity) {
                ((BrowserActivity) panel.activity).pageScrollFrame.showLayout(0, false, false, null, false);
            } else if (panel.activity instanceof FiiNote) {
                ((FiiNote) panel.activity).pageScrollFrame.showLayout(0, false, false, null, false);
            }
            DialogHost.showSyncDialog(panel.activity, 0);
        } else if (launchItem.type == 6) {
            QuickLaunchPanel.openAlarmSetter(panel.activity);
        } else if (launchItem.type == 11) {
            if (panel.activity instanceof BrowserActivity) {
                ((BrowserActivity) panel.activity).pageScrollFrame.showLayout(0, false, false, null, false);
                // The insert popup anchors to the host's own button: shareButton in the browser,
                // topMenuController.otherButton in the editor.
                ActionPopup.showInsert(panel.activity, ((BrowserActivity) panel.activity).shareButton);
            } else if (panel.activity instanceof FiiNote) {
                ((FiiNote) panel.activity).pageScrollFrame.showLayout(0, false, false, null, false);
                ActionPopup.showInsert(panel.activity, ((FiiNote) panel.activity).topMenuController.otherButton);
            }
        } else if (launchItem.type == 12) {
            if (panel.activity instanceof BrowserActivity) {
                ((BrowserActivity) panel.activity).pageScrollFrame.showLayout(0, false, false, null, false);
                ((BrowserActivity) panel.activity).enterSelectMode();
                ActionPopup.showShare(panel.activity, ((BrowserActivity) panel.activity).shareButton);
            } else if (panel.activity instanceof FiiNote) {
                ((FiiNote) panel.activity).pageScrollFrame.showLayout(0, false, false, null, false);
                ActionPopup.showShare(panel.activity, ((FiiNote) panel.activity).topMenuController.otherButton);
            }
        } else if (launchItem.type == 13) {
            if (panel.activity instanceof BrowserActivity) {
                ((BrowserActivity) panel.activity).pageScrollFrame.showLayout(0, false, false, null, false);
                ((BrowserActivity) panel.activity).deleteSelected();
            } else if (panel.activity instanceof FiiNote) {
                ((FiiNote) panel.activity).pageScrollFrame.showLayout(0, false, false, null, false);
                // moveToTrash gets true exactly when NoteStorage.isTrashPath accepts the current
                // book.
                if (NoteStorage.isTrashPath(AppSettings.currentBook)) {
                    ((FiiNote) panel.activity).moveToTrash(true);
                } else {
                    ((FiiNote) panel.activity).moveToTrash(false);
                }
            }
        } else if (launchItem.type == 14) {
            // The smile menu exists only in FiiNote; its showLayout call passes true as the second
            // argument, unlike the other nested menus here.
            if (panel.activity instanceof FiiNote) {
                ((FiiNote) panel.activity).pageScrollFrame.showLayout(R.layout.nest_menu_smile_layout, true, true, null, false);
                new SmileMenu((FiiNote) panel.activity);
            } else {
                return;
            }
        } else if (launchItem.type == 15) {
            Activity activity = panel.activity;
            // The browser opens note link "16", while the editor starts the AttachmentPicker for
            // the activity.
            if (activity instanceof BrowserActivity) {
                ((BrowserActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
                ((BrowserActivity) activity).openNoteLink("16");
            } else if (activity instanceof FiiNote) {
                ((FiiNote) activity).pageScrollFrame.showLayout(0, false, false, null, false);
                AttachmentPicker.start(activity);
            }
        }
    }
}

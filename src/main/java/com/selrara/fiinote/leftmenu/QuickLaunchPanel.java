/*
 * Builds the left menu's quick-launch strip from a saved list of LaunchItem entries, and offers
 * static helpers that open nested menus or start capture actions in whichever activity hosts it.
 * The constructor loads the list with loadLaunchItems, creates one clickable tile per item wired
 * to QuickLaunchItemClickListener, and hooks the extension button to LaunchSetClickListener. The
 * list lives in the private file LaunchViewConfig as a short count followed, for each item, by an
 * int type and two strings; saveLaunchItems writes the same layout through a temporary file. Each
 * open or start helper checks the activity type. FiiNote usually gets a native nested menu, while
 * BrowserActivity and CalendarActivity mostly get showLayout(0, ...) plus openNoteLink with a
 * fixed code.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.commonviews.ScrollInterceptor;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public final class QuickLaunchPanel {
    /**
     * Host activity; QuickLaunchItemClickListener reads it to choose what each tap does.
     */
    Activity activity;
    final ArrayList<LaunchItem> items;
    /**
     * A single ScrollInterceptor instance shared by every caller that passes defaultCallback, such
     * as the skin and template tiles.
     */
    public static final ScrollInterceptor defaultCallback = new NestMenuOpenListener();

    public QuickLaunchPanel(Activity activity) {
        this.activity = activity;
        QuickLScrollView qlScroll = (QuickLScrollView) activity.findViewById(R.id.ql_scroll);
        // The typeface follows the current note's font name; with no current note, null is passed.
        qlScroll.setTypeface(AppSettings.currentNote == null ? null : AppSettings.loadTypeface(AppSettings.currentNote.getFontName()));

        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.ql_scroll_root);
        // Cleared first so that building the panel again replaces the tiles instead of appending
        // to old ones.
        linearLayout.removeAllViews();
        items = loadLaunchItems(activity);
        for (LaunchItem launchItem : items) {
            FrameLayout frameLayout = new FrameLayout(this.activity);
            frameLayout.setClickable(true);
            frameLayout.setBackgroundResource(R.drawable.btn_background);
            frameLayout.setOnClickListener(new QuickLaunchItemClickListener(this, launchItem));
            // Skin tiles (type 9) are still built in BrowserActivity but hidden there; every other
            // tile is visible.
            ViewUtils.setVisible(frameLayout, !(this.activity instanceof BrowserActivity) || launchItem.type != 9);

            ImageView imageView = new ImageView(this.activity);
            frameLayout.addView(imageView);
            imageView.setImageDrawable(launchItem.icon);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Sizes are in dp scaled by AppSettings.density: each tile is 80x70 dp with a centred
            // 36x36 dp icon, so at density 2.0 that is 160x140 px and 72x72 px.
            frameLayout.setLayoutParams(
                    new LinearLayout.LayoutParams((int) (80.0f * AppSettings.density), (int) (70.0f * AppSettings.density)));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (AppSettings.density * 36.0f),
                    (int) (AppSettings.density * 36.0f));
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
            linearLayout.addView(frameLayout);
        }
        activity.findViewById(R.id.ql_extension).setOnClickListener(new LaunchSetClickListener(this, activity));
    }

    /**
     * Types 2 through 15 map to fixed drawables and 0 gets the add-app icon. Any other value, such
     * as 1 or a negative, returns null, and loadLaunchItems then drops the item.
     */
    public static Drawable iconForType(Activity activity, int i) {
        if (i == 2) {
            return activity.getResources().getDrawable(R.drawable.camera);
        }
        if (i == 3) {
            return activity.getResources().getDrawable(R.drawable.clapboard);
        }
        if (i == 4) {
            return activity.getResources().getDrawable(R.drawable.microphone);
        }
        if (i == 5) {
            return activity.getResources().getDrawable(R.drawable.setting);
        }
        if (i == 6) {
            return activity.getResources().getDrawable(R.drawable.alarm);
        }
        if (i == 7) {
            return activity.getResources().getDrawable(R.drawable.find);
        }
        if (i == 8) {
            return activity.getResources().getDrawable(R.drawable.tongbu);
        }
        if (i == 9) {
            return activity.getResources().getDrawable(R.drawable.skin);
        }
        if (i == 10) {
            return activity.getResources().getDrawable(R.drawable.template);
        }
        if (i == 11) {
            return activity.getResources().getDrawable(R.drawable.charu);
        }
        if (i == 12) {
            return activity.getResources().getDrawable(R.drawable.nest_share);
        }
        if (i == 13) {
            return activity.getResources().getDrawable(R.drawable.nest_trash);
        }
        if (i == 14) {
            return activity.getResources().getDrawable(R.drawable.emotion);
        }
        if (i == 15) {
            return activity.getResources().getDrawable(R.drawable.qrcode_p);
        }
        return i == 0 ? activity.getResources().getDrawable(R.drawable.add_app) : null;
    }

    /**
     * The whole file is read into memory and parsed with ViewUtils readers that share a 4-byte
     * scratch buffer. Any exception, including a missing file, ends parsing and returns the items
     * added before it, so the result may be empty.
     */
    public static ArrayList<LaunchItem> loadLaunchItems(Activity activity) {
        ArrayList<LaunchItem> list = new ArrayList<LaunchItem>();
        try {
            FileInputStream fileInputStream = activity.openFileInput("LaunchViewConfig");
            try {
                byte[] buffer = new byte[fileInputStream.available()];
                fileInputStream.read(buffer);
                byte[] scratch = new byte[4];
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
                // The count is a signed short, so a zero or negative count gives an empty list
                // without reading further.
                short c = ViewUtils.readShort(byteArrayInputStream, scratch);
                for (short s = (short) 0; s < c; s++) {
                    LaunchItem launchItem = new LaunchItem();
                    launchItem.type = ViewUtils.readInt(byteArrayInputStream, scratch);
                    launchItem.packageName = ViewUtils.readString(byteArrayInputStream, scratch);
                    launchItem.className = ViewUtils.readString(byteArrayInputStream, scratch);
                    try {
                        // Type 0 items are apps whose icon comes from the installed package, so an
                        // uninstalled package throws here; a failed lookup is ignored, and an item
                        // left without an icon is not added.
                        launchItem.icon = launchItem.type != 0 ? iconForType(activity, launchItem.type)
                                : activity.getPackageManager().getApplicationIcon(launchItem.packageName);
                    } catch (Exception e) {
                    }
                    if (launchItem.icon != null) {
                        list.add(launchItem);
                    }
                }
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * The data is first serialized into memory in the order loadLaunchItems reads it: a short
     * count, then type, packageName and className for each item.
     */
    public static void saveLaunchItems(Activity activity, ArrayList<LaunchItem> items) {
        FileOutputStream fileOutputStream = null;
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        byte[] bytes = new byte[4];
        try {
            ViewUtils.writeShort(arrayOutputStream, (short) items.size(), bytes);
            Iterator<LaunchItem> it = items.iterator();
            while (it.hasNext()) {
                LaunchItem item = it.next();
                ViewUtils.writeInt(arrayOutputStream, item.type, bytes);
                ViewUtils.writeString(arrayOutputStream, item.packageName, bytes);
                ViewUtils.writeString(arrayOutputStream, item.className, bytes);
            }
            // Mode 0 (MODE_PRIVATE). A temporary file replaces the config only after a complete write.
            fileOutputStream = activity.openFileOutput("LaunchViewConfig.tmp", 0);
            fileOutputStream.write(arrayOutputStream.toByteArray());
            fileOutputStream.flush();
            // sync pushes the bytes to storage before the rename, so the rename puts in place data
            // that is already written to disk.
            fileOutputStream.getFD().sync();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                }
            }
            // If the rename fails, the temporary file is deleted and the previous LaunchViewConfig
            // is left as it was.
            if (!activity.getFileStreamPath("LaunchViewConfig.tmp").renameTo(activity.getFileStreamPath("LaunchViewConfig"))) {
                activity.deleteFile("LaunchViewConfig.tmp");
            }
        } catch (Exception e) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
            activity.deleteFile("LaunchViewConfig.tmp");
        } catch (Throwable e) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception ignored) {
                }
            }
            throw e;
        }
    }

    /**
     * FiiNote shows the template layout with the given scroll listener and binds a TemplateMenu.
     * Browser and calendar hosts open note link "20" instead, and other activities are ignored.
     */
    public static void openTemplateMenu(Activity activity, ScrollInterceptor scrollListener) {
        if (activity instanceof FiiNote) {
            ((FiiNote) activity).pageScrollFrame.showLayout(R.layout.nest_menu_template_layout, false, true, scrollListener, false);
            new TemplateMenu((FiiNote) activity);
        } else if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((BrowserActivity) activity).openNoteLink("20");
        } else if (activity instanceof CalendarActivity) {
            ((CalendarActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((CalendarActivity) activity).openNoteLink("20");
        }
    }

    /**
     * FiiNote shows the skin layout and binds an EditorSettingsMenu; browser and calendar hosts
     * open note link "17".
     */
    public static void openSkinMenu(Activity activity, ScrollInterceptor scrollListener) {
        if (activity instanceof FiiNote) {
            ((FiiNote) activity).pageScrollFrame.showLayout(R.layout.nest_menu_skin_layout, false, true, scrollListener, false);
            new EditorSettingsMenu((FiiNote) activity);
        } else if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((BrowserActivity) activity).openNoteLink("17");
        } else if (activity instanceof CalendarActivity) {
            ((CalendarActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((CalendarActivity) activity).openNoteLink("17");
        }
    }

    /**
     * Only BrowserActivity and FiiNote show the alarm_set layout, with their pageScrollFrame's
     * menuInterceptor; other hosts return before anything is built. An existing alarm is edited
     * only when the host is FiiNote and its current note is in a notes folder. Otherwise a new
     * entry is built from the current time and the saved ring, volume, call-snooze and unlock
     * settings.
     */
    public static void openAlarmSetter(Activity activity) {
        boolean editingNote = true;
        View menuView;
        boolean alarmActive = false;
        AlarmEntry alarmEntry;
        if (activity instanceof BrowserActivity) {
            menuView = ((BrowserActivity) activity).pageScrollFrame.showLayout(R.layout.alarm_set, false, true,
                    ((BrowserActivity) activity).pageScrollFrame.menuInterceptor, false);
        } else if (!(activity instanceof FiiNote)) {
            return;
        } else {
            menuView = ((FiiNote) activity).pageScrollFrame.showLayout(R.layout.alarm_set, false, true, ((FiiNote) activity).pageScrollFrame.menuInterceptor, false);
        }
        // editingNote becomes false for a browser host, when there is no current note, or when the
        // note is outside the notes path.
        if (!(activity instanceof FiiNote) || AppSettings.currentNote == null || !NoteStorage.isNotesPath(AppSettings.currentNote.folder)) {
            editingNote = false;
        }
        if (editingNote) {
            alarmEntry = AlarmStore.getInstance().findByFile(AppSettings.currentNote.id);
            if (alarmEntry == null) {
                alarmEntry = new AlarmEntry(Calendar.getInstance(), false, AppSettings.load(activity).ringTime,
                        AppSettings.load(activity).volMode, AppSettings.load(activity).snoozeWhenCall,
                        AppSettings.load(activity).autoUnlockPhone);
                // the page's alarm goes by the page's id, as the editor looks for it (findUpcoming) to show its clock
                alarmEntry.id = AppSettings.currentNote.id;
                alarmEntry.file = AppSettings.currentNote.id;
            } else {
                // An expired entry is still handed on to LeftMenuState, but with alarmActive left
                // false.
                if (alarmEntry.isExpired(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DATE), Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE))) {
                    editingNote = false;
                }
                // alarmActive is true only for an entry that was found and has not expired; a new
                // entry made for the note stays inactive.
                alarmActive = editingNote;
            }
        } else {
            alarmEntry = new AlarmEntry(Calendar.getInstance(), false, AppSettings.load(activity).ringTime,
                    AppSettings.load(activity).volMode, AppSettings.load(activity).snoozeWhenCall,
                    AppSettings.load(activity).autoUnlockPhone);
        }
        new LeftMenuState(activity, menuView, alarmEntry, alarmActive);
    }

    /**
     * Unlike the other menus, the paint menu is shown natively in all three host types, and each
     * binds a DrawingSettingsPanel to the activity.
     */
    public static void openPaintMenu(Activity activity, ScrollInterceptor scrollListener) {
        if (activity instanceof FiiNote) {
            ((FiiNote) activity).pageScrollFrame.showLayout(R.layout.nest_menu_paint_layout, false, true, scrollListener, false);
            new DrawingSettingsPanel(activity);
        } else if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).pageScrollFrame.showLayout(R.layout.nest_menu_paint_layout, false, true, scrollListener,
                    false);
            new DrawingSettingsPanel(activity);
        } else if (activity instanceof CalendarActivity) {
            ((CalendarActivity) activity).pageScrollFrame.showLayout(R.layout.nest_menu_paint_layout, false, true, scrollListener, false);
            new DrawingSettingsPanel(activity);
        }
    }

    /**
     * FiiNote binds a SettingsPanelBinder to the keyboard layout; browser and calendar hosts open
     * note link "18".
     */
    public static void openKeyboardMenu(Activity activity, ScrollInterceptor scrollListener) {
        if (activity instanceof FiiNote) {
            ((FiiNote) activity).pageScrollFrame.showLayout(R.layout.nest_menu_keyboard_layout, false, true, scrollListener, false);
            new SettingsPanelBinder((FiiNote) activity);
        } else if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((BrowserActivity) activity).openNoteLink("18");
        } else if (activity instanceof CalendarActivity) {
            ((CalendarActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((CalendarActivity) activity).openNoteLink("18");
        }
    }

    /**
     * FiiNote binds a NestMenu to the write layout; browser and calendar hosts open note link
     * "19".
     */
    public static void openWriteMenu(Activity activity, ScrollInterceptor scrollListener) {
        if (activity instanceof FiiNote) {
            ((FiiNote) activity).pageScrollFrame.showLayout(R.layout.nest_menu_write_layout, false, true, scrollListener, false);
            new NestMenu((FiiNote) activity);
        } else if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((BrowserActivity) activity).openNoteLink("19");
        } else if (activity instanceof CalendarActivity) {
            ((CalendarActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((CalendarActivity) activity).openNoteLink("19");
        }
    }

    /**
     * The browser opens note link "4", and the editor captures through its attachmentPicker with
     * arguments 4 and false; calendar and other hosts do nothing.
     */
    public static void startCameraCapture(Activity activity) {
        if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((BrowserActivity) activity).openNoteLink("4");
        } else if (activity instanceof FiiNote) {
            ((FiiNote) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((FiiNote) activity).attachmentPicker.capture(4, false);
        }
    }

    /**
     * The browser opens note link "5" and the editor records video through its attachmentPicker;
     * other hosts do nothing.
     */
    public static void startVideoCapture(Activity activity) {
        if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((BrowserActivity) activity).openNoteLink("5");
        } else if (activity instanceof FiiNote) {
            ((FiiNote) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((FiiNote) activity).attachmentPicker.recordVideo();
        }
    }

    /**
     * The browser opens note link "3" and the editor calls contentHelper.apply(); other hosts do
     * nothing.
     */
    public static void startVoiceRecording(Activity activity) {
        if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((BrowserActivity) activity).openNoteLink("3");
        } else if (activity instanceof FiiNote) {
            ((FiiNote) activity).pageScrollFrame.showLayout(0, false, false, null, false);
            ((FiiNote) activity).contentHelper.apply();
        }
    }

}

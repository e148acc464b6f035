/*
 * Keeps the app's persisted settings and a large set of process-wide state in one class. load
 * builds a single AppSettings from the default SharedPreferences the first time it gets a context
 * and caches it in the static instance. It then derives display metrics, paper sizes and the
 * server URL, and runs one-time migrations keyed by the stored PH__version. Most static setters
 * compare a new value with the field on that instance, update the field and write the matching
 * key, so they need a load with a context to have set both instance and prefs first. The other
 * static fields hold editor, list, trial and layout state that other screens share. A few instance
 * methods read the loaded settings to decide pen-only locking, the recent pages, the current book
 * and the screen orientation.
 */
package com.selrara.fiinote.storage;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.selrara.fiinote.R;
import com.selrara.fiinote.colorpicker.ColorPicker;
import com.selrara.fiinote.commonviews.GuideWindowController;
import com.selrara.fiinote.commonviews.PageEntry;
import com.selrara.fiinote.editor.PayBarController;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.calc.CalcText;
import com.selrara.fiinote.editor.render.MotionPredictor;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.widgets.KeyHolder;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.EditorHost;
import com.selrara.fiinote.wxapi.FiiKeyboard;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Objects of this class hold one set of settings values. Each field initializer is the default
 * that load passes to the preference reads, so a missing key leaves the initializer's value in
 * place.
 */
public final class AppSettings {
	/**
	 * Returns the cached instance once one exists, whatever context is passed. On the first call
	 * with a context it reads every setting, caches the object in instance and fills in the static
	 * display and locale state that the rest of the class uses.
	 */
	public static AppSettings load(Context context){
		if(instance!=null) return instance;
		AppSettings settings=new AppSettings();
		// With no context, load returns a fresh object that holds only the defaults and does not
		// cache it, so later calls still load for real. getBoldStrokeWidth and getMaxBitmapWidth
		// call load(null) and so read the defaults until a real load has run.
		if(context == null) return settings;

		// versionCode and versionName are static. They are reset before the lookup so that a
		// failed lookup leaves 0 and an empty name, not values left from an earlier load.
		versionCode=0;
		versionName="";
		try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
			versionCode = pi.versionCode;
            // PackageInfo.versionName can be null, so a null or empty name becomes an empty
            // string, and callers can use it without a null check.
            if(versionName == null || versionName.length() <= 0)
			    versionName = "";
        } catch (Exception e) {
            // A failed package lookup is only logged, and load goes on with the reset version
            // values.
            Log.e("VersionInfo", "Exception", e);
        }
		
		// The return value is not used here. The call fills the androidId cache while a context is
		// at hand, so later calls made without a context still get the real id.
		getAndroidId(context);
		// Runs before the server choice further down, which compares languageCode and countryCode
		// with "zh" and "CN".
		initLocale(context);
		
		// Chooses two defaults by locale: jpgMode defaults to 0 under a Chinese locale and 2
		// otherwise, and clickToEdit defaults to false under a Chinese locale and true otherwise.
		boolean china = ViewUtils.isChinese(context);
		
		// prefs is static and shared by every setter. It is assigned here, before instance, and
		// nothing else in the class assigns it.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Each read passes the field's current value as the default. With no stored key the
		// initializer's value stays; for example, pencilWidth stays 8.
		settings.pressureMin = prefs.getFloat("PH__pressureMin", settings.pressureMin);
		settings.pressureMax = prefs.getFloat("PH__pressureMax", settings.pressureMax);
		settings.pencilWidth = prefs.getInt("PH__pencilWidth", settings.pencilWidth);
        settings.whiteColor = prefs.getInt("PH__whiteColor", settings.whiteColor);
        settings.linkColor = prefs.getInt("PH__linkColor", settings.linkColor);
		// Any positive stored grid value is folded to 1, as setDefGrid does, so the field holds 0,
		// 1 or a negative value. For example, a stored 5 loads as 1 and a stored -1 stays -1.
		settings.defGrid = prefs.getInt("PH__defGrid", settings.defGrid);if(settings.defGrid > 0) settings.defGrid = 1;
		settings.lastManualSync = prefs.getLong("PH__lastManualSync", settings.lastManualSync);
		settings.lastScreenshot = prefs.getLong("PH__lastScreenshot", settings.lastScreenshot);
		settings.cadLastSuccessCall = prefs.getLong("PH__cadLastSuccessCall", settings.cadLastSuccessCall);
		settings.handwriteMode = prefs.getInt("PH__handwriteMode", settings.handwriteMode);
		settings.paperIndex = prefs.getInt("PH__paperIndex", settings.paperIndex);
		settings.paperResolution = prefs.getInt("PH__paperResolution", settings.paperResolution);
		settings.autoPalm = prefs.getInt("PH__autopalm", settings.autoPalm);
		settings.orientation = prefs.getInt("PH__orientation", settings.orientation);
		settings.wordSpacing = prefs.getInt("PH__wordSpacing", settings.wordSpacing);
		settings.dpiScale = prefs.getInt("PH__dpiScale", settings.dpiScale);
		settings.minDigits = prefs.getInt("PH__minDigits", settings.minDigits);
		settings.maxDigits = prefs.getInt("PH__maxDigits", settings.maxDigits);
		settings.palmRejectedAction = prefs.getInt("PH__palmRejectedAction", settings.palmRejectedAction);
		settings.penButtonAction = prefs.getInt("PH__penButtonAction", settings.penButtonAction);
		settings.homepage = prefs.getInt("PH__homepage", settings.homepage);
		// The default here comes from the locale and ignores the field initializer of 2, so a
		// Chinese-locale install with no stored key loads jpgMode 0.
		settings.jpgMode = prefs.getInt("PH__jpgMode", (china?0:2));
		settings.rotateMode = prefs.getInt("PH__rotateMode", settings.rotateMode);
		settings.noSuggestion = prefs.getBoolean("PH__noSuggestion", settings.noSuggestion);
		settings.guideline = prefs.getBoolean("PH__guideline", settings.guideline);
		settings.partSyncIgnore = prefs.getBoolean("PH__partSyncIgnore", settings.partSyncIgnore);
		settings.ipInChina = prefs.getBoolean("PH__ipInChina", settings.ipInChina);
		settings.cameraHigh = prefs.getBoolean("PH__cameraHigh", settings.cameraHigh);
		settings.qlVisible = prefs.getBoolean("PH__qlVisible", settings.qlVisible);
		settings.redCursor = prefs.getBoolean("PH__redCursor", settings.redCursor);
		// Uses the locale-based default instead of the field's false.
		settings.clickToEdit = prefs.getBoolean("PH__clicktoedit", !china);
		settings.sortBookByModified = prefs.getBoolean("PH__sortBookByModified", settings.sortBookByModified);
		// The key has three underscores after "PH". set2RowMode writes the same spelling, and the
		// two must stay identical or the setting is lost on the next load.
		settings.twoRowMode = prefs.getBoolean("PH___2rowMode", settings.twoRowMode);
		settings.showMidLine = prefs.getBoolean("PH__showMidLine", settings.showMidLine);
		settings.textboxFirst = prefs.getBoolean("PH__textboxFirst", settings.textboxFirst);
		settings.useSmallLasso = prefs.getBoolean("PH__useSmallLasso", settings.useSmallLasso);
		settings.firstStrong = prefs.getBoolean("PH__firstStrong", settings.firstStrong);
		settings.recogWords = prefs.getBoolean("PH__recog_words", settings.recogWords);
		settings.recogShape = prefs.getBoolean("PH__recog_shape", settings.recogShape);
		settings.noWebSave = prefs.getBoolean("PH__noWebSave", settings.noWebSave);
		settings.showPointer = prefs.getBoolean("PH__showPointer", settings.showPointer);
		settings.maxBmpSpan = prefs.getBoolean("PH__maxBmpSpan", settings.maxBmpSpan);
		settings.noAgree = prefs.getBoolean("PH__noagree", settings.noAgree);
		settings.helpStorage = prefs.getBoolean("PH__help_storage", settings.helpStorage);
		settings.helpDpi = prefs.getBoolean("PH__help_dpi", settings.helpDpi);
		settings.helpDpiChanged = prefs.getBoolean("PH__help_dpi_changed", settings.helpDpiChanged);
		settings.helpTextbox = prefs.getBoolean("PH__help_textbox", settings.helpTextbox);
		settings.toolbarHintShown = prefs.getBoolean("PH__toolbarHint", false);
		settings.helpNotebook = prefs.getBoolean("PH__help_notebook", settings.helpNotebook);
		settings.helpNotify = prefs.getBoolean("PH__help_notify", settings.helpNotify);
		settings.hardwareCompatible = prefs.getBoolean("PH__hardwareCompatible", settings.hardwareCompatible);
		settings.mergeAll = prefs.getBoolean("PH__mergeAll", settings.mergeAll);
		settings.tryTags = prefs.getBoolean("PH__tryTags", settings.tryTags);
		settings.defFill = prefs.getBoolean("PH__defFill", settings.defFill);
		settings.handwriteFirst = prefs.getBoolean("PH__handwriteFirst", settings.handwriteFirst);
		settings.palmRejected = prefs.getBoolean("PH__palmrejected", settings.palmRejected);
		settings.useGesture = prefs.getBoolean("PH__useGesture", settings.useGesture);
		settings.searchCoupon = prefs.getBoolean("PH__searchcoupon", settings.searchCoupon);
		settings.pingou = prefs.getBoolean("PH__pingou", settings.pingou);
		settings.fptManual = prefs.getBoolean("PH__fptManual", settings.fptManual);
		settings.sortAsc = prefs.getBoolean("PH__sortAsc", settings.sortAsc);
		settings.sortAscDefault = prefs.getBoolean("PH__sortAscDef", settings.sortAscDefault);
		settings.registerWeixin = prefs.getBoolean("PH__registerWeixin", settings.registerWeixin);
		settings.disableP2p = prefs.getBoolean("PH__disableP2p", settings.disableP2p);
		settings.forceFiiPdf = prefs.getBoolean("PH__forceFiiPDF", settings.forceFiiPdf);
		settings.largeFontList = prefs.getBoolean("PH__largeFontList", settings.largeFontList);
		settings.autoDelAtt = prefs.getBoolean("PH__autoDelAtt", settings.autoDelAtt);
		settings.clipJpgFilePrefix = prefs.getBoolean("PH__clipJpgFilePrefix", settings.clipJpgFilePrefix);
		settings.pasteKeepFormat = prefs.getBoolean("PH__pasteKeepFormat", settings.pasteKeepFormat);
		settings.autoTag = prefs.getBoolean("PH__autoTag", settings.autoTag);
		settings.autoNow = prefs.getBoolean("PH__autoNow", settings.autoNow);
		settings.autoBullet = prefs.getBoolean("PH__autoBullet", settings.autoBullet);
		settings.autoBreak = prefs.getBoolean("PH__autoBreak", settings.autoBreak);
		settings.autoV = prefs.getBoolean("PH__autoV", settings.autoV);
		settings.autoWriteAreaBg = prefs.getBoolean("PH__autoWriteAreaBg", settings.autoWriteAreaBg);
		settings.tklEnabled = prefs.getBoolean("PH__tklEnabled", settings.tklEnabled);
		settings.supportTkl = prefs.getBoolean("PH__supportTkl", settings.supportTkl);
		settings.supportAdSeconds = prefs.getInt("PH__supportAd_sec", settings.supportAdSeconds);
        settings.imePageScale = prefs.getInt("PH__imePageScale", settings.imePageScale);
        settings.fptTimeout = prefs.getInt("PH__fptTimeout", settings.fptTimeout);
        settings.cadPaidServer = prefs.getInt("PH__cadPaidServer", settings.cadPaidServer);
        // The recorder keys use a "RECORDER_" prefix instead of "PH__". setRecorderVolume and
        // setRecorderAppDir write these same keys.
        settings.recorderVolume = prefs.getInt("RECORDER_volume", settings.recorderVolume);
		settings.recorderAppDir = prefs.getInt("RECORDER_appDir", settings.recorderAppDir);
		settings.newVersionCode = prefs.getInt("PH__newVersionCode", settings.newVersionCode);
		settings.leftHand = prefs.getBoolean("PH__leftHand", settings.leftHand);
		settings.immersive = prefs.getBoolean("PH__immersive", settings.immersive);
		settings.fullScreen = prefs.getBoolean("PH__fullScreen", settings.fullScreen);
		settings.fabMenu = prefs.getBoolean("PH__fabmenu", settings.fabMenu);
        settings.reportLog = prefs.getBoolean("PH__report_log", settings.reportLog);
        settings.listTodo = prefs.getBoolean("PH__listTodo", settings.listTodo);
        settings.listSortTodo = prefs.getBoolean("PH__listSortTodo", settings.listSortTodo);
        settings.fusiformInk = prefs.getBoolean("PH__fusiformInk", settings.fusiformInk);
        settings.smoothPaint = prefs.getBoolean("PH__smoothPaint", settings.smoothPaint);
		settings.showPdfRefline = prefs.getBoolean("PH__showPDFRefline", settings.showPdfRefline);
		settings.textReflow = prefs.getBoolean("PH__textReflow", settings.textReflow);
		settings.showPageBreaks = prefs.getBoolean("PH__showPageBreaks", settings.showPageBreaks);
		settings.sharePaperLine = prefs.getBoolean("PH__sharePaperLine", settings.sharePaperLine);
		settings.sharePaperBackground = prefs.getBoolean("PH__sharePaperBackground", settings.sharePaperBackground);
		settings.exportPng = prefs.getBoolean("PH__exportPNG", settings.exportPng);
		settings.exportHtml = prefs.getBoolean("PH__exportHTML", settings.exportHtml);
		settings.fullExport = prefs.getBoolean("PH__fullExport", settings.fullExport);
        settings.sortBy = prefs.getInt("PH__sortBy", settings.sortBy);
        // A stored sortBy of 3 loads as sort mode 0 in descending order. Only the fields change
        // here, so the stored 3 stays and is mapped the same way on every load until setSortBy
        // writes another value.
        if(settings.sortBy == 3){
            settings.sortBy = 0;
            settings.sortAsc = false;
        }
        settings.defState = prefs.getInt("PH__defState", settings.defState);
		// Both shield heights are raised to at least 18 on load, so the field default of 0 becomes
		// 18. The setters do not clamp, so a smaller value they write is raised again on the next
		// load. For example, a stored 10 loads as 18.
		settings.shieldHeightL = prefs.getInt("PH__shieldHeightL", settings.shieldHeightL);if(settings.shieldHeightL < 18) settings.shieldHeightL = 18;
		settings.shieldHeightP = prefs.getInt("PH__shieldHeightP", settings.shieldHeightP);if(settings.shieldHeightP < 18) settings.shieldHeightP = 18;
		settings.highlightColor = prefs.getInt("PH__highlight", settings.highlightColor);
		settings.maxWidthHardware = prefs.getInt("PH__maxWidth4Hardware", settings.maxWidthHardware);
		settings.crlf = prefs.getInt("PH__crlf", settings.crlf);
		settings.helpSet = prefs.getInt("PH__help_set", settings.helpSet);
		settings.boldWidth = prefs.getFloat("PH__boldWidth2", settings.boldWidth);
		settings.writeAreaAbove = prefs.getFloat("PH__writeAreaAbove", settings.writeAreaAbove);
		settings.hwBaselineMidK = prefs.getFloat("PH__HW_BASELINE_MID_K_P", settings.hwBaselineMidK);
        // The remembered book name is stored under "PH__curBook_s" and defaults to "##all".
        // getCurrentBookName checks it against the notes store before returning it.
        settings.currentBookName = prefs.getString("PH__curBook_s", settings.currentBookName);
		settings.currentPage = prefs.getString("PH__curPage", settings.currentPage);
		settings.exportDir = prefs.getString("PH__exportDir", settings.exportDir);
		settings.charset = prefs.getString("PH__charset", settings.charset);
		settings.compactTemplate = prefs.getString("PH__compactTemplate", settings.compactTemplate);
		settings.lastExpandFolder = prefs.getString("PH__lastExpandFolder", settings.lastExpandFolder);
		settings.soundPath = prefs.getString("PH__soundPath", settings.soundPath);
		settings.attachPath = prefs.getString("PH__attachPath", settings.attachPath);
		settings.lastPaidUser = prefs.getString("PH__lastPaidUser", settings.lastPaidUser);
		settings.clipUrl = prefs.getString("PH__clipUrl", settings.clipUrl);
		settings.clipTextFormat = prefs.getString("PH__clipTextFormat", settings.clipTextFormat);
		settings.lastSetHint = prefs.getString("PH__lastsetHint", settings.lastSetHint);
		settings.translateLang = prefs.getString("PH__translateLang", settings.translateLang);
		settings.deviceName = prefs.getString("PH__deviceName", settings.deviceName);
		settings.storagePath = prefs.getString("PH__storagePath", settings.storagePath);
		settings.passwordMd5 = prefs.getString("PH__passwordMD5", settings.passwordMd5);
		settings.defaultOcrLang = prefs.getString("PH__defOcrLang", settings.defaultOcrLang);
		settings.string1 = prefs.getString("PH__string1", settings.string1);
		settings.string2 = prefs.getString("PH__string2", settings.string2);
		settings.ringTime = prefs.getInt("PH__ringTime", settings.ringTime);
		settings.maxVolume = prefs.getInt("PH__maxVolume", settings.maxVolume);
		settings.volMode = prefs.getBoolean("PH__volMode", settings.volMode);
		settings.snoozeWhenCall = prefs.getBoolean("PH__snoozeWhenCall", settings.snoozeWhenCall);
		settings.autoUnlockPhone = prefs.getBoolean("PH__autoUnlockPhone", settings.autoUnlockPhone);
		settings.notifyInvert = prefs.getBoolean("PH__notifyInvert", settings.notifyInvert);
		settings.checkAlarm = prefs.getLong("PH__checkAlarm", settings.checkAlarm);
		settings.trialDate = prefs.getLong("PH__trialDate", settings.trialDate);
		
		// The recent lists are stored as single strings joined with ',' by the add methods. A
		// missing key gives a null array, and each add method starts a new one-element list when
		// it finds null.
		String s = prefs.getString("PH__recentPageIds", null);
		settings.recentPageIds = (s == null ? null : ViewUtils.split(s, ','));
		s = prefs.getString("PH__recentSearches", null);
		settings.recentSearches = (s == null ? null : ViewUtils.split(s, ','));
		s = prefs.getString("PH__recentMoveTo", null);
		settings.recentMoveTo = (s == null ? null : ViewUtils.split(s, ','));
		
		s = prefs.getString("PH__defaultZooms", null);
		int[] is;
		// With no stored key the field keeps its initializer array of 50, 100, 200 and 300.
		if(s == null) is = settings.defaultZooms;
		else{
			String[] ss = ViewUtils.split(s, ',');
			is = new int[ss.length];
			int i = 0; for(String t : ss){
				is[i++] = Integer.parseInt(t);
			}
			// Stored order is not relied on; zoom lists are kept ascending here and in
			// addDefaultZoom. Every stored entry must parse as an int, or load throws
			// NumberFormatException.
			Arrays.sort(is);
		}
		settings.defaultZooms = is;
		
		settings.powerTime = prefs.getInt("PH__powerTime", settings.powerTime);
		settings.autoSaveInterval = prefs.getInt("PH__autoSave", settings.autoSaveInterval);
		settings.autoSyncInterval = prefs.getInt("PH__autoSync", settings.autoSyncInterval);
		settings.previewWidth = prefs.getInt("PH__previewWidth", settings.previewWidth);
		settings.previewHeight = prefs.getInt("PH__previewHeight", settings.previewHeight);
		settings.onlyPageSync = prefs.getBoolean("PH__onlyPageSync", settings.onlyPageSync);
        settings.onlyWifiSync = prefs.getBoolean("PH__onlyWifiSync", settings.onlyWifiSync);
		settings.snoozeTime = prefs.getInt("PH__snoozeTime", settings.snoozeTime);
		settings.recentColor = prefs.getInt("PH__recentColor", settings.recentColor);

		// The object is published before the remaining steps, because setHandwriteMode,
		// setPaperResolution and setSupportAdSeconds below dereference instance. From here on, a
		// nested load returns this object.
		instance = settings;

		// PH_vDate is the start of the period that checkTrial measures. The first load seeds it
		// from the modification time of the notes folder's .nomedia file, capped at the current
		// time. If that file has no time, which File.lastModified reports as 0, the current time
		// is used.
		if(prefs.getLong("PH_vDate", 0) == 0){
			// Example: a .nomedia file changed a week ago seeds the date a week back; a file time
			// that lies in the future is replaced by the current time through Math.min.
			long f = new File(StoragePaths.getNotesPath()+".nomedia").lastModified();
			if(f > 0) setVDate(Math.min(System.currentTimeMillis(), f));
			else setVDate(System.currentTimeMillis());
		}
		
		// Fling velocities and touch slop come from ViewConfiguration already scaled for this
		// display, and are kept in static fields for touch handling elsewhere.
		ViewConfiguration configuration = ViewConfiguration.get(context);
		flingMinVelocity = configuration.getScaledMinimumFlingVelocity();
		flingMaxVelocity = configuration.getScaledMaximumFlingVelocity();
		touchSlop = configuration.getScaledTouchSlop();

		DisplayMetrics m = context.getResources().getDisplayMetrics();
		// PH__version is the migration level. 0 means nothing has been stamped yet, and the block
		// at the end stamps 4.
		int v = prefs.getInt("PH__version", 0);
		// Only before the first stamp and outside debug mode: the FiiKeyboard component is
		// disabled when it is in its default or enabled state and none of the three listed
		// packages is installed. DONT_KILL_APP keeps the running process alive while the state
		// changes.
		if(v == 0 && !debugEnabled){
			ComponentName componentName = new ComponentName(context, FiiKeyboard.class);
			int status = context.getPackageManager().getComponentEnabledSetting(componentName);
			if((status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
				&& !ViewUtils.isAppInstalled(context, "com.tencent.mm")
				&& !ViewUtils.isAppInstalled(context, "com.facebook.orca")
				&& !ViewUtils.isAppInstalled(context, "com.whatsapp")
			){
				context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
		// Both arrays come from app resources, so they follow the locale in effect when load runs.
		defaultTerms = context.getResources().getStringArray(R.array.def_terms);
		defaultCategories = context.getResources().getStringArray(R.array.defCtgries);
		// spScale is pixels per sp and density is pixels per dp. densityBase keeps the unscaled dp
		// value so that setDpiScale and the end of load can rescale density from it.
		spScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, m);
		density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, m);densityBase = density;
		// computeTextScale gives the highest dpiScale this display allows. setDpiScale does not
		// cap, so a larger value it stores is cut back here on the next load.
		int dpi = GuideWindowController.computeTextScale(m);
		if(settings.dpiScale > dpi) settings.dpiScale = dpi;//不支持大于系统密度
		
		// Sizes the calculator separator from the loaded digit range, so CalcText.separator
		// matches the settings before any calculation runs.
		updateCalcSeparator(settings.minDigits, settings.maxDigits);
		
		// Three dp rounded to the nearest pixel. For example, densityBase 2 gives 0.5 + 6 = 6.5,
		// which truncates to 6.
		minTouchSizePx = (int) (0.5F + 3*densityBase);

		int navBarHeight = 0, statusBarHeight = 0;
		// getIdentifier returns 0 when the platform has no such dimension, so the height stays 0
		// and the getters below fall back to recorded insets or 0.
		int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			navBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}
		resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}
		// x holds the navigation bar height and y the status bar height. getNavigationBarHeight
		// and getStatusBarHeight read these as the lower bound.
		systemBarSizes = new Point(navBarHeight, statusBarHeight);
		
		// mm is the number of pixels per millimetre on this display.
		float mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, m);
		// Only values strictly between 5 and 8 dp per millimetre are kept. For example, with
		// densityBase 2 the accepted range is 10 to 16 pixels; a value outside it becomes 10.
		if(mm <= 5*densityBase || mm >= 8*densityBase) mm = 5*densityBase;//异常，采用标准值
		// 25.4 millimetres make an inch, so this is pixels per inch. The margin is 1.4 percent of
		// it. Example: mm 12.6 gives 320.04 pixels per inch and a margin of about 4.48 pixels.
		paperWidthMm = 25.4F * mm;
		paperMarginMm = 0.014F * paperWidthMm;
		// Truncated to an int; for example, mm 12.6 gives 113.4, stored as 113.
		pageWidthDp = (int)(mm * 9);
		
		// Each of the 18 entries is a page size in pixels. Most multiply the pixels per millimetre
		// by a length in millimetres; entries 2, 3, 11 and 12 multiply the pixels per inch by a
		// length in inches instead.
		paperSizes[0] = mm * 210;
		paperSizes[1] = mm * 176;
		paperSizes[2] = paperWidthMm * 8.5F;
		paperSizes[3] = paperWidthMm * 8.5F;
		paperSizes[4] = mm * 297;
		paperSizes[5] = mm * 257;
		paperSizes[6] = mm * 148;
		paperSizes[7] = mm * 105;
		paperSizes[8] = mm * 162;
		paperSizes[9] = mm * 297;
		paperSizes[10] = mm * 250;
		paperSizes[11] = paperWidthMm * 11F;
		paperSizes[12] = paperWidthMm * 14F;
		paperSizes[13] = mm * 420;
		paperSizes[14] = mm * 364;
		paperSizes[15] = mm * 210;
		paperSizes[16] = mm * 148;
		paperSizes[17] = mm * 229;

		// This test repeats the range check above on the adjusted mm. A rejected reading was
		// already set to 5 * densityBase, which fails the lower bound again, so it gets 148 dp
		// here. An accepted reading gives 26.35 mm; for example, mm 12.6 gives 332 pixels.
		if(mm <= 5*densityBase || mm >= 8*densityBase) defaultWriteAreaHeight = (int)(148*densityBase);
		else defaultWriteAreaHeight = (int)(26.35F * mm);
		
		// The stored write-area height falls back to the value just computed for this display, so
		// it has to be read after that value is set.
		settings.writeAreaHeight = prefs.getInt("PH__writeAreaHeight", defaultWriteAreaHeight);
		// Caps writeAreaAbove so that at least 45 dp of the write area stays visible. density
		// still equals densityBase at this point, because the dpi scaling comes later. Example:
		// height 332 and density 2 give a cap of 1 - 90/332, about 0.729.
		if(settings.writeAreaAbove > 1F - 45*density/settings.writeAreaHeight) settings.writeAreaAbove = 1F - 45*density/settings.writeAreaHeight;
		// Fractions below 0.001 are treated as 0, so a tiny stored value does not leave a sliver
		// of offset.
		if(settings.writeAreaAbove < 0.001F) settings.writeAreaAbove = 0F;
		// The first load stamps the current time in seconds through the setter. The stamp is
		// written to prefs, so later loads keep that first time.
		if(settings.supportAdSeconds == -1) setSupportAdSeconds((int) (System.currentTimeMillis() / 1000));
		
		// From here on density carries the user's dpi scale. Example: densityBase 2 and dpiScale
		// 90 give 1.8. The clamps and paper sizes above were computed with the unscaled value.
		density = densityBase * settings.dpiScale / 100F;
		
		// currentBook always starts in the notes store at the remembered book.
		currentBook = "##notes"+"/"+settings.currentBookName;
		// host indexes serverHosts and is only set while the URL is still being built.
		int host;
		// The server URL is derived only while serverUrl is still null, so the first choice sticks
		// for the process. serverHosts[1] is used when cadPaidServer is 1 or the default locale is
		// zh-CN, and serverHosts[0] otherwise.
		// A server override set since the last load replaces both hosts and rebuilds the URL.
		if(serverOverride != null && !serverOverride.equals(serverHosts[0])){
			serverHosts[0] = serverOverride;
			serverHosts[1] = serverOverride;
			serverUrl = null;
		}
		if(serverUrl == null){
			if(settings.cadPaidServer == 1 || ("zh".equals(languageCode) && "CN".equals(countryCode))){
				host = 1;
			}
			else{
				host = 0;
			}
			serverHost = serverHosts[host];
			serverUrl = "https://"+serverHost;
			homepageUrl = serverUrl;
		}
		
		// Runs after every preference has been read and the densities are final.
		ThemeColors.apply(settings, context);

		// Migrations are cumulative. Below level 2, handwrite mode and paper resolution are reset;
		// below level 3, five pen settings are also rewritten through ColorPicker; every level
		// below 4 ends by stamping 4. Example: a stored 2 skips the first step, rewrites the pen
		// settings and then stamps 4.
		if(4 > v){
			if(3 > v){
				if(2 > v){
					setHandwriteMode(0);
					setPaperResolution(0);
				}
				ColorPicker p = new ColorPicker(context);
				p.setAlpha(-1F);
				Editor e = p.prefs.edit();
				ColorPicker.savePenSetting(e, 3, 1);
				ColorPicker.savePenSetting(e, 2, 1);
				ColorPicker.savePenSetting(e, 4, 1);
				ColorPicker.savePenSetting(e, 11, 1);
				ColorPicker.savePenSetting(e, 9, 1);
				// The pen settings are committed synchronously on the ColorPicker's own prefs
				// before the version stamp below is applied.
				e.commit();
			}
			Editor e = prefs.edit();
			e.putInt("PH__version", 4);
			ViewUtils.applyEditor(e);
		}
		// The same object is also in instance, so later load calls return it.
		return settings;
	}
	
	/**
	 * Strips the external storage root and its trailing slash from an absolute path. Any path
	 * outside that root gives null. Example: "root/notes/a" with root "root" gives "notes/a".
	 */
	public static String toCloudPath(String p){
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
        
		return (!p.startsWith(path) ? null : p.substring(path.length()));
	}
	
	/**
	 * Takes the position of the host's editor view.
	 */
	public static int[] getLocationInWindow(EditorHost host){
        return getLocationInWindow(host.getEditor());
	}

    /**
     * Returns the shared static buffer, which the next call to either overload overwrites. A
     * caller that needs the position after another call must copy the two values first.
     */
    public static int[] getLocationInWindow(View v){
        v.getLocationInWindow(locationBuffer);
        return locationBuffer;
    }
	
	/**
	 * Once insets have been recorded in windowInsetSizes, returns the larger of that inset and the
	 * resource height; until then only the resource height. Example: inset 0 and resource 48 give
	 * 48.
	 */
	public static int getNavigationBarHeight()
    {
        return windowInsetSizes != null ? Math.max(windowInsetSizes.x, systemBarSizes.x) : systemBarSizes.x;
    }
	
    /**
     * Same rule as getNavigationBarHeight, using the y values.
     */
    public static int getStatusBarHeight()
    {
        return windowInsetSizes != null ? Math.max(windowInsetSizes.y, systemBarSizes.y) : systemBarSizes.y;
    }
	
	/**
	 * Like most setters below, this touches nothing when the value is unchanged, and otherwise
	 * updates the field and applies one edit with the same key load reads. A call made before a
	 * load with a context fails with a NullPointerException, because instance is still null.
	 */
	public static void setFullScreen(boolean fullScreen) {
		if(instance.fullScreen != fullScreen){
			instance.fullScreen = fullScreen;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__fullScreen", instance.fullScreen);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setSmoothPaint(boolean smoothPaint) {
		if(instance.smoothPaint != smoothPaint){
			instance.smoothPaint = smoothPaint;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__smoothPaint", instance.smoothPaint);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setShowPdfRefline(boolean v) {
		if(instance.showPdfRefline != v){
			instance.showPdfRefline = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__showPDFRefline", instance.showPdfRefline);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setTextReflow(boolean v) {
		if(instance.textReflow != v){
			instance.textReflow = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__textReflow", instance.textReflow);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setShowPageBreaks(boolean v) {
		if(instance.showPageBreaks != v){
			instance.showPageBreaks = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__showPageBreaks", instance.showPageBreaks);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setSharePaperLine(boolean v) {
		if(instance.sharePaperLine != v){
			instance.sharePaperLine = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__sharePaperLine", instance.sharePaperLine);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setSharePaperBackground(boolean v) {
		if(instance.sharePaperBackground != v){
			instance.sharePaperBackground = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__sharePaperBackground", instance.sharePaperBackground);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setExportHtml(boolean v) {
		if(instance.exportHtml != v){
			instance.exportHtml = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__exportHTML", instance.exportHtml);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setExportPng(boolean v) {
		if(instance.exportPng != v){
			instance.exportPng = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__exportPNG", instance.exportPng);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setFullExport(boolean v) {
		if(instance.fullExport != v){
			instance.fullExport = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__fullExport", instance.fullExport);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setImePageScale(int v){
		if(instance.imePageScale != v){
			instance.imePageScale = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__imePageScale", instance.imePageScale);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setPowerTime(int v){
		if(instance.powerTime != v){
			instance.powerTime = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__powerTime", instance.powerTime);
			ViewUtils.applyEditor(editor);
		}
	}
	
	/**
	 * Returns true only when the interval changed and was written, and false for the same value,
	 * so the caller can tell whether anything needs redoing.
	 */
	public static boolean setAutoSync(int v){
		if(instance.autoSyncInterval == v) return false;
		
		instance.autoSyncInterval = v;
		Editor editor = prefs.edit();
		editor.putInt("PH__autoSync", instance.autoSyncInterval);
		ViewUtils.applyEditor(editor);
		return true;
	}
	
	public static void setAutoSave(int v){
		if(instance.autoSaveInterval != v){
			instance.autoSaveInterval = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__autoSave", instance.autoSaveInterval);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setOnlyWifiSync(boolean v){
		if(instance.onlyWifiSync != v){
            instance.onlyWifiSync = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__onlyWifiSync", instance.onlyWifiSync);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setVolMode(boolean v){
		if(instance.volMode != v){
			instance.volMode = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__volMode", instance.volMode);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setSnoozeWhenCall(boolean enabled){
		if(instance.snoozeWhenCall != enabled){
			instance.snoozeWhenCall = enabled;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__snoozeWhenCall", instance.snoozeWhenCall);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setAutoUnlockPhone(boolean enabled){
		if(instance.autoUnlockPhone != enabled){
			instance.autoUnlockPhone = enabled;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__autoUnlockPhone", instance.autoUnlockPhone);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setNotifyInvert(boolean enabled){
		if(instance.notifyInvert != enabled){
			instance.notifyInvert = enabled;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__notifyInvert", instance.notifyInvert);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setRingTime(int v){
		if(instance.ringTime != v){
			instance.ringTime = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__ringTime", instance.ringTime);
			ViewUtils.applyEditor(editor);
		}
	}
	
	public static void setMaxVolume(int v){
		if(instance.maxVolume != v){
			instance.maxVolume = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__maxVolume", instance.maxVolume);
			ViewUtils.applyEditor(editor);
		}
	}
	
	/** Resizes the calculator separator line to the digit range, between 14 and 20 characters. */
	private static void updateCalcSeparator(int min, int max){
		int len = 14;
		// Weights max twice as much as min. Examples: min 2 and max 2 give 6/3 + 12 = 14; min 4
		// and max 10 give 24/3 + 12 = 20; min 0 and max 1 give 12, which stays at the floor of 14.
		int target = (max * 2 + min) / 3 + 12;
		if(target >= 14){
			if(target > 20) len = 20;
			else len = target;
		}
		// The separator string is rebuilt only when its length has to change.
		if(CalcText.separator.length() != len){
			CalcText.separator = ViewUtils.repeat('-', len);
		}
	}
	
	/**
	 * Writes unconditionally, without checking the old value. checkTrial reads this key as the
	 * start of the trial period.
	 */
	private static void setVDate(long p){
		Editor editor = prefs.edit();
		editor.putLong("PH_vDate", p);
		ViewUtils.applyEditor(editor);
	}
	
	public static void setupRoot(View v){
		// Window insets listeners exist from API 20. On older devices nothing is installed and the
		// bar heights rely on the resource values alone.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            View decor = v.getRootView();
			// Falls back to the given view itself when getRootView returns null.
			if(decor == null) decor = v;
			decor.setOnApplyWindowInsetsListener(new InsetsListener());
		}
	}
	
	/**
	 * Any signed-in cloud account counts as licensed on its own. Without one, a null orderId
	 * fails, and otherwise the result is whatever ViewUtils.matchesLanguage makes of the id and
	 * the two stored PH_LANG values.
	 */
	private static boolean isLicensed(Context context, String orderId){
		CloudAccount caa = CloudAccount.getInstance();
		if(caa != null && caa.accountCount() > 0) return true;
		if(orderId == null) return false;
        return ViewUtils.matchesLanguage(context, orderId, prefs.getString("PH_LANG1", null), prefs.getString("PH_LANG2", null));
	}
	
	/**
	 * Uses the order id stored under PH_device, so it returns false when there is no account and
	 * no stored id.
	 */
	public static boolean isDeviceValid(Context context){
		return isLicensed(context, prefs.getString("PH_device", null));
	}
	
	/**
	 * Returns true only when the trial period is over and no license is found. 5184000000 ms is 60
	 * days, since 5184000000 / 86400000 = 60. A start date later than the current clock also
	 * counts as over.
	 */
	public static boolean checkTrial(final FiiNote note){
		String orderId = prefs.getString("PH_device", null);
		long vDate = System.currentTimeMillis();
		long sDate = prefs.getLong("PH_vDate", 0);
		// Cleared on every call, so the flag reflects only the latest check.
		trialExpired = false;
		
		// Example: a start date 61 days back, or any date ahead of the clock, takes this branch; a
		// start date 10 days back does not.
		if(sDate > vDate || vDate - sDate > 5184000000L){
			if(!isLicensed(note, orderId)){
				trialExpired = true;
				// The pay bar appears only when no order id is stored and the dialog has not been
				// suppressed. trialExpired is set and true is returned in every case.
				if(orderId == null && !trialDialogSuppressed) {
					PayBarController.show(note, false);
				}
				return true;
			}
			else{
				// A license found after the period restarts the period from the current time and
				// refreshes the note screen.
				setVDate(System.currentTimeMillis());
				note.refresh();
			}
		}
		else if(!isLicensed(note, null) && orderId == null && !trialDialogSuppressed){
			PayBarController.show(note, false);
		}
		return false;
	}
	
	/**
	 * currentNote is cleared after closing, so a second call does nothing.
	 */
	public static void reset(){
		if(currentNote != null){
			currentNote.close();
			currentNote = null;
		}
	}
	
	/**
	 * Returns false when nothing the check covers changed. Example: with resetStyles false and the
	 * alignment already a, it returns false. pageIndex and styleList are reset either way without
	 * affecting the result.
	 */
	public static boolean resetTextFormat(boolean center, boolean resetStyles){
		boolean dirty = true;
		Layout.Alignment a = (center ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL);
		if(resetStyles){
			// With resetStyles, the check compares the style flags, alignment, scroll offset and
			// zoom against their reset values before clearing them.
			if(!styleBold && layoutAlignment == a && !styleItalic && !styleUnderline && !styleStrike && scrollOffset == 0 && zoomPercent == 100) dirty = false;
			styleBold = false;
			styleItalic = false;
			styleUnderline = false;
			scrollOffset = 0;
			zoomPercent = 100;
			styleStrike = false;
		}
		else if(layoutAlignment == a){
			dirty = false;
		}
		layoutAlignment = a;
		pageIndex = 0;
		styleList = false;
		return dirty;
	}

	/**
	 * Language is lower-cased and country upper-cased, so the exact "zh" and "CN" checks in
	 * load match. Only index 2 of dateFormats comes from resources. Index 1 switches to the
	 * dotted form for German and is not switched back here.
	 */
	public static void initLocale(Context context){
		languageCode = Locale.getDefault().getLanguage().toLowerCase();
		countryCode = Locale.getDefault().getCountry().toUpperCase();
		dateFormats[2] = context.getString(R.string.date_ymd2);
		if(languageCode.equals("de")){
			dateFormats[1] = "dd.MM.yyyy";
		}
	}

	/**
	 * Returns the cached id when there is one. Without a context and without a cache it returns
	 * "1" and caches nothing. A failed or null lookup caches a fixed fallback string, so later
	 * calls never repeat the lookup.
	 */
	public static String getAndroidId(Context context){
		String id;
		if(androidId != null){
			id = androidId;
		}
		else if(context == null){
			id = "1";
		}
		else{
			try{
				androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
			}
			catch(Exception e){
			}
			// Settings.Secure.getString can return null, and the catch above leaves androidId null
			// after an exception; both cases get the fallback.
			if(androidId == null){
				androidId = "00000000";
			}
			id = androidId;
		}
		return id;
	}

	/**
	 * Does nothing when path is already the current book. Otherwise the book opens only when
	 * forced or when its store has a page named by the path's tail; a notes path also updates the
	 * remembered book name, and the store's loader is reset. path must not be null, because equals
	 * is called on it.
	 */
	public static void openNoteFile(String path, boolean force){
		if(!path.equals(currentBook)){
			BookHandle store = NoteStorage.storeFor(path);
			// Without force, a path whose tail is not in the store leaves currentBook unchanged,
			// and the call returns silently.
			if(force || store.hasPage(NoteStorage.pathTail(path))){
				currentBook = path;
				if(NoteStorage.isNotesPath(path)){
					setCurrentBookName(NoteStorage.pathTail(path));
				}
				// The loader is reset only after currentBook points at the new path.
				store.loader.reset();
			}
		}
	}

	/**
	 * The non-forced form: it opens the book only when the store has the page.
	 */
	public static void setCurrentBook(String path){
		openNoteFile(path, false);
	}

	public static void updateCurrentIndex(String path){
		currentIndex = NoteStorage.storeFor(path).indexOf(NoteStorage.pathTail(path));
	}
	
	/**
	 * Caches one typeface for the last font path asked for. A null path returns null and leaves
	 * the cache alone. The lock keeps fontPath and customTypeface in step between threads.
	 */
	public static Typeface loadTypeface(String p){
		synchronized(fontLock){
			Typeface typeface = null;
			if(p != null){
				// fontPath is updated before the attempt, so a font that failed to load is not
				// retried for the same path; the cached null is returned until another path is
				// requested.
				if(!p.equals(fontPath)){
					fontPath = p;
					try{
						customTypeface = Typeface.createFromFile(StoragePaths.getFontsPath()+p);
					}
					catch(Throwable e){
						customTypeface = null;
					}
				}
				typeface = customTypeface;
			}
			return typeface;
		}
	}

	/**
	 * Builds the library lazily from the "gestures" file in the data directory, under gestureLock.
	 */
	public static GestureLibrary getGestureLibrary(){
		synchronized(gestureLock){
			if(gestureLibrary == null){
				gestureLibrary = GestureLibraries.fromFile(new File(StoragePaths.dataDir, "gestures"));
				// In GestureStore terms, 8 is ORIENTATION_SENSITIVE_8 and 2 is SEQUENCE_SENSITIVE.
				// They must match the settings used when the gestures were saved.
				gestureLibrary.setOrientationStyle(8);
				gestureLibrary.setSequenceType(2);
				// The boolean returned by load() is not checked, so a missing or unreadable file
				// gives an empty library, not an error.
				gestureLibrary.load();
			}
			return gestureLibrary;
		}
	}

	public static void clearGestureLibrary(){
		synchronized(gestureLock){
			gestureLibrary = null;
		}
	}

	/**
	 * The nested getGestureLibrary call takes the same lock again, which Java's reentrant monitors
	 * allow, so the clear and rebuild happen as one step.
	 */
	public static GestureLibrary reloadGestureLibrary(){
		synchronized(gestureLock){
			gestureLibrary = null;
			return getGestureLibrary();
		}
	}

	/**
	 * Fills the table with upper-cased short day names. The fixed start date falls on a Sunday, so
	 * index 0 is Sunday's name. The static initializer runs this once, with the locale in effect
	 * when the class loads.
	 */
	public static void initWeekdayNames() {
		Calendar c = Calendar.getInstance();
		c.set(2013, 3, 7);
		for(int i=0;i<7;i++){
			// "E" gives the locale's short weekday name; toUpperCase uses the default locale.
			weekdayNames[i] = android.text.format.DateFormat.format("E", c.getTime()).toString().toUpperCase();
			c.add(Calendar.DATE, 1);
		}
	}

	/**
	 * i must be 0 to 6, with 0 for Sunday; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static String getWeekdayName(int i) {
		return weekdayNames[i];
	}

	public static int getBoldStrokeWidth(float scale){
		// load(null) returns the loaded instance, or a fresh defaults object if none is
		// loaded, in which case boldWidth is 1.5. Example: boldWidth 1.5, density 2, scale 1 gives
		// 1.37 × 1.5 × 2 × 1.5 = 6.165, plus 1, truncated to 7.
		return (int)(1.37F*load(null).boldWidth*density*scale*1.5F + 1.0F);
	}

	/**
	 * 8192 unless the device runs API 14 or later, hardwareCompatible is on and a nonzero
	 * maxWidthHardware is stored. Before a real load these read the defaults, which give 8192.
	 */
	public static final int getMaxBitmapWidth(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && load(null).hardwareCompatible && load(null).maxWidthHardware != 0
				? load(null).maxWidthHardware : 8192;
	}

	/**
	 * Returns the order id stored under PH_device, or null when none is stored.
	 */
	public static String getDeviceId(){
		return prefs.getString("PH_device", null);
	}

	/**
	 * Turns five help flags back on and sets handwrite mode to 0. Each setter writes only the
	 * values that actually change.
	 */
	public static void resetFlags(){
		setHelpTextbox(true);
		setHelpNotebook(true);
		setHelpNotify(true);
		setHelpDpi(true);
		setHelpStorage(true);
		setHandwriteMode(0);
	}

	/**
	 * Removes the first match and keeps the ascending order. Example: 50, 100, 200, 300 without
	 * 100 is shifted to 50, 200, 300, 300 and then cut to 50, 200, 300. A zoom not in the list
	 * writes nothing.
	 */
	public static void removeDefaultZoom(int zoom){
		if(instance.defaultZooms != null && instance.defaultZooms.length != 0){
			for(int i=0;i<instance.defaultZooms.length;i++){
				if(instance.defaultZooms[i] == zoom){
					if(instance.defaultZooms.length == 1){
						instance.defaultZooms = new int[0];
					}
					else{
						// Shifts the tail left over the removed slot; the copy below then drops
						// the duplicated last element.
						for(;i<instance.defaultZooms.length-1;i++){
							instance.defaultZooms[i] = instance.defaultZooms[i+1];
						}
						int[] is = new int[instance.defaultZooms.length-1];
						System.arraycopy(instance.defaultZooms, 0, is, 0, is.length);
						instance.defaultZooms = is;
					}
					saveDefaultZooms(ViewUtils.joinInts(instance.defaultZooms));
					return;
				}
			}
		}
	}

	/**
	 * Adds a zoom once and keeps the list ascending. A zoom already in the list returns early
	 * without writing. Example: adding 150 to 50, 100, 200, 300 gives 50, 100, 150, 200, 300.
	 */
	public static void addDefaultZoom(int zoom){
		if(instance.defaultZooms != null && instance.defaultZooms.length != 0){
			for(int i=0;i<instance.defaultZooms.length;i++){
				if(instance.defaultZooms[i] == zoom) return;
			}
			int[] is = new int[instance.defaultZooms.length+1];
			System.arraycopy(instance.defaultZooms, 0, is, 0, instance.defaultZooms.length);
			is[instance.defaultZooms.length] = zoom;
			Arrays.sort(is);
			instance.defaultZooms = is;
		}
		else{
			// A null or empty list becomes the single zoom.
			instance.defaultZooms = new int[]{zoom};
		}
		saveDefaultZooms(ViewUtils.joinInts(instance.defaultZooms));
	}

	private static void saveDefaultZooms(String s){
		Editor editor = prefs.edit();
		editor.putString("PH__defaultZooms", s);
		ViewUtils.applyEditor(editor);
	}

	/**
	 * Keeps at most 10 ids, most recent first. An id already in the list moves to the front; a new
	 * id is put in front, and the oldest drops out once the list is full. Example: a, b, c with c
	 * added gives c, a, b.
	 */
	public static void addRecentPageId(String id){
		if(instance.recentPageIds != null){
			for(int i=0;i<instance.recentPageIds.length;i++){
				if(instance.recentPageIds[i].equals(id)){
					// Slides the entries before the match one place back and overwrites the match,
					// so the list keeps its length and holds no duplicate.
					for(;i>0;i--){
						instance.recentPageIds[i] = instance.recentPageIds[i-1];
					}
					instance.recentPageIds[0] = id;
					saveRecentPageIds(ViewUtils.join(instance.recentPageIds, ','));
					return;
				}
			}
			// A full list is reused in place: every entry moves back one place, the last one is
			// lost, and the new id goes first.
			if(instance.recentPageIds.length == 10){
				for(int i=instance.recentPageIds.length-1;i>0;i--){
					instance.recentPageIds[i] = instance.recentPageIds[i-1];
				}
				instance.recentPageIds[0] = id;
			}
			else{
				// Below the cap the list grows by one, with the old entries copied one place back.
				String[] ss = new String[instance.recentPageIds.length+1];
				System.arraycopy(instance.recentPageIds, 0, ss, 1, instance.recentPageIds.length);
				ss[0] = id;
				instance.recentPageIds = ss;
			}
		}
		else{
			instance.recentPageIds = new String[]{id};
		}
		saveRecentPageIds(ViewUtils.join(instance.recentPageIds, ','));
	}

	/**
	 * Same move-to-front scheme as addRecentPageId, with a cap of 20 queries.
	 */
	public static void addRecentSearch(String query){
		if(instance.recentSearches != null){
			for(int i=0;i<instance.recentSearches.length;i++){
				if(instance.recentSearches[i].equals(query)){
					for(;i>0;i--){
						instance.recentSearches[i] = instance.recentSearches[i-1];
					}
					instance.recentSearches[0] = query;
					saveRecentSearches(ViewUtils.join(instance.recentSearches, ','));
					return;
				}
			}
			if(instance.recentSearches.length == 20){
				for(int i=instance.recentSearches.length-1;i>0;i--){
					instance.recentSearches[i] = instance.recentSearches[i-1];
				}
				instance.recentSearches[0] = query;
			}
			else{
				String[] ss = new String[instance.recentSearches.length+1];
				System.arraycopy(instance.recentSearches, 0, ss, 1, instance.recentSearches.length);
				ss[0] = query;
				instance.recentSearches = ss;
			}
		}
		else{
			instance.recentSearches = new String[]{query};
		}
		saveRecentSearches(ViewUtils.join(instance.recentSearches, ','));
	}

	/**
	 * Same move-to-front scheme as addRecentPageId, with a cap of 3 paths.
	 */
	public static void addRecentMoveTo(String path){
		if(instance.recentMoveTo != null){
			for(int i=0;i<instance.recentMoveTo.length;i++){
				if(instance.recentMoveTo[i].equals(path)){
					for(;i>0;i--){
						instance.recentMoveTo[i] = instance.recentMoveTo[i-1];
					}
					instance.recentMoveTo[0] = path;
					saveRecentMoveTo(ViewUtils.join(instance.recentMoveTo, ','));
					return;
				}
			}
			if(instance.recentMoveTo.length == 3){
				for(int i=instance.recentMoveTo.length-1;i>0;i--){
					instance.recentMoveTo[i] = instance.recentMoveTo[i-1];
				}
				instance.recentMoveTo[0] = path;
			}
			else{
				String[] ss = new String[instance.recentMoveTo.length+1];
				System.arraycopy(instance.recentMoveTo, 0, ss, 1, instance.recentMoveTo.length);
				ss[0] = path;
				instance.recentMoveTo = ss;
			}
		}
		else{
			instance.recentMoveTo = new String[]{path};
		}
		saveRecentMoveTo(ViewUtils.join(instance.recentMoveTo, ','));
	}

	/**
	 * Passing null to putString removes the key, which is how clearRecentPageIds deletes the
	 * stored list.
	 */
	private static void saveRecentPageIds(String s){
		Editor editor = prefs.edit();
		editor.putString("PH__recentPageIds", s);
		ViewUtils.applyEditor(editor);
	}

	private static void saveRecentSearches(String s){
		Editor editor = prefs.edit();
		editor.putString("PH__recentSearches", s);
		ViewUtils.applyEditor(editor);
	}

	private static void saveRecentMoveTo(String s){
		Editor editor = prefs.edit();
		editor.putString("PH__recentMoveTo", s);
		ViewUtils.applyEditor(editor);
	}

	/**
	 * Does nothing when the list is already null, so repeated calls write only once.
	 */
	public static void clearRecentPageIds(){
		if(instance.recentPageIds != null){
			instance.recentPageIds = null;
			saveRecentPageIds(null);
		}
	}

	public static void clearRecentSearches(){
		if(instance.recentSearches != null){
			instance.recentSearches = null;
			Editor editor = prefs.edit();
			editor.remove("PH__recentSearches");
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * load calls this with the current time in seconds when the stored value is still -1.
	 */
	public static void setSupportAdSeconds(int v){
		if(instance.supportAdSeconds != v){
			instance.supportAdSeconds = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__supportAd_sec", instance.supportAdSeconds);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setPalmRejected(boolean v){
		if(instance.palmRejected != v){
			instance.palmRejected = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__palmrejected", instance.palmRejected);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setUseGesture(boolean v){
		if(instance.useGesture != v){
			instance.useGesture = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__useGesture", instance.useGesture);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setFptTimeout(int v){
		if(instance.fptTimeout != v){
			instance.fptTimeout = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__fptTimeout", instance.fptTimeout);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setSearchCoupon(boolean v){
		if(instance.searchCoupon != v){
			instance.searchCoupon = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__searchcoupon", instance.searchCoupon);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setPingou(boolean v){
		if(instance.pingou != v){
			instance.pingou = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__pingou", instance.pingou);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * Returns true only when the volume changed and was written.
	 */
	public static boolean setRecorderVolume(int v){
		if(instance.recorderVolume == v) return false;

		instance.recorderVolume = v;
		Editor editor = prefs.edit();
		editor.putInt("RECORDER_volume", instance.recorderVolume);
		ViewUtils.applyEditor(editor);
		return true;
	}

	public static void setRecorderAppDir(int v){
		if(instance.recorderAppDir != v){
			instance.recorderAppDir = v;
			Editor editor = prefs.edit();
			editor.putInt("RECORDER_appDir", instance.recorderAppDir);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setFptManual(boolean v){
		if(instance.fptManual != v){
			instance.fptManual = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__fptManual", instance.fptManual);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * Unlike most setters, this uses commit, which writes synchronously on the calling thread
	 * instead of through ViewUtils.applyEditor.
	 */
	public static void setNewVersionCode(int v){
		if(instance.newVersionCode != v){
			instance.newVersionCode = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__newVersionCode", instance.newVersionCode);
			editor.commit();
		}
	}

	public static void setSortAsc(boolean v){
		if(instance.sortAsc != v){
			instance.sortAsc = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__sortAsc", instance.sortAsc);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * The value 3 written here reads back as 0 on the next load, because load folds it into mode 0
	 * with descending order.
	 */
	public static void setSortBy(int v){
		if(instance.sortBy != v){
			instance.sortBy = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__sortBy", instance.sortBy);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setSortAscDefault(boolean v){
		if(instance.sortAscDefault != v){
			instance.sortAscDefault = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__sortAscDef", instance.sortAscDefault);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setDefState(int v){
		if(instance.defState != v){
			instance.defState = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__defState", instance.defState);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setForceFiiPdf(boolean v){
		if(instance.forceFiiPdf != v){
			instance.forceFiiPdf = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__forceFiiPDF", instance.forceFiiPdf);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setLargeFontList(boolean v){
		if(instance.largeFontList != v){
			instance.largeFontList = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__largeFontList", instance.largeFontList);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setAutoDelAtt(boolean v){
		if(instance.autoDelAtt != v){
			instance.autoDelAtt = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__autoDelAtt", instance.autoDelAtt);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setClipJpgFilePrefix(boolean v){
		if(instance.clipJpgFilePrefix != v){
			instance.clipJpgFilePrefix = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__clipJpgFilePrefix", instance.clipJpgFilePrefix);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setPasteKeepFormat(boolean v){
		if(instance.pasteKeepFormat != v){
			instance.pasteKeepFormat = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__pasteKeepFormat", instance.pasteKeepFormat);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setAutoTag(boolean v){
		if(instance.autoTag != v){
			instance.autoTag = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__autoTag", instance.autoTag);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setAutoNow(boolean v){
		if(instance.autoNow != v){
			instance.autoNow = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__autoNow", instance.autoNow);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setAutoBullet(boolean v){
		if(instance.autoBullet != v){
			instance.autoBullet = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__autoBullet", instance.autoBullet);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setAutoBreak(boolean v){
		if(instance.autoBreak != v){
			instance.autoBreak = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__autoBreak", instance.autoBreak);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setAutoV(boolean v){
		if(instance.autoV != v){
			instance.autoV = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__autoV", instance.autoV);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setAutoWriteAreaBg(boolean v){
		if(instance.autoWriteAreaBg != v){
			instance.autoWriteAreaBg = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__autoWriteAreaBg", instance.autoWriteAreaBg);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setTklEnabled(boolean v){
		if(instance.tklEnabled != v){
			instance.tklEnabled = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__tklEnabled", instance.tklEnabled);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setLeftHand(boolean v){
		if(instance.leftHand != v){
			instance.leftHand = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__leftHand", instance.leftHand);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setImmersive(boolean v){
		if(instance.immersive != v){
			instance.immersive = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__immersive", instance.immersive);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setFusiformInk(boolean v){
		if(instance.fusiformInk != v){
			instance.fusiformInk = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__fusiformInk", instance.fusiformInk);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setReportLog(boolean v){
		if(instance.reportLog != v){
			instance.reportLog = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__report_log", instance.reportLog);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setListTodo(boolean v){
		if(instance.listTodo != v){
			instance.listTodo = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__listTodo", instance.listTodo);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setListSortTodo(boolean v){
		if(instance.listSortTodo != v){
			instance.listSortTodo = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__listSortTodo", instance.listSortTodo);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * The value is stored under "PH__boldWidth2", the key load reads it from. getBoldStrokeWidth
	 * uses it to derive stroke widths.
	 */
	public static void setBoldWidth(float v){
		if(instance.boldWidth != v){
			instance.boldWidth = v;
			Editor editor = prefs.edit();
			editor.putFloat("PH__boldWidth2", instance.boldWidth);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * Both bounds go into one edit, so the stored pair changes together even when only one of them
	 * differs.
	 */
	public static void setPressureRange(float min, float max){
		if(instance.pressureMin != min || instance.pressureMax != max){
			instance.pressureMin = min;
			instance.pressureMax = max;
			Editor editor = prefs.edit();
			editor.putFloat("PH__pressureMin", instance.pressureMin);
			editor.putFloat("PH__pressureMax", instance.pressureMax);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * A range with min above max, or with a negative min, is ignored without any write. A valid
	 * change resizes the calculator separator before it is stored.
	 */
	public static void setDigits(int min, int max){
		if(min <= max && min >= 0 && (instance.minDigits != min || instance.maxDigits != max)){
			instance.minDigits = min;
			instance.maxDigits = max;
			updateCalcSeparator(min, max);
			Editor editor = prefs.edit();
			editor.putInt("PH__minDigits", instance.minDigits);
			editor.putInt("PH__maxDigits", instance.maxDigits);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setLastManualSync(long v){
		if(instance.lastManualSync != v){
			instance.lastManualSync = v;
			Editor editor = prefs.edit();
			editor.putLong("PH__lastManualSync", instance.lastManualSync);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * Stores the value as given. The 45 dp cap and the 0.001 floor that load applies take effect
	 * only on the next load.
	 */
	public static void setWriteAreaAbove(float v){
		if(instance.writeAreaAbove != v){
			instance.writeAreaAbove = v;
			Editor editor = prefs.edit();
			editor.putFloat("PH__writeAreaAbove", instance.writeAreaAbove);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * Width and height are written in one edit when either of them differs.
	 */
	public static void setPreviewSize(int width, int height){
		if(instance.previewWidth != width || instance.previewHeight != height){
			instance.previewWidth = width;
			instance.previewHeight = height;
			Editor editor = prefs.edit();
			editor.putInt("PH__previewWidth", instance.previewWidth);
			editor.putInt("PH__previewHeight", instance.previewHeight);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setLastScreenshot(long v){
		if(instance.lastScreenshot != v){
			instance.lastScreenshot = v;
			Editor editor = prefs.edit();
			editor.putLong("PH__lastScreenshot", instance.lastScreenshot);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setHwBaselineMidK(float v){
		if(instance.hwBaselineMidK != v){
			instance.hwBaselineMidK = v;
			Editor editor = prefs.edit();
			editor.putFloat("PH__HW_BASELINE_MID_K_P", instance.hwBaselineMidK);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setCadLastSuccessCall(long v){
		if(instance.cadLastSuccessCall != v){
			instance.cadLastSuccessCall = v;
			Editor editor = prefs.edit();
			editor.putLong("PH__cadLastSuccessCall", instance.cadLastSuccessCall);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setNoSuggestion(boolean v){
		if(instance.noSuggestion != v){
			instance.noSuggestion = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__noSuggestion", instance.noSuggestion);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setHighlight(int v){
		if(instance.highlightColor != v){
			instance.highlightColor = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__highlight", instance.highlightColor);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setCheckAlarm(long v){
		if(instance.checkAlarm != v){
			instance.checkAlarm = v;
			Editor editor = prefs.edit();
			editor.putLong("PH__checkAlarm", instance.checkAlarm);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * When the current page is null, any call counts as a change. A change also sets pageChanged,
	 * which nothing in this class clears.
	 */
	public static void setCurrentPage(String v){
		if(instance.currentPage == null || !instance.currentPage.equals(v)){
			instance.currentPage = v;
			pageChanged = true;
			Editor editor = prefs.edit();
			editor.putString("PH__curPage", instance.currentPage);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setGuideline(boolean v){
		if(instance.guideline != v){
			instance.guideline = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__guideline", instance.guideline);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setMaxWidthHardware(int v){
		if(instance.maxWidthHardware != v){
			instance.maxWidthHardware = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__maxWidth4Hardware", instance.maxWidthHardware);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setTrialDate(long v){
		if(instance.trialDate != v){
			instance.trialDate = v;
			Editor editor = prefs.edit();
			editor.putLong("PH__trialDate", instance.trialDate);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * equals is called on the current value, so exportDir must not be null when this runs.
	 */
	public static void setExportDir(String v){
		if(!instance.exportDir.equals(v)){
			instance.exportDir = v;
			Editor editor = prefs.edit();
			editor.putString("PH__exportDir", instance.exportDir);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setCameraHigh(boolean v){
		if(instance.cameraHigh != v){
			instance.cameraHigh = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__cameraHigh", instance.cameraHigh);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setCrlf(int v){
		if(instance.crlf != v){
			instance.crlf = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__crlf", instance.crlf);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * A null current charset always counts as a change. A null v then goes through putString,
	 * which removes the key.
	 */
	public static void setCharset(String v){
		if(instance.charset == null || !instance.charset.equals(v)){
			instance.charset = v;
			Editor editor = prefs.edit();
			editor.putString("PH__charset", instance.charset);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setQlVisible(boolean v){
		if(instance.qlVisible != v){
			instance.qlVisible = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__qlVisible", instance.qlVisible);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setHelpSet(int v){
		if(instance.helpSet != v){
			instance.helpSet = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__help_set", instance.helpSet);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setRedCursor(boolean v){
		if(instance.redCursor != v){
			instance.redCursor = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__redCursor", instance.redCursor);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * Folds positive values to 1 before comparing, the same rule load applies, so stored and
	 * loaded values agree.
	 */
	public static void setDefGrid(int v){
		if(v > 0) v = 1;
		if(instance.defGrid != v){
			instance.defGrid = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__defGrid", instance.defGrid);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * Returns true only when the value changed and was written. load's default for this setting
	 * depends on the locale.
	 */
	public static boolean setClickToEdit(boolean v){
		if(instance.clickToEdit == v) return false;

		instance.clickToEdit = v;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__clicktoedit", instance.clickToEdit);
		ViewUtils.applyEditor(editor);
		return true;
	}

	/**
	 * The value 1 makes load pick the second server host, but only on a load that still builds the
	 * URL.
	 */
	public static void setCadPaidServer(int v){
		if(instance.cadPaidServer != v){
			instance.cadPaidServer = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__cadPaidServer", instance.cadPaidServer);
			ViewUtils.applyEditor(editor);
		}
	}

	public static boolean setSortBookByModified(boolean v){
		if(instance.sortBookByModified == v) return false;

		instance.sortBookByModified = v;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__sortBookByModified", instance.sortBookByModified);
		ViewUtils.applyEditor(editor);
		return true;
	}

	public static void setSnoozeTime(int v){
		if(instance.snoozeTime != v){
			instance.snoozeTime = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__snoozeTime", instance.snoozeTime);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setSoundPath(String v){
		if(instance.soundPath == null || !instance.soundPath.equals(v)){
			instance.soundPath = v;
			Editor editor = prefs.edit();
			editor.putString("PH__soundPath", instance.soundPath);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * Writes the three-underscore key that load reads.
	 */
	public static boolean set2RowMode(boolean v){
		if(instance.twoRowMode == v) return false;

		instance.twoRowMode = v;
		Editor editor = prefs.edit();
		editor.putBoolean("PH___2rowMode", instance.twoRowMode);
		ViewUtils.applyEditor(editor);
		return true;
	}

	public static void setPencilWidth(int v){
		if(instance.pencilWidth != v){
			instance.pencilWidth = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__pencilWidth", instance.pencilWidth);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * A null value removes the key, so the next load falls back to the field default, which is
	 * null.
	 */
	public static void setLastExpandFolder(String v){
		if(instance.lastExpandFolder == null || !instance.lastExpandFolder.equals(v)){
			instance.lastExpandFolder = v;
			Editor editor = prefs.edit();
			if(v == null){
				editor.remove("PH__lastExpandFolder");
			}
			else{
				editor.putString("PH__lastExpandFolder", instance.lastExpandFolder);
			}
			ViewUtils.applyEditor(editor);
		}
	}

	public static boolean setShowMidLine(boolean v){
		if(instance.showMidLine == v) return false;

		instance.showMidLine = v;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__showMidLine", instance.showMidLine);
		ViewUtils.applyEditor(editor);
		return true;
	}

	public static void setHandwriteMode(int v){
		if(instance.handwriteMode != v){
			instance.handwriteMode = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__handwriteMode", instance.handwriteMode);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setString1(String v){
		if(instance.string1 == null || !instance.string1.equals(v)){
			instance.string1 = v;
			Editor editor = prefs.edit();
			editor.putString("PH__string1", instance.string1);
			ViewUtils.applyEditor(editor);
		}
	}

	public static boolean setTextboxFirst(boolean v){
		if(instance.textboxFirst == v) return false;

		instance.textboxFirst = v;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__textboxFirst", instance.textboxFirst);
		ViewUtils.applyEditor(editor);
		return true;
	}

	/**
	 * These flags only move one way: setPartSyncIgnore, setIpInChina, setNoWebSave, setNoAgree
	 * and setTryTags can only set true, and disableSupportTkl and disableFabMenu can only set
	 * false.
	 */
	public static void setPartSyncIgnore(){
		if(!instance.partSyncIgnore){
			instance.partSyncIgnore = true;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__partSyncIgnore", instance.partSyncIgnore);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setPaperIndex(int v){
		if(instance.paperIndex != v){
			instance.paperIndex = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__paperIndex", instance.paperIndex);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * A null value removes the key instead of storing it.
	 */
	public static void setString2(String v){
		if(instance.string2 == null || !instance.string2.equals(v)){
			instance.string2 = v;
			Editor editor = prefs.edit();
			if(instance.string2 == null){
				editor.remove("PH__string2");
			}
			else{
				editor.putString("PH__string2", instance.string2);
			}
			ViewUtils.applyEditor(editor);
		}
	}

	public static boolean setUseSmallLasso(boolean v){
		if(instance.useSmallLasso == v) return false;

		instance.useSmallLasso = v;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__useSmallLasso", instance.useSmallLasso);
		ViewUtils.applyEditor(editor);
		return true;
	}

	public static void setIpInChina(){
		if(!instance.ipInChina){
			instance.ipInChina = true;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__ipInChina", instance.ipInChina);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setPaperResolution(int v){
		if(instance.paperResolution != v){
			instance.paperResolution = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__paperResolution", instance.paperResolution);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setClipUrl(String v){
		if(instance.clipUrl == null || !instance.clipUrl.equals(v)){
			instance.clipUrl = v;
			Editor editor = prefs.edit();
			editor.putString("PH__clipUrl", instance.clipUrl);
			ViewUtils.applyEditor(editor);
		}
	}

	public static boolean setFirstStrong(boolean v){
		if(instance.firstStrong == v) return false;

		instance.firstStrong = v;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__firstStrong", instance.firstStrong);
		ViewUtils.applyEditor(editor);
		return true;
	}

	/**
	 * Stores the height as given. load derives the writeAreaAbove cap from this height on the next
	 * start.
	 */
	public static void setWriteAreaHeight(int v){
		if(instance.writeAreaHeight != v){
			instance.writeAreaHeight = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__writeAreaHeight", instance.writeAreaHeight);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setClipTextFormat(String v){
		if(instance.clipTextFormat == null || !instance.clipTextFormat.equals(v)){
			instance.clipTextFormat = v;
			Editor editor = prefs.edit();
			editor.putString("PH__clipTextFormat", instance.clipTextFormat);
			ViewUtils.applyEditor(editor);
		}
	}

	public static boolean setNoWebSave(){
		if(instance.noWebSave) return false;

		instance.noWebSave = true;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__noWebSave", instance.noWebSave);
		ViewUtils.applyEditor(editor);
		return true;
	}

	public static boolean setRecogWords(boolean v){
		if(instance.recogWords == v) return false;

		instance.recogWords = v;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__recog_words", instance.recogWords);
		ViewUtils.applyEditor(editor);
		return true;
	}

	/**
	 * Values below 18 are stored as given and raised to 18 only by the next load.
	 */
	public static void setShieldHeightL(int v){
		if(instance.shieldHeightL != v){
			instance.shieldHeightL = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__shieldHeightL", instance.shieldHeightL);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * A null path removes the key, so the next load reads the field default, which is null.
	 */
	public static void setStoragePath(String v){
		if(instance.storagePath == null || !instance.storagePath.equals(v)){
			instance.storagePath = v;
			Editor editor = prefs.edit();
			if(instance.storagePath == null){
				editor.remove("PH__storagePath");
			}
			else{
				editor.putString("PH__storagePath", instance.storagePath);
			}
			ViewUtils.applyEditor(editor);
		}
	}

	public static boolean setNoAgree(){
		if(instance.noAgree) return false;

		instance.noAgree = true;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__noagree", instance.noAgree);
		ViewUtils.applyEditor(editor);
		return true;
	}

	public static boolean setRecogShape(boolean v){
		if(instance.recogShape == v) return false;

		instance.recogShape = v;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__recog_shape", instance.recogShape);
		ViewUtils.applyEditor(editor);
		return true;
	}

	/**
	 * Turns off the flag that setDpiScale raises, and writes only when it was on.
	 */
	public static void clearHelpDpiChanged(){
		if(instance.helpDpiChanged){
			instance.helpDpiChanged = false;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__help_dpi_changed", instance.helpDpiChanged);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setShieldHeightP(int v){
		if(instance.shieldHeightP != v){
			instance.shieldHeightP = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__shieldHeightP", instance.shieldHeightP);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setLastSetHint(String v){
		if(instance.lastSetHint == null || !instance.lastSetHint.equals(v)){
			instance.lastSetHint = v;
			Editor editor = prefs.edit();
			editor.putString("PH__lastsetHint", instance.lastSetHint);
			ViewUtils.applyEditor(editor);
		}
	}

	public static boolean setShowPointer(boolean v){
		if(instance.showPointer == v) return false;

		instance.showPointer = v;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__showPointer", instance.showPointer);
		ViewUtils.applyEditor(editor);
		return true;
	}

	public static void setTryTags(){
		if(!instance.tryTags){
			instance.tryTags = true;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__tryTags", instance.tryTags);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setOrientation(int v){
		if(instance.orientation != v){
			instance.orientation = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__orientation", instance.orientation);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setPasswordMd5(String v){
		if(instance.passwordMd5 == null || !instance.passwordMd5.equals(v)){
			instance.passwordMd5 = v;
			Editor editor = prefs.edit();
			editor.putString("PH__passwordMD5", instance.passwordMd5);
			ViewUtils.applyEditor(editor);
		}
	}

	public static boolean setMaxBmpSpan(boolean v){
		if(instance.maxBmpSpan == v) return false;

		instance.maxBmpSpan = v;
		Editor editor = prefs.edit();
		editor.putBoolean("PH__maxBmpSpan", instance.maxBmpSpan);
		ViewUtils.applyEditor(editor);
		return true;
	}

	public static void disableSupportTkl(){
		if(instance.supportTkl){
			instance.supportTkl = false;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__supportTkl", instance.supportTkl);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setAutoPalm(int v){
		if(instance.autoPalm != v){
			instance.autoPalm = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__autopalm", instance.autoPalm);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * A null language removes the key instead of storing it.
	 */
	public static void setDefaultOcrLang(String v){
		if(instance.defaultOcrLang == null || !instance.defaultOcrLang.equals(v)){
			instance.defaultOcrLang = v;
			Editor editor = prefs.edit();
			if(v == null){
				editor.remove("PH__defOcrLang");
			}
			else{
				editor.putString("PH__defOcrLang", instance.defaultOcrLang);
			}
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setHelpStorage(boolean v){
		if(instance.helpStorage != v){
			instance.helpStorage = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__help_storage", instance.helpStorage);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void disableFabMenu(){
		if(instance.fabMenu){
			instance.fabMenu = false;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__fabmenu", instance.fabMenu);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setPalmRejectedAction(int v){
		if(instance.palmRejectedAction != v){
			instance.palmRejectedAction = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__palmRejectedAction", instance.palmRejectedAction);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setAttachPath(String v){
		if(instance.attachPath == null || !instance.attachPath.equals(v)){
			instance.attachPath = v;
			Editor editor = prefs.edit();
			editor.putString("PH__attachPath", instance.attachPath);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setHelpDpi(boolean v){
		if(instance.helpDpi != v){
			instance.helpDpi = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__help_dpi", instance.helpDpi);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setPenButtonAction(int v){
		if(instance.penButtonAction != v){
			instance.penButtonAction = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__penButtonAction", instance.penButtonAction);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setLastPaidUser(String v){
		if(instance.lastPaidUser == null || !instance.lastPaidUser.equals(v)){
			instance.lastPaidUser = v;
			Editor editor = prefs.edit();
			editor.putString("PH__lastPaidUser", instance.lastPaidUser);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * Remembers the open page as the one to reopen on the next start.
	 */
	public static void save(){
		// the placeholder page FiiNote.onCreate shows until the real one loads has no id and is not remembered
		if(currentNote != null && currentNote.id != null && instance != null && prefs != null){
			setCurrentPage(currentNote.id);
		}
	}

	/**
	 * Drops the loaded settings, so the next load reads them again.
	 */
	public static void init(){
		// Clears only the cached object. prefs and the static display values stay, so the next
		// load with a context reads everything again.
		instance = null;
	}

	/**
	 * Readies the open page for the editor before it is opened again.
	 */
	public static void prepare(){
		if(currentNote != null){
			currentNote.prepare();
		}
	}

	/**
	 * The path a file picked for the selection is written to; null keeps the picked file.
	 */
	public static void setExportTarget(String path){
		exportTarget = path;
	}

	/**
	 * recentColor is written under "PH__recentColor", the key load reads.
	 */
	public static void setRecentColor(int v){
		if(instance.recentColor != v){
			instance.recentColor = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__recentColor", instance.recentColor);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setToolbarHintShown(boolean v){
		if(instance.toolbarHintShown != v){
			instance.toolbarHintShown = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__toolbarHint", instance.toolbarHintShown);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * Forgets every setting; the next load starts from the defaults.
	 */
	public static void resetData(){
		// The clear goes through applyEditor; dropping instance then makes the next load start
		// from the field defaults.
		ViewUtils.applyEditor(prefs.edit().clear());
		instance = null;
	}

	public static void setHelpTextbox(boolean v){
		if(instance.helpTextbox != v){
			instance.helpTextbox = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__help_textbox", instance.helpTextbox);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setHelpNotebook(boolean v){
		if(instance.helpNotebook != v){
			instance.helpNotebook = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__help_notebook", instance.helpNotebook);
			ViewUtils.applyEditor(editor);
		}
	}

	public static boolean setHomepage(int v){
		if(instance.homepage == v) return false;

		instance.homepage = v;
		Editor editor = prefs.edit();
		editor.putInt("PH__homepage", instance.homepage);
		ViewUtils.applyEditor(editor);
		return true;
	}

	/**
	 * Names beginning with "app:" are stored as "##all". name must not be null, because startsWith
	 * is called on it.
	 */
	private static void setCurrentBookName(String name){
		if(name.startsWith("app:")){
			name = "##all";
		}
		if(instance.currentBookName == null || !instance.currentBookName.equals(name)){
			instance.currentBookName = name;
			Editor editor = prefs.edit();
			editor.putString("PH__curBook_s", instance.currentBookName);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setHelpNotify(boolean v){
		if(instance.helpNotify != v){
			instance.helpNotify = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__help_notify", instance.helpNotify);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * Returns true only when the mode changed and was written.
	 */
	public static boolean setJpgMode(int v){
		if(instance.jpgMode == v) return false;

		instance.jpgMode = v;
		Editor editor = prefs.edit();
		editor.putInt("PH__jpgMode", instance.jpgMode);
		ViewUtils.applyEditor(editor);
		return true;
	}

	public static void setHardwareCompatible(boolean v){
		if(instance.hardwareCompatible != v){
			instance.hardwareCompatible = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__hardwareCompatible", instance.hardwareCompatible);
			ViewUtils.applyEditor(editor);
		}
	}

	public static boolean setRotateMode(int v){
		if(instance.rotateMode == v) return false;

		instance.rotateMode = v;
		Editor editor = prefs.edit();
		editor.putInt("PH__rotateMode", instance.rotateMode);
		ViewUtils.applyEditor(editor);
		return true;
	}

	public static void setWordSpacing(int v){
		if(instance.wordSpacing != v){
			instance.wordSpacing = v;
			Editor editor = prefs.edit();
			editor.putInt("PH__wordSpacing", instance.wordSpacing);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setDefFill(boolean v){
		if(instance.defFill != v){
			instance.defFill = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__defFill", instance.defFill);
			ViewUtils.applyEditor(editor);
		}
	}

	/**
	 * density is recomputed at once, before anything is written. Example: densityBase 3 and v 80
	 * give 2.4. The dpi-changed flag and the new scale go into the same edit.
	 */
	public static void setDpiScale(int v){
		if(instance.dpiScale != v){
			instance.dpiScale = v;
			density = densityBase * v / 100F;
			instance.helpDpiChanged = true;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__help_dpi_changed", instance.helpDpiChanged);
			editor.putInt("PH__dpiScale", instance.dpiScale);
			ViewUtils.applyEditor(editor);
		}
	}

	public static void setHandwriteFirst(boolean v){
		if(instance.handwriteFirst != v){
			instance.handwriteFirst = v;
			Editor editor = prefs.edit();
			editor.putBoolean("PH__handwriteFirst", instance.handwriteFirst);
			ViewUtils.applyEditor(editor);
		}
	}
    
    /**
     * Returns true when touch input should be limited to the pen. The decision is cached in the
     * static previewState, and only state 0 re-evaluates it. palmRejectedAction is read from the
     * loaded instance through load(null), not from this object.
     */
    public final boolean isPenOnly(boolean sign){
		boolean locked = false;
    	// A new evaluation: palm rejection on gives state 2. autoPalm is in minutes, because it is
    	// multiplied by 60 * 1000 ms. Input older than that window, or an autoPalm of 0 or less,
    	// keeps state 0 and returns false; recent input gives state 1.
    	if(previewState == 0) {
			if(palmRejected) previewState = 2;
			else if(autoPalm <= 0 || System.currentTimeMillis() - lastActionTime >= autoPalm*60*1000L) {
				previewState = 0;
				return false;
			}
			else previewState = 1;
    	}
    	// && binds tighter than ||: state 1 always locks, and state 2 locks only when sign is
    	// false or palmRejectedAction is 2.
    	if(previewState == 1 || previewState == 2 && (!sign || load(null).palmRejectedAction == 2)){
    		locked = true;
    	}
    	return locked;
    }

	/**
	 * Never returns null; a null id list gives an empty list. Ids keep their recent-first order,
	 * and pages that cannot be found or are deleted are left out.
	 */
	public final ArrayList<PageEntry> getRecentPages(boolean excludeCurrent) {
		String[] ids = this.recentPageIds;
		ArrayList<PageEntry> pages = null;
		if(ids != null){
			pages = new ArrayList<PageEntry>();
			for(String path: ids){
				// With excludeCurrent, the open page is skipped, but only when there is one and it
				// has an id.
				if(!excludeCurrent || currentNote == null || currentNote.id == null || !currentNote.id.equals(path)){
					NoteEntry entry = NoteStorage.findPage(path, null);
					if(entry != null && !entry.isDeleted()) {
						pages.add(new PageEntry(entry, false));
					}
				}
			}
		}
		else {
			pages = new ArrayList<PageEntry>();
		}
		return pages;
	}

	/**
	 * A name that is neither a built-in book nor a page of the notes store is reset to "##all",
	 * and that reset is also stored.
	 */
	public final String getCurrentBookName() {
		String name;
		if(!NoteStorage.isBuiltinBook(currentBookName) && !NoteStorage.notesStore().hasPage(currentBookName)){
			setCurrentBookName("##all");
			name = "##all";
		}
		else{
			name = currentBookName;
		}
		return name;
	}

	/**
	 * An orientation of 2 (orientation - 1 == 1) becomes 13, the SCREEN_ORIENTATION_FULL_USER
	 * constant from API 18. Older devices and all other values get the stored value unchanged.
	 */
	public final int getScreenOrientation(){
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && orientation - 1 == 1 ? 13 : orientation);
	}

	/**
	 * Creates an object with only the field defaults; load is what fills in the stored values.
	 */
	public AppSettings(){
		
	}
	
	/********************普通变量**********************/

	public static AppSettings instance;
	public static NoteEntry recentEntry;
	public static NoteItem recentItem;
	public static NoteEntry previousEntry;
	public static NoteItem previousItem;
	public static int selectedPosition;
	public static boolean listDirty;
	/**
	 * -1 means no index is selected.
	 */
	public static float lastSelectedIndex = -1f;
	public static String pendingName;
	public static NoteEntry selectedEntry;
	public static NoteEntry nextEntry;
	public static boolean pendingRefresh;
	public static int[] extraInts;
	/**
	 * The page open in the editor. reset closes it and clears it, and save remembers its id as the
	 * page to reopen.
	 */
	public static NoteItem currentNote;
	/**
	 * Holds a path such as "##notes/" plus the book name. load sets it, and openNoteFile moves it
	 * to another path.
	 */
	public static String currentBook;
	/**
	 * Set by updateCurrentIndex from the store's indexOf result for a path.
	 */
	public static int currentIndex;
	/**
	 * While true, checkTrial never shows the pay bar.
	 */
	public static boolean trialDialogSuppressed;
	public static int listPosition;
	public static int lastAlignIndex = -1;
	public static String pendingText;
	public static int lastLayoutIndex = -1;
	public static String pendingTitle;
	public static final MotionPredictor emptyDocument = new MotionPredictor();
	/**
	 * Scaled for the display by load; both stay 0 until then.
	 */
	public static int flingMaxVelocity;
	public static int flingMinVelocity;
	public static float touchSlop;
	/**
	 * This group of style fields, together with alignment, page index, zoom, list flag and scroll
	 * offset, is reset by resetTextFormat.
	 */
	public static boolean styleBold;
	/**
	 * Null until resetTextFormat first assigns it, so that first call always reports a change.
	 */
	public static Layout.Alignment layoutAlignment;
	public static boolean styleItalic;
	public static int pageIndex = 0;
	public static boolean styleUnderline;
	public static boolean styleStrike;
	/**
	 * A zoom in percent; 100 is the value resetTextFormat restores.
	 */
	public static int zoomPercent = 100;
	public static boolean styleList;
	public static int scrollOffset = 0;
	public static boolean overlayVisible;
	/**
	 * Written by checkTrial on every call and true only after it found the period over without a
	 * license.
	 */
	public static boolean trialExpired;
	public static String pendingQuery;
	public static boolean reloadPending;
	public static boolean redrawPending;
	public static int lastX;
	public static int lastY;
	public static int lastWidth;
	public static int lastHeight;
	/** the window's size now, and the display's full size when the screen started */
	public static int screenWidth;
	public static int screenHeight;
	public static int displayWidth;
	public static int displayHeight;
	/** the entry shown when no page is open */
	public static NoteEntry defaultEntry;
	/** a page loaded ahead, to be opened next */
	public static NoteItem pendingItem;
	public static String exportTarget;
	/** the day the date view shows, when one is chosen */
	public static Calendar selectedDate;
	/** the editor host whose ready state the toolbar's width check reads */
	public static EditorHost sharedState;
	/** ink style, indent, baseline bias and mode given to the next handwritten word block */
	public static int blockStyle;
	public static int blockIndent;
	public static int blockBias;
	public static int blockMode;
	/** the password of the page last unlocked, kept while the user asked to keep it */
	public static String password;
	public static String pendingKey;
	public static boolean keyInvalid;
	public static boolean lockOnShow;
	public static boolean applyDefaultMode;
	public static String lastDrawnPageId;
	public static boolean stylusSeen;
	public static boolean autoSyncEnabled;
	public static boolean floatingBarEnabled;
	public static boolean unpaid;
	public static long palmRejectTime;
	/** units for VelocityTracker.computeVelocity: pixels per second */
	public static int velocityUnits = 1000;
	public static boolean skipCursorPlacement;
	public static int touchFlags;
	public static boolean exporting;
	public static int scrollRange;
	public static boolean switchFlag;
	public static boolean calcSessionActive;
	public static int[] pickedDate;
	public static String homepageUrl;
	/**
	 * Taken once when the class initializes, so it does not follow later storage changes.
	 */
	public static File rootDir = Environment.getExternalStorageDirectory();
	/** the calendar page picture drawn while a page is dragged */
	public static Bitmap dragPreview;
	public static int screenSize;
	public static boolean styleFlag;
	public static boolean thumbsChanged;
	/** distance between two brush dabs, in pixels */
	public static float brushStep = 2F;
	public static String[] modeNames = new String[]{"read", "edit", "write", "draw"};
	public static String currentModeName;
	/** list highlight by page colour (1-based colour index) */
	public static final int[] highlightColors = {0x40FF0000, 0x40FF9900, 0x40FFFF00, 0x4000FF00, 0x400000FF, 0x407F00FF, 0x40808080};
	/** line height factors of the page's line spacing setting */
	public static final float[] lineSpacings = {1F, 1.25F, 1.5F, 2F};
	/** word spacing, in percent of the normal spacing, by the wordSpacing setting */
	public static final int[] spacingPercents = {100, 125, 150, 175, 200};
	/**
	 * Set by setCurrentPage whenever the remembered page changes.
	 */
	public static boolean pageChanged;
	/**
	 * Both are filled by load from the package info, with "" and 0 when the lookup fails.
	 */
	public static String versionName;
	public static int versionCode;
	/**
	 * The typeface cached by loadTypeface for fontPath; it is null after a failed load.
	 */
	public static Typeface customTypeface;
	/**
	 * Package-private; the bar height getters use it only once it is non-null.
	 */
	static Point windowInsetSizes;
	/**
	 * Set only by load, so the bar height getters need a load with a context to have run first.
	 */
	private static Point systemBarSizes;
	/**
	 * The id cache that getAndroidId fills.
	 */
	private static String androidId;
	/**
	 * Built lazily and guarded by gestureLock; clearGestureLibrary and reloadGestureLibrary set it
	 * back to null.
	 */
	private static GestureLibrary gestureLibrary;
	private static final Object gestureLock = new Object();
	/**
	 * The path whose typeface is cached; guarded by fontLock together with customTypeface.
	 */
	private static String fontPath;
	private static final Object fontLock = new Object();
	public static VelocityTracker velocityTracker;
	/**
	 * Assigned in load. Every setter uses it together with instance, so the setters need a
	 * load call with a context to have run first.
	 */
	public static SharedPreferences prefs;
	/**
	 * Both are filled from resources by load and stay null until then.
	 */
	public static String[] defaultTerms;
	public static String[] defaultCategories;
	public static boolean appEnabled = true;
	/**
	 * When true, load skips disabling the keyboard component on first start.
	 */
	public static boolean debugEnabled = false;
	/**
	 * Overwritten in load with the pixel count of 9 mm.
	 */
	public static int pageWidthDp = 80;
	/**
	 * Parallel arrays: label i describes zoomPercents[i], and both hold nine entries.
	 */
	public static final String[] zoomLabels = {"x 0.5", "x 0.65", "x 0.8", "x 1.0", "x 1.2", "x 1.35", "x 1.5", "x 1.65", "x 1.8"};
	public static final int[] zoomPercents = {50, 65, 80, 100, 120, 135, 150, 165, 180};
    /**
     * Eighteen entries, as many as paperSizes. The first nine are above 1, and the last nine are
     * their reciprocals, below 1.
     */
    public static final float[] paperRatios = {1.4142857F, 1.4204545F, 1.2941177F, 1.6470588F, 1.4141414F, 1.4163424F, 1.418919F,
    	1.4095238F, 1.4135803F, 0.7070707F, 0.704F, 0.77272725F, 0.60714287F, 0.70714283F, 0.70604396F, 0.70476186F,
    	0.7094594F, 0.70742357F};
	/**
	 * Filled in load from the screen's millimetre scale, and all zeros until a load
	 * call with a context has run.
	 */
	public static final float[] paperSizes = new float[18];
	/**
	 * Seven colour ints, the same count as highlightColors.
	 */
	public static final int[] penColors = {-65536, -26368, -256, -16711936, -16776961, -8453889, -8355712};
	public static final short[] curveDataA = {
		-32768, 88, -134, 3333, 92, -139, 8544, 97, -144, 7664, 101, -149, 7655, 106, 
		-159, 7357, 105, -169, 7109, 99, -172, 7919, 92, -169, 7660, 84, -158, 7250, 80, 
		-147, 5871, 78, -137, 4700, 76, -125, 4353, 74, -111, 3137, 73, -95, 2662, 72, 
		-77, 1629, 71, -56, 1268, 69, -22, 846, 68, 0, 911, 67, 9, 429, 65, 28, 1147, 
		63, 43, 954, 60, 54, 2274, 58, 63, 2431, 55, 69, 4243, 51, 74, 5965, 45, 66, 8182, 
		42, 54, 6419, 41, 46, 5980, 40, 36, 4688, -32766, 4, -32768, 0, -54, 3333, 7, -51,
		8580, 20, -50, 6867, 29, -51, 5528, 40, -53, 4814, 53, -57, 3285, 67, -63, 3223, 
		80, -70, 2076, 92, -76, 2781, 103, -82, 2152, -32766, 6, -32768, 120, -77, 3333, 
		118, -68, 7965, 115, -54, 6653, 113, -47, 6487, 109, -37, 6288, -32768, 123, -121,
		3333, 125, -113, 8375, -32766, 1, -32768, 153, -72, 3333, 150, -62, 7911, 148, 
		-47, 6395, 146, -39, 6211, 143, -26, 5703, 141, -18, 6751, -32768, 155, -124, 3333,
		158, -116, 8746, -32768, 187, -89, 3333, 184, -81, 8170, 182, -74, 6994, 179, 
		-65, 6515, 175, -56, 5479, 172, -47, 5451, 168, -40, 4791, 164, -32, 5697, 160, 
		-27, 6790, 162, -34, 8972, 168, -44, 6970, 173, -51, 5753, 178, -58, 5497, 183, 
		-66, 4798, 188, -73, 4851, 192, -79, 4493, 196, -84, 5391, 199, -75, 8036, 196, 
		-61, 6060, 194, -48, 5633, 200, -45, 8736, 208, -54, 7584, 214, -61, 6602, 222, 
		-69, 6412, 227, -75, 7008, 226, -64, 7918, 222, -52, 6764, 221, -43, 6836, 227, 
		-37, 7779, 234, -40, 7889, 242, -46, 6975, 250, -58, 6706, 250, -69, 6955, 245, 
		-74, 7568, 237, -76, 7496, 228, -74, 6831, 219, -71, 6732, 214, -67, 8209, -32768, 
		243, -68, 3333, 252, -69, 8782, 259, -72, 7818, 270, -77, 6751, 281, -83, 6161, 
		289, -89, 6326, 294, -95, 6900, -32768, 284, -140, 3333, 278, -137, 8626, 273, 
		-125, 7547, 270, -112, 5835, 269, -102, 4759, 268, -91, 4573, 267, -80, 3852, 267, 
		-70, 4067, 267, -61, 4158, 268, -49, 4555, 272, -43, 6149, 279, -45, 8407, -32766, 
		1, -32768, 294, -58, 3333, 303, -59, 8517, 310, -62, 7743, 319, -70, 7253, 325, 
		-77, 7287, 323, -85, 8835, 315, -82, 8422, 310, -75, 7706, 308, -63, 6580, 307, 
		-48, 5961, 309, -41, 5222, 312, -35, 5828, 317, -30, 5305, 323, -27, 5764, 330, 
		-24, 5195, 339, -24, 5532, 353, -27, 5222, 368, -36, 4161, 378, -43, 3495, 
		-32766, 5 };
	public static final short[] curveDataB = {
		-32768, 26, -72, 3333, 18, -68, 8200, 13, -60, 7987, 9, -52, 6414, 5, -37, 5147,
		2, -27, 4172, 0, -17, 4355, 0, -4, 4917, 3, 1, 6288, 16, -2, 7574, 22, -9, 6258,
		27, -17, 5697, 32, -27, 4373, 36, -38, 4408, 38, -47, 3686, 39, -56, 4472, 37, 
		-63, 4273, 31, -70, 5772, 22, -69, 7007, 16, -66, 7123, 8, -58, 6827, 4, -53, 
		6913, 11, -50, 8549, -32766, 2, -32768, 61, -70, 3333, 61, -55, 7677, 60, -40, 
		5659, 60, -29, 4426, 59, -19, 4414, 58, -9, 4137, 55, 4, 5717, 54, -3, 7929, 55,
		-11, 7015, 57, -19, 5665, 59, -28, 5585, 62, -36, 4708, 65, -43, 5273, 69, -48, 
		4866, 76, -54, 5962, 84, -51, 8011, 87, -41, 8181, 87, -32, 7401, 88, -21, 7624, 
		95, -19, 8702, 102, -25, 7745, 106, -30, 6824, 113, -38, 6302, 119, -44, 6571, 
		122, -53, 7355, 124, -63, 6902, -32766, 1, -32768, 130, -111, 3333, 133, -120, 
		9002, 130, -110, 6965, 129, -101, 6223, 127, -89, 4416, 126, -76, 3994, 125, 
		-61, 2537, 125, -46, 2780, 125, -32, 1916, 127, -13, 3278, 131, -3, 4401, 137, 0,
		6220, 145, -7, 7409, 152, -18, 6850, -32766, 4, -32768, 168, -61, 3333, 166, -54,
		8586, 166, -40, 7067, 165, -31, 5671, 165, -22, 6053, 166, -11, 6191, -32766, 2, 
		-32768, 180, -117, 3333, 177, -109, 8562, 178, -98, 7760, -32766, 1, -32768, 
		203, -71, 3333, 200, -59, 6857, 198, -49, 6081, 196, -33, 5234, 194, -19, 4598,
		192, -8, 5521, 194, -15, 9168, 197, -26, 7235, 199, -33, 5970, 201, -40, 5953, 
		203, -48, 4905, 205, -55, 5363, 207, -62, 4950, 211, -68, 6498, 213, -56, 8446, 
		214, -42, 6612, 214, -28, 5824, 216, -19, 5947, 220, -13, 7439, 227, -17, 8462, 
		233, -22, 7818, 238, -27, 7588, 244, -31, 7454, 251, -34, 7530, 260, -38, 7320, 
		268, -42, 7782, 273, -47, 8086, 275, -55, 8116, 273, -63, 7395, 268, -71, 7168, 
		257, -69, 7743, 253, -64, 6869, 249, -56, 6574, 246, -47, 5219, 244, -38, 5164, 
		245, -27, 4172, 247, -18, 4726, 253, -12, 4414, 262, -8, 5040, 273, -8, 4320, 
		287, -10, 4181, 301, -16, 2758, 318, -24, 2370, 335, -33, 1080, -32766, 8 };
	public static final short[] curveDataC = {
		-32768, 88, -134, 3333, 92, -139, 8544, 97, -144, 7664, 101, -149, 7655, 106, 
		-159, 7357, 105, -169, 7109, 99, -172, 7919, 92, -169, 7660, 84, -158, 7250, 80, 
		-147, 5871, 78, -137, 4700, 76, -125, 4353, 74, -111, 3137, 73, -95, 2662, 72, 
		-77, 1629, 71, -56, 1268, 69, -22, 846, 68, 0, 911, 67, 9, 429, 65, 28, 1147, 
		63, 43, 954, 60, 54, 2274, 58, 63, 2431, 55, 69, 4243, 51, 74, 5965, 45, 66, 8182, 
		42, 54, 6419, 41, 46, 5980, 40, 36, 4688, -32766, 4, -32768, 0, -54, 3333, 7, -51,
		8580, 20, -50, 6867, 29, -51, 5528, 40, -53, 4814, 53, -57, 3285, 67, -63, 3223, 
		80, -70, 2076, 92, -76, 2781, 103, -82, 2152, -32766, 6 };
	public static final byte[] certificateBytes = {
		48, -126, 2, 93, 48, -126, 1, -58, -96, 3, 2, 1, 2, 2, 4, 76, -13, 97, -27, 48,
		13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 48, 114, 49, 11, 48, 9, 6, 
		3, 85, 4, 6, 19, 2, 67, 78, 49, 17, 48, 15, 6, 3, 85, 4, 8, 19, 8, 83, 104, 97,
		110, 103, 72, 97, 105, 49, 17, 48, 15, 6, 3, 85, 4, 7, 19, 8, 83, 104, 97, 110,
		103, 72, 97, 105, 49, 19, 48, 17, 6, 3, 85, 4, 10, 19, 10, 83, 117, 105, 83, 104,
		111, 117, 88, 105, 101, 49, 19, 48, 17, 6, 3, 85, 4, 11, 19, 10, 83, 117, 105, 
		83, 104, 111, 117, 88, 105, 101, 49, 19, 48, 17, 6, 3, 85, 4, 3, 19, 10, 83, 
		117, 105, 83, 104, 111, 117, 88, 105, 101, 48, 32, 23, 13, 49, 48, 49, 49, 50,
		57, 48, 56, 49, 56, 52, 53, 90, 24, 15, 50, 48, 54, 53, 48, 57, 48, 49, 48, 56, 
		49, 56, 52, 53, 90, 48, 114, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 67, 78, 49, 
		17, 48, 15, 6, 3, 85, 4, 8, 19, 8, 83, 104, 97, 110, 103, 72, 97, 105, 49, 17, 
		48, 15, 6, 3, 85, 4, 7, 19, 8, 83, 104, 97, 110, 103, 72, 97, 105, 49, 19, 48, 
		17, 6, 3, 85, 4, 10, 19, 10, 83, 117, 105, 83, 104, 111, 117, 88, 105, 101, 49,
		19, 48, 17, 6, 3, 85, 4, 11, 19, 10, 83, 117, 105, 83, 104, 111, 117, 88, 105, 
		101, 49, 19, 48, 17, 6, 3, 85, 4, 3, 19, 10, 83, 117, 105, 83, 104, 111, 117, 
		88, 105, 101, 48, -127, -97, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1,
		5, 0, 3, -127, -115, 0, 48, -127, -119, 2, -127, -127, 0, -113, 45, 62, -76, 13,
		39, -13, -51, 65, 15, 54, -81, 31, 42, -17, 43, -74, -62, 80, -106, 95, 69, 85, 57,
		111, -101, -86, 33, 55, -121, 40, -57, 22, 28, -70, 53, -79, 73, 110, 31, -47, 35, 
		-40, -71, 52, 10, -72, 108, -13, 19, -3, -16, 108, 85, -105, -57, -35, 26, -7, -15, 
		79, -102, 43, 27, 62, -87, -31, 114, -93, 118, 84, -83, 37, 115, -116, 15, 120, 31, 
		31, 26, -88, 127, -70, 118, -94, 22, -78, 100, -90, -96, -70, -55, 92, -87, 65, 123, 
		-40, 83, -112, -40, -80, -42, 93, 49, 34, -100, 63, -54, -10, 41, -12, -48, 97, -28, 
		-20, 2, -109, -7, -104, -77, -90, -9, -52, 117, -22, -13, -101, 91, 2, 3, 1, 0, 1, 
		48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 3, -127, -127, 0, 81, 84, 
		110, -107, -35, -119, 87, 26, -17, -29, -95, -121, -102, 112, 84, 2, -19, -64, 27, 
		102, -123, 45, -13, 102, -12, 119, 120, 49, -36, -91, 103, 34, 53, -41, -36, 89, 
		62, -103, 121, 109, -32, -16, 98, -117, -6, -48, 109, -72, 7, -48, -116, 119, -45, 
		123, -29, 86, 4, -60, -29, -60, 125, -73, -107, -79, -76, 48, 47, -115, -64, -25, 
		-65, -17, 114, 30, 105, -128, 38, -84, 4, -96, 1, -21, 113, -82, 63, -52, 120, -80, 
		93, -88, 9, -54, 17, -66, -71, -121, -83, 66, -71, -45, -65, -117, -115, 95, 69, 92, 
		-37, 79, -125, 53, 12, 107, 109, -65, -12, 19, -13, -9, -63, 89, 64, 63, -110, -45,
		-10, -49, 42, -46 };
	/**
	 * load uses index 0 or 1 as the host. A set serverOverride replaces both entries.
	 */
	public static final String[] serverHosts = {"www.primary-host.example", "www.mirror-host.example"};
	/**
	 * Index 0 until load makes its choice.
	 */
	public static String serverHost = serverHosts[0];
	public static String serverUrl;
	// host[:port] that stands for both serverHosts when set (runs and tests use a local server); read by load
	public static String serverOverride = System.getProperty("fiinote.server");
	// where send to PC looks for PCs; runs and tests point it at this machine
	public static String sendToPcAddress = System.getProperty("fiinote.pc", "226.227.229.228");
	public static KeyHolder keyStore = new KeyHolder();
	/**
	 * Replaced in load; 2 holds only until a load with a context.
	 */
	public static int minTouchSizePx = 2;
	/**
	 * All three stay at 1 until load fills them from the display; after load, density also carries
	 * the dpi scale.
	 */
	public static float density = 1f;
	public static float densityBase = 1f;
	public static float spScale = 1f;
	/**
	 * Overwritten in load with pixels per inch, despite the name.
	 */
	public static float paperWidthMm = 127F;
	/**
	 * Overwritten in load with 1.4 percent of paperWidthMm.
	 */
	public static float paperMarginMm = 5F;
	public static char[] arrowSymbols = {'\u2190', '\u2191', '\u2192', '\u2193', '\u20ac', '\u00a3', '\u00a5', '\u00a9', '\u00ae',
            '\u2122', '\u2260', '\u2261', '\u2248', '\u2264', '\u2265', '\u00f7', '\u221e', '\u2202', '\u2206',
            '\u220f', '\u2211', '\u2229', '\u222b'};
	public static final int[] brushSizes = {30, 40, 50, 70, 10, 20};
	/**
	 * brushScaleLabels[i] shows how much brushScales[i] adds above 1; for example, 1.2 is labelled
	 * "x 0.2".
	 */
	public static final float[] brushScales = {1f, 1.2f, 1.4f};
	public static final String[] brushScaleLabels = {"x 0","x 0.2","x 0.4"};
    public static final int[] eraserSizes = {0, 12000, 6000, 3000, 1500};
    /**
     * One shared buffer for both getLocationInWindow overloads.
     */
    private static int[] locationBuffer = new int[2];
	/**
	 * Defaults until initLocale replaces them with the device locale, lower-cased and upper-cased.
	 */
	public static String languageCode = "en";
	public static String countryCode = "US";
    /**
     * Must be declared above the static block below, because that block fills this array during
     * class initialization.
     */
    public static final String[] weekdayNames = new String[7];

	static {
		// Runs once when the class initializes, with the locale in effect at that moment.
		initWeekdayNames();
	}

	/**
	 * Overwritten in load from the screen's millimetre scale.
	 */
	public static int defaultWriteAreaHeight = 250;
	/**
	 * Time in ms of the latest input that isPenOnly compares against. 0 means no input has been
	 * recorded, which isPenOnly treats as outside any autoPalm window.
	 */
	public static long lastActionTime = 0L;
	public static boolean touchBlocked = false;
	/**
	 * Static fields are set before any object exists, so this value is the default that
	 * writeAreaAbove gets when it is constructed.
	 */
	public static float defaultWriteAreaAbove = 0.1F;
	/**
	 * Evaluated once, when the class initializes, and used as the default export directory.
	 */
	public static final String exportDirectory = Environment.getExternalStorageDirectory()+"/fiinote_export/";
	//0 = unchecked, 1 = locked after recent input, 2 = palm rejection on
	public static int previewState = 0;
	public static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
	/**
	 * initLocale replaces index 2 from resources and switches index 1 under a German locale.
	 */
	public static String[] dateFormats = new String[]{"MMM dd, yyyy", "dd-MM-yyyy", "yyyy-MM-dd"};
	
	/********************设置变量**********************/
	public String exportDir = exportDirectory;
	public float pressureMin = -1F;
	public float pressureMax = -1F;
	public int pencilWidth = 8;
	public int handwriteMode = 0;
	public int paperIndex = 0;
	public int paperResolution = 0;
	/**
	 * load replaces this with the stored value or with the height derived from the display.
	 */
	public int writeAreaHeight = 250;
	/**
	 * load raises both shield heights to at least 18.
	 */
	public int shieldHeightL = 0;
	public int shieldHeightP = 0;
	/**
	 * The autoPalm window in minutes; 0 or less turns it off in isPenOnly.
	 */
	public int autoPalm = 15;
	/** Ms the pad waits after a lift, while its strokes are scrolled off, before it commits them. */
	public int commitDelay = 1000;
	public int orientation;
	public int wordSpacing;
	/**
	 * A percentage: density = densityBase * dpiScale / 100, capped on load by computeTextScale.
	 */
	public int dpiScale = 100;
	/**
	 * Both are kept with 0 <= min <= max by setDigits, and they size the calculator separator.
	 */
	public int minDigits = 2, maxDigits = 2;
	public int penButtonAction;
	/**
	 * The value 2 keeps pen-only locking on for signed input under palm rejection.
	 */
	public int palmRejectedAction;
	public int homepage = 0;
	/**
	 * This default is not used on load; load picks one by locale.
	 */
	public int jpgMode = 2;
	public int rotateMode = 0;
	public float hwBaselineMidK = 0.55F;
	/**
	 * A fraction of writeAreaHeight; load keeps it at or below 1 - 45 dp / height, and values
	 * under 0.001 become 0.
	 */
	public float writeAreaAbove = defaultWriteAreaAbove;
	/**
	 * Scales the stroke width computed by getBoldStrokeWidth.
	 */
	public float boldWidth = 1.5F;
	public boolean noSuggestion;
	public boolean guideline = true;
	public boolean partSyncIgnore = false;
	public boolean ipInChina = false;
	public boolean cameraHigh = false;
	public boolean qlVisible = true;
	public boolean redCursor = true;
	public boolean clickToEdit = false;
	public boolean sortBookByModified = false;
	public final boolean fixedOption = false;
	public final boolean fixedSwitch = false;
	public boolean twoRowMode = false;
	public boolean showMidLine = true;
	public boolean textboxFirst = false;
	public boolean useSmallLasso = false;
	public boolean firstStrong = true;
	public boolean recogWords = false;
	public boolean recogShape = true;
	public boolean noWebSave = false;
	public boolean showPointer = false;
	public boolean maxBmpSpan = false;
	public boolean noAgree = false;
	public boolean helpStorage = true;
	public boolean helpDpi = true;
	public boolean helpTextbox = true;
	public boolean helpNotebook = true;
	public boolean helpNotify = true;
	public int helpSet = 2;
	public boolean helpDpiChanged = false;
	public boolean hardwareCompatible = false;
	public boolean mergeAll = false;
	public boolean leftHand = false;
	public boolean immersive = false;
	/**
	 * A stored 3 is mapped to 0 with descending order on load.
	 */
	public int sortBy = 0;
	public int defState = 1;
	public boolean fullScreen = false;
	public int highlightColor = -3355648;
	public int maxWidthHardware = 0;
	public int crlf = 0;
	public int whiteColor = -2763307;
	public int linkColor = -14114353;
	/**
	 * Kept at 1 or below by load and setDefGrid.
	 */
	public int defGrid = 0;
	public int inkColorDefault = -4061952;
	public boolean defFill = true;
	public boolean handwriteFirst = false;
    public boolean tryTags;
	/**
	 * When true, isPenOnly moves to state 2.
	 */
	public boolean palmRejected;
	public boolean useGesture = false;
	public boolean searchCoupon = false;
	public boolean pingou = false;
	public long lastManualSync = 0;
	public long lastScreenshot = 0;
	public long cadLastSuccessCall = 0;
	/**
	 * -1 until set. Only 1 forces the second server host.
	 */
	public int cadPaidServer = -1;
	public boolean fptManual = false;
	public boolean sortAsc = false;
	public boolean sortAscDefault = false;
	public boolean registerWeixin;
	public int imePageScale;
	public int fptTimeout;
	public int recorderVolume = 900;
	public int recorderAppDir = 10;
	public boolean disableP2p = true;
	public boolean forceFiiPdf = true;
	public boolean largeFontList = false;
	public boolean autoDelAtt = false;
	public boolean clipJpgFilePrefix = false;
	public boolean pasteKeepFormat = true;
	public boolean autoTag = true;
	public boolean autoNow = true;
	public boolean autoBullet = true;
	public boolean autoBreak = true;
	public boolean autoV = true;
	public boolean autoWriteAreaBg = false;
	public boolean tklEnabled = true;
	public boolean supportTkl = true;
	/**
	 * -1 means unset; load replaces it with the current time in seconds.
	 */
	public int supportAdSeconds = -1;
	public int newVersionCode;
	/**
	 * Stored under "PH__curPage" and set by save from the open page's id.
	 */
	public String currentPage;
	public String charset = null;
    public String compactTemplate;
    public String lastExpandFolder;
    public String soundPath;
	public String attachPath;
	public String lastPaidUser;
	public String clipUrl;
	public String clipTextFormat;
	public String lastSetHint;
	public String translateLang;
	public String deviceName;
	public String storagePath;
	public String passwordMd5;
	public String defaultOcrLang;
	public int ringTime;
	public boolean snoozeWhenCall;
	public boolean autoUnlockPhone;
	public boolean notifyInvert;
	public int maxVolume = 60;
	public boolean volMode = true;
	public long checkAlarm = 0;
    public long trialDate = 0;
	public String string1;
	public String string2;
	/**
	 * All three lists are null until the first add, and are capped at 10, 20 and 3 entries.
	 */
	public String[] recentPageIds;
	public String[] recentSearches;
	public String[] recentMoveTo;
	/**
	 * Kept ascending by load and addDefaultZoom; removeDefaultZoom keeps the order.
	 */
	public int[] defaultZooms = new int[]{50, 100, 200, 300};
	/**
	 * Private; read through getCurrentBookName and written by setCurrentBookName.
	 */
	private String currentBookName = "##all";
	public int powerTime = 0;
	public int autoSaveInterval = 120000;
	public int autoSyncInterval = 7200000;
	public boolean onlyWifiSync = true;
	public boolean onlyPageSync = true;
	public int snoozeTime = 5;
	public boolean fusiformInk = true;
	public boolean listTodo;
	public boolean listSortTodo;
	public boolean reportLog;
	public boolean fabMenu = true;
	public boolean smoothPaint = true;
	public boolean showPdfRefline = false;
	public boolean textReflow = false;
	public boolean showPageBreaks = false;
	public boolean sharePaperLine = true;
	public boolean sharePaperBackground = true;
	public boolean exportPng = false;
	public boolean exportHtml = false;
	public boolean fullExport;
	/** right-to-left page layout */
	public boolean rtl;
	public boolean keepStatusBar;
	public boolean termsAccepted;
	public boolean overlayEnabled;
	public boolean compactMode;
	public boolean autoPause;
	public boolean linkPromptEnabled;
	public boolean alwaysShowHandle;
	public boolean showAddButton = true;
	public boolean showSearchButton = true;
	public boolean singleTouchScroll;
	public boolean looseSpacing;
	public boolean splitAll;
	public boolean keepMode;
	public boolean featureFlag;
	public boolean autoLayout;
	public boolean showHistory;
	public boolean noAnimation;
	public boolean secondModeDefault;
	public boolean pageNumbers;
	public int inkStyle;
	/** how far a dragged page picture sits above the finger, in picture heights */
	public float pageShift;
	public int lastChangelogVersion;
	public int holidayColor = 0xFFE04040;
	public boolean useBuiltInKeyboard;
	/** pen width follows the pressure */
	public boolean brushMode;
	public boolean wideSpacing;
	public boolean annotationMode;
	public boolean toolbarHintShown;
	public boolean rightAligned;
	public boolean tableHandwrite;
	public boolean tapSelectsText;
	public boolean cadEnabled;
	public boolean paidUser;
	public boolean needsStorage;
	public int todayColor = 0xFFE04040;
	public int dateColor = 0xFF808080;
	public int lightTextColor = 0xFFE0E0E0;
	public int darkTextColor = 0xFFE0E0E0;
	public int darkTitleColor = Color.WHITE;
	/**
	 * A static field among the instance settings, so it is shared by every AppSettings object and
	 * is not read from prefs.
	 */
	public static int syncColor = 0xFF33B5E5;
	/** the last palette colour given to text */
	public int recentColor;
	/**
	 * Both are written together by setPreviewSize and stay 0 until then.
	 */
	public int previewWidth;
	public int previewHeight;
}

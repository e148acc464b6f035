/*
 * Wires the two input-method toggle icons in the left menu to their click listeners and sets each
 * icon's starting selection from the system. The camera icon mirrors whether the FiiNoteIMECamera
 * component is enabled. The wechatView is selected only when an input method from this package is
 * enabled, usage access is not needed, and ViewUtils reports the keyboard ready. The wechat icon
 * and its two labels are always shown or hidden together. isImeEnabled is also called by
 * WechatKeyboardClickListener on each click.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.FiiNoteIMECamera;

import java.util.List;

public final class ImeToggleViews {
    final ImageView cameraView;
    final ImageView wechatView;

    public ImeToggleViews(Activity ctx) {
        cameraView = (ImageView)ctx.findViewById(R.id.ime_camera);
        View.OnClickListener cameraImeListener = new CameraImeClickListener(this, ctx);
        cameraView.setOnClickListener(cameraImeListener);
        ctx.findViewById(R.id.ime_camera_txt).setOnClickListener(cameraImeListener);
        ComponentName cn = new ComponentName(ctx, FiiNoteIMECamera.class);
        // Only an explicit ENABLED state counts, so a component still in its default state leaves
        // the icon unselected.
        cameraView.setSelected(ctx.getPackageManager().getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        wechatView = (ImageView)ctx.findViewById(R.id.ime_wechat);
        boolean isWechatKeyboardIMEEnabled = isImeEnabled(ctx);
        // Shown only when debug mode is off, the API level is at least 9, and either our input
        // method is enabled or one of three listed app packages is installed.
        boolean ime_wechat_shown = !AppSettings.debugEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && (isWechatKeyboardIMEEnabled || ViewUtils.isAppInstalled(ctx, "com.tencent.mm") || ViewUtils.isAppInstalled(ctx, "com.facebook.orca") || ViewUtils.isAppInstalled(ctx, "com.whatsapp"));
        View.OnClickListener wechatKeyboardListener = new WechatKeyboardClickListener(this, ctx);
        wechatView.setOnClickListener(wechatKeyboardListener);
        ctx.findViewById(R.id.ime_wechat_txt).setOnClickListener(wechatKeyboardListener);
        ctx.findViewById(R.id.set_wechat_txt).setOnClickListener(wechatKeyboardListener);
        wechatView.setSelected(isWechatKeyboardIMEEnabled && !com.selrara.fiinote.usage.UsageAccess.needsUsageAccess(ctx) && ViewUtils.isKeyboardReady(ctx));
        ViewUtils.setVisible(wechatView, ime_wechat_shown);
        ViewUtils.setVisible(ctx.findViewById(R.id.ime_wechat_txt), ime_wechat_shown);
        ViewUtils.setVisible(ctx.findViewById(R.id.set_wechat_txt), ime_wechat_shown);

        ((TextView)ctx.findViewById(R.id.set_wechat_txt)).getPaint().setTextSkewX(-0.25f);
    }

    /**
     * Scans the system's enabled input methods for any entry whose package equals this app's
     * package, so any input method in this package counts, not one specific class. An empty list
     * returns false.
     */
    public static boolean isImeEnabled(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> mInputMethodProperties = imm.getEnabledInputMethodList();
        String packageName = ctx.getPackageName();
        for (InputMethodInfo mInputMethodProperty : mInputMethodProperties) {
            if (mInputMethodProperty.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}

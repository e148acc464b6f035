package com.selrara.fiinote.leftmenu;

import android.graphics.drawable.Drawable;

/**
 * One quick-launch button: its type (0 an installed app, 2..15 a built-in action, see
 * QuickLaunchPanel.iconForType) and, for an app, its package and activity class.
 */
public final class LaunchItem {
	public int type;
	public String packageName;
	public String className;
	public Drawable icon;
}

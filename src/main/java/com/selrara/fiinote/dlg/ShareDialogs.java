package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import com.selrara.fiinote.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The prompt for a link shared through the clipboard, kept while its activity is away, and the
 * cloud usage line.
 */
public final class ShareDialogs {
	private static final Pattern URL = Pattern.compile("https?://\\S+");
	private static AlertDialog dialog;

	/**
	 * The first web link in the clipboard text, or null. With trim set, trailing punctuation is
	 * cut off the link.
	 */
	public static String getSharedUrl(Context context, boolean trim) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null || !cm.hasPrimaryClip())
			return null;
		ClipData clip = cm.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0)
			return null;
		CharSequence text = clip.getItemAt(0).coerceToText(context);
		if (text == null)
			return null;
		Matcher m = URL.matcher(text);
		if (!m.find())
			return null;
		String url = m.group();
		if (trim) {
			while (url.length() > 0 && ".,;:!?)]}>'\"".indexOf(url.charAt(url.length() - 1)) != -1)
				url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Opens the link in a viewer; unless direct is set, the user is asked first. newTask starts
	 * the viewer as a task of its own, and finish closes the activity once it is opened.
	 */
	public static void openUrl(Activity activity, String url, boolean direct, boolean newTask, boolean finish) {
		if (direct) {
			view(activity, url, newTask, finish);
			return;
		}
		dismissAll(activity);
		dialog = new AlertDialog.Builder(activity).setTitle(R.string.prompt).setMessage(url).setCancelable(true)
				.setPositiveButton(android.R.string.ok, new OpenListener(activity, url, newTask, finish))
				.setNegativeButton(android.R.string.cancel, null).setOnDismissListener(new ClearListener()).create();
		if (!activity.isFinishing())
			dialog.show();
	}

	static void view(Activity activity, String url, boolean newTask, boolean finish) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (newTask)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			return;
		}
		if (finish)
			activity.finish();
	}

	/**
	 * Shows again a prompt that its activity left while it was hidden.
	 */
	public static void show(Activity activity) {
		if (dialog != null && !dialog.isShowing() && !activity.isFinishing()) {
			try {
				dialog.show();
			} catch (Exception e) {
				dialog = null;
			}
		}
	}

	public static void dismissAll(Activity activity) {
		if (dialog != null) {
			AlertDialog d = dialog;
			dialog = null;
			if (d.isShowing())
				d.dismiss();
		}
	}

	/**
	 * For example "Used 12 MB of 1.00 GB, until 2026-12-31": quota is given in KB, expiry in
	 * seconds; -1 leaves a part out.
	 */
	public static CharSequence formatUsage(Context context, int expiresAt, int quotaKb, int usedBytes) {
		StringBuilder sb = new StringBuilder();
		String used = Formatter.formatFileSize(context, usedBytes < 0 ? 0 : usedBytes);
		if (quotaKb > 0)
			sb.append(context.getString(R.string.storage_usage, used, Formatter.formatFileSize(context, quotaKb * 1024L)));
		else
			sb.append(context.getString(R.string.storage_used, used));
		if (expiresAt > 0)
			sb.append(", ").append(context.getString(R.string.vip_expire)).append(' ')
					.append(DateFormat.format("yyyy-MM-dd", expiresAt * 1000L));
		return sb;
	}

	static final class OpenListener implements DialogInterface.OnClickListener {
		final Activity activity;
		final String url;
		final boolean newTask;
		final boolean finish;

		OpenListener(Activity activity, String url, boolean newTask, boolean finish) {
			this.activity = activity;
			this.url = url;
			this.newTask = newTask;
			this.finish = finish;
		}

		@Override
		public void onClick(DialogInterface d, int which) {
			view(activity, url, newTask, finish);
		}
	}

	static final class ClearListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface d) {
			if (dialog == d)
				dialog = null;
		}
	}
}

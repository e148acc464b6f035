package com.selrara.fiinote.text;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.Patterns;

import java.io.File;

import com.selrara.fiinote.search.SearchHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * A link in the text. linkType 1 is an in-app link (data "0_<tag>" searches a tag), 2 a link
 * found in the text (phone, web address), 3 a web address set by the user, 4 an attachment.
 * icon is the IconCache icon its text carries (6 for a tag). An orphan tag (calculator lines)
 * belongs to no sheet and is drawn grey.
 */
public class LinkInfo extends TextMarkerSpan {
	public int linkType;
	public Object linkData;
	public int icon;
	public boolean orphan;

	public LinkInfo(int linkType, Object linkData, int icon) {
		this.linkType = linkType;
		this.linkData = linkData;
		this.icon = icon;
	}

	/** Rebuilds a link saved with encode(). */
	public LinkInfo(String saved) {
		String[] f = saved.split(";", 4);
		linkType = Integer.parseInt(f[0]);
		icon = Integer.parseInt(f[1]);
		orphan = "1".equals(f[2]);
		linkData = f.length > 3 ? f[3] : null;
	}

	/** The link as text: type, icon, orphan flag and its data. */
	public String encode() {
		return linkType + ";" + icon + ";" + (orphan ? 1 : 0) + ";" + (linkData == null ? "" : linkData.toString());
	}

	/**
	 * Sets a link of type over the whole of text and returns text.
	 */
	public static SpannableStringBuilder create(SpannableStringBuilder text, String data, int type, int icon) {
		LinkInfo[] old = text.getSpans(0, text.length(), LinkInfo.class);
		for (LinkInfo l : old) {
			text.removeSpan(l);
		}
		if (text.length() > 0) {
			text.setSpan(new LinkInfo(type, data, icon), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}

	/**
	 * Follows the link: a tag link searches the tag, a web link or a link found in the text opens
	 * in the app that views it, an attachment opens its file. Returns whether it was followed.
	 */
	public boolean open(Activity host) {
		if (linkData == null) {
			return false;
		}
		String data = linkData.toString();
		if (linkType == 1) {
			if (data.startsWith("0_")) {
				SearchHelper.showSearch(host, data, false);
				return true;
			}
			return false;
		}
		Uri uri;
		if (linkType == 4) {
			// stored relative to rootDir, as LinkDialog and LinkInsertClickListener make it
			uri = Uri.fromFile(new File(AppSettings.rootDir.getPath(), data));
		} else if (data.indexOf(':') == -1) {
			uri = Uri.parse((Patterns.PHONE.matcher(data).matches() ? "tel:" : "http://") + data);
		} else {
			uri = Uri.parse(data);
		}
		// a file goes to the other app through the app's file provider (a file:// uri makes the platform throw)
		if ("file".equals(uri.getScheme()))
			uri = ViewUtils.getUri(host, new File(uri.getPath()));
		try {
			host.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		super.updateDrawState(tp);
		AppSettings settings = AppSettings.load(null);
		tp.setColor(orphan ? 0xFF9E9E9E : settings == null ? 0xFF28A1CF : settings.linkColor);
		tp.setUnderlineText(linkType != 1);
	}

	@Override
	public NoteSpan copy() {
		LinkInfo l = new LinkInfo(linkType, linkData, icon);
		l.orphan = orphan;
		return l;
	}
}

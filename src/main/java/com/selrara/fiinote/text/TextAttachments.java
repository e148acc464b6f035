package com.selrara.fiinote.text;

import java.util.HashSet;

import android.text.Spanned;

import com.selrara.fiinote.capture.ShareExporter;
import com.selrara.fiinote.widgets.ViewUtils;

/**
 * The files that the attachment links (LinkInfo type 4) of a text refer to.
 */
public final class TextAttachments {

	/**
	 * Same rules as for attachment items: with content, the shareable paths of the files that are
	 * not .jpg (bare names under libDirName); without content, the bare names, each with the .jpg
	 * of the same base name. With a null set it only reports whether the text refers to a local
	 * file.
	 */
	public static boolean collectReferencedFiles(Spanned text, HashSet<String> result, boolean content, String libDirName) {
		LinkInfo[] links = text.getSpans(0, text.length(), LinkInfo.class);
		for (LinkInfo link : links) {
			if (link.linkType != 4 || link.linkData == null) {
				continue;
			}
			String filename = link.linkData.toString();
			boolean bare = filename.indexOf('/') == -1 && filename.indexOf('\\') == -1;
			if (content) {
				if (result == null || filename.endsWith(".jpg")) {
					continue;
				}
				String path = bare ? (libDirName == null ? null : ShareExporter.toShareablePath(libDirName + "/" + filename)) : ShareExporter.toShareablePath(filename);
				if (path != null) {
					result.add(path);
				}
			} else if (bare) {
				if (result == null) {
					return true;
				}
				result.add(filename);
				if (!filename.endsWith(".jpg")) {
					String extension = ViewUtils.getExtension(filename);
					result.add(filename.substring(0, filename.length() - extension.length()) + ".jpg");
				}
			}
		}
		return result != null && !result.isEmpty();
	}
}

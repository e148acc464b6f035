/*
 * Keeps the user's list of shortcut lines in shortcuts.txt in the notes folder and turns a single
 * line into styled editor text. While lines is null, getLines hands out AppSettings.defaultTerms
 * instead. Each edit builds a new array from getLines, normalises it with joinLines and passes it
 * to saveText. When the result equals the joined defaults ignoring case, null is stored instead,
 * so the list goes back to the defaults. Changes to lines take the inherited lock, and saveText
 * takes the CloudAccount lock first, then this one.
 */
package com.selrara.fiinote.storage;

import android.content.Context;
import android.text.Spanned;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.text.IconSpan;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public final class ShortcutStore extends BaseStore {
    /**
     * Written before the joined lines by toText; load fills it from a string resource.
     */
    public String header;
    private String[] lines;
    private static ShortcutStore instance;

    /**
     * Applies the first rule that fits: a $TIME: placeholder, else a $TAG: placeholder, else, with
     * addMarker, the whole line as a tag. A placeholder with no closing '$' or nothing inside
     * comes back as plain text, and no later rule is tried.
     */
    public static FiiSpannableStringBuilder toStyledText(String line, boolean addMarker) {
        // a trailing "##comment" part is cut off, unless the line ends with "##"
        int tagIdx = line.lastIndexOf("##");
        // Example: in "abc##note" the "##" sits at 3, not at length-2 = 7, so the line becomes
        // "abc" and no tag is made; "abc##" stays whole.
        if (tagIdx != -1 && tagIdx != line.length()-2) {
            line = line.substring(0, tagIdx);
            addMarker = false;
        }

        // "$TIME:pattern$" is replaced by the current time in that format
        int timeIdx = line.indexOf("$TIME:");
        if (timeIdx != -1) {
            try {
                final int colonTime = line.indexOf('$', timeIdx + 6);
                // Example: "Now $TIME:HH:mm$!" has the marker at 4 and the closing '$' at 15, so
                // the pattern is "HH:mm" and rest is "!". The result is "Now " plus the time plus
                // "!", with span kind 70 over the time alone.
                if (colonTime > timeIdx + 6) {
                    // A closing '$' at the very end gives a single space as rest.
                    final String rest = colonTime < line.length()-1 ? line.substring(colonTime+1) : " ";
                    line = line.substring(0, timeIdx) + new SimpleDateFormat(line.substring(timeIdx + 6, colonTime)).format(new Date()) + rest;
                    FiiSpannableStringBuilder ssb = new FiiSpannableStringBuilder(line);
                    SpanUtils.applySpan(ssb, timeIdx, ssb.length() - rest.length(), 70, 0f);
                    return ssb;
                }
            } catch (Exception e) {}
            // Reached on an unclosed or empty placeholder, or when SimpleDateFormat throws on a
            // bad pattern.
            return new FiiSpannableStringBuilder(line);
        }

        // "$TAG:name$" becomes a tag with an icon
        int tagMarker = line.indexOf("$TAG:");
        if (tagMarker != -1) {
            try {
                final int colonTag = line.indexOf('$', tagMarker + 5);
                // The spans start at tagMarker, which equals the length of the kept prefix.
                // Example: "see $TAG:work$ now" builds "see #work", then an icon character, then "
                // now". Kind 1 carries "0_work" over the tag and icon, and kind 70 covers the tag
                // without the icon.
                if (colonTag > tagMarker + 5) {
                    final String rest = colonTag < line.length()-1 ? line.substring(colonTag+1) : "";
                    FiiSpannableStringBuilder ssb = new FiiSpannableStringBuilder(tagMarker == 0 ? "" : line.substring(0, tagMarker));
                    line = line.substring(tagMarker + 5, colonTag);
                    ssb.append('#').append(line);
                    // A placeholder character for the IconSpan set on the next line to cover.
                    ssb.append('\uFFFC');
                    ssb.setSpan(new IconSpan(6, 0, null), ssb.length()-1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    SpanUtils.applySpan(ssb, tagMarker, ssb.length(), 1, "0_" + line.trim());
                    SpanUtils.applySpan(ssb, tagMarker, ssb.length()-1, 70, 0f);
                    // With nothing after the placeholder, a single space is appended instead.
                    if (rest.length() == 0) {
                        ssb.append(' ');
                    } else {
                        ssb.append(rest);
                    }
                    return ssb;
                }
            } catch (Exception e) {}
            return new FiiSpannableStringBuilder(line);
        }

        // Whole-line tag, built like the $TAG: case with the tag starting at 0.
        if (addMarker) {
            FiiSpannableStringBuilder ssb = new FiiSpannableStringBuilder("#" + line);
            ssb.append('\uFFFC');
            ssb.setSpan(new IconSpan(6, 0, null), ssb.length()-1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpanUtils.applySpan(ssb, 0, ssb.length(), 1, "0_" + line.trim());
            SpanUtils.applySpan(ssb, 0, ssb.length()-1, 70, 0f);
            ssb.append(' ');
            return ssb;
        }
        return new FiiSpannableStringBuilder(line);
    }

    /**
     * Null until load succeeds, after a failed load, and after reset.
     */
    public static ShortcutStore getInstance() {
    	return instance;
    }

    /**
     * Drops empty lines and lines starting with "##", then joins the rest with '\n'. It returns
     * null for a null or empty array and "" when nothing is kept. It trims the caller's entries in
     * place, but only up to the first kept line, so later lines keep their spaces: [" ##x", "", "
     * a ", " b"] gives "a\n b".
     */
    public static String joinLines(String[] lines) {
        if (lines == null || lines.length == 0) {
            return null;
        }

        StringBuilder output = new StringBuilder();
        int i = 0;
        while (i < lines.length) {
            lines[i] = lines[i].trim();
            if (lines[i].length() > 0) {
                if (!lines[i].startsWith("##")) {
                    output.append(lines[i]);
                    i++;
                    break;
                }
            }
            i++;
        }

        while (i < lines.length) {
            if (lines[i].length() > 0) {
                if (!lines[i].startsWith("##")) {
                    output.append('\n').append(lines[i]);
                }
            }
            i++;
        }
        return output.toString();
    }

    /**
     * Creates the single instance on first use and fills it from shortcuts.txt under its lock; on
     * failure the instance is dropped, so getInstance returns null.
     */
    public static boolean load(Context context) {
        if (instance == null) {
            instance = new ShortcutStore();
        }
        synchronized (instance.lock) {
            if (!instance.loadFile(context, new File(StoragePaths.getNotesPath() + "shortcuts.txt"))) {
                instance = null;
                return false;
            }
            instance.header = context.getString(R.string.utf8_head);
            return true;
        }
    }

    /**
     * Uses the same placeholder rules as toStyledText, with 1f on span kind 70. There is no icon,
     * no kind 1 span and no whole-line tag, so a line without placeholders comes back unstyled.
     */
    public static FiiSpannableStringBuilder toStyledTextPlain(String line) {
        int tagIdx = line.lastIndexOf("##");
        if (tagIdx != -1 && tagIdx != line.length()-2) {
            line = line.substring(0, tagIdx);
        }
        int timeIdx = line.indexOf("$TIME:");
        if (timeIdx != -1) {
            try {
                final int colonTime = line.indexOf('$', timeIdx + 6);
                if (colonTime > timeIdx + 6) {
                    final String rest = colonTime < line.length()-1 ? line.substring(colonTime+1) : " ";
                    line = line.substring(0, timeIdx) + new SimpleDateFormat(line.substring(timeIdx + 6, colonTime)).format(new Date()) + rest;
                    FiiSpannableStringBuilder ssb = new FiiSpannableStringBuilder(line);
                    SpanUtils.applySpan(ssb, timeIdx, ssb.length() - rest.length(), 70, 1f);
                    return ssb;
                }
            } catch (Exception e) {}
            return new FiiSpannableStringBuilder(line);
        }

        int tagMarker = line.indexOf("$TAG:");
        if (tagMarker != -1) {
            try {
                final int colonTag = line.indexOf('$', tagMarker + 5);
                if (colonTag > tagMarker + 5) {
                    final String rest = colonTag < line.length()-1 ? line.substring(colonTag+1) : "";
                    final FiiSpannableStringBuilder ssb = new FiiSpannableStringBuilder(tagMarker == 0 ? "" : line.substring(0, tagMarker));
                    line = line.substring(tagMarker + 5, colonTag);
                    ssb.append('#').append(line);
                    SpanUtils.applySpan(ssb, tagMarker, ssb.length(), 70, 1f);
                    if (rest.length() == 0) {
                        ssb.append(' ');
                    } else {
                        ssb.append(rest);
                    }
                    return ssb;
                }
            } catch (Exception e) {}
            return new FiiSpannableStringBuilder(line);
        }
        return new FiiSpannableStringBuilder(line);
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Null or empty text clears lines so the defaults apply; otherwise runs of newlines split it.
     * If there is no CloudAccount or saveFile fails, the error toast shows; on success the
     * account's lastSyncTime is set to now and it is marked changed.
     */
    private void saveText(Context context, String text) {
        CloudAccount ca = CloudAccount.getInstance();
        if (ca != null) {
            synchronized (ca.lock) {
                synchronized (lock) {
                    if (text == null || text.length() == 0) {
                        lines = null;
                    } else {
                        lines = text.split("\\n+");
                    }
                    if (saveFile(StoragePaths.getNotesPath(), StoragePaths.getNotesPath() + "shortcuts.txt", "shortcuts")) {
                        ca.lastSyncTime = System.currentTimeMillis();
                        ca.setChanged(true);
                        return;
                    }
                }
            }
        }
        Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
    }

    /**
     * Positions in checked index getLines(), which is the defaults when nothing is stored, and
     * removing from the end keeps earlier positions valid. Removing every line makes joinLines
     * return null, which is stored and brings the defaults back.
     */
    public final void removeChecked(Context context, SparseBooleanArray checked) {
        final ArrayList<String> list = new ArrayList<>();
        String[] cur = getLines();
        for (String l : cur) {
            list.add(l);
        }
        for (int i = list.size()-1; i >= 0; i--) {
            if (checked.get(i)) {
                list.remove(i);
            }
        }
        String joined = joinLines(list.toArray(new String[0]));
        String def = joinLines(AppSettings.defaultTerms);
        saveText(context, joined == null || !def.equalsIgnoreCase(joined) ? joined : null);
    }

    /**
     * Checked lines are taken out from the end and pushed to the front of moved, which keeps their
     * order, then inserted at dest in the shortened list. Example: [a, b, c, d] with 1 and 3
     * checked and dest 0 gives [b, d, a, c]; a dest above the remaining size makes addAll throw.
     */
    public final void moveChecked(Context context, SparseBooleanArray checked, int dest) {
        final ArrayList<String> list = new ArrayList<>();
        String[] cur = getLines();
        for (String l : cur) {
            list.add(l);
        }
        int size = list.size();
        final LinkedList<String> moved = new LinkedList<>();
        for (int i = size-1; i >= 0; i--) {
            if (checked.get(i)) {
                moved.addFirst(list.get(i));
                list.remove(i);
            }
        }
        list.addAll(dest, moved);
        String joined = joinLines(list.toArray(new String[0]));
        String def = joinLines(AppSettings.defaultTerms);
        saveText(context, joined == null || !def.equalsIgnoreCase(joined) ? joined : null);
    }

    /**
     * The text is trimmed, split on newline runs and normalised; null text, or text equal to the
     * defaults ignoring case, saves null.
     */
    public final void replaceText(Context context, String text) {
        String processed = null;
        if (text != null) {
            processed = joinLines(text.trim().split("\\n+"));
            String def = joinLines(AppSettings.defaultTerms);
            if (processed != null && def.equalsIgnoreCase(processed)) {
                processed = null;
            }
        }
        saveText(context, processed);
    }

    @Override
    protected final void load(Context context, byte[] bytes) throws UnsupportedEncodingException {
        String[] parts = null;
        final String text = new String(bytes, "UTF-8").trim();
        if (text.length() > 0) {
            parts = text.split("\\n+");
        }
        String[] processed = null;
        if (parts != null) {
            String joined = joinLines(parts);
            if (joined != null && joined.length() != 0) {
                processed = joined.split("\\n+");
            }
        } else {
            processed = parts;
        }
        lines = processed;
    }

    /**
     * load gets a null Context here. An encoding failure leaves lines unchanged but still
     * saves. Unlike saveText, no CloudAccount is touched.
     */
    public final boolean setContent(String content) {
        synchronized (lock) {
            if (content == null || content.length() == 0) {
                lines = null;
            } else {
                try {
                    load(null, content.getBytes("UTF-8"));
                } catch (Exception ignored) {}
            }
            return saveFile(StoragePaths.getNotesPath(), StoragePaths.getNotesPath() + "shortcuts.txt", "shortcuts");
        }
    }

    @Override
    protected final void reset(Context context) {
        // Null lines make getLines fall back to the defaults and make serialize return null.
        lines = null;
    }

    /**
     * Puts the new line first, ahead of the stored lines, or ahead of the defaults when none are
     * stored.
     */
    public final void addLine(Context context, String line) {
        String[] cur = getLines();
        String[] newLines = new String[cur.length + 1];
        System.arraycopy(cur, 0, newLines, 1, cur.length);
        newLines[0] = line;
        
        String joined = joinLines(newLines);
        String def = joinLines(AppSettings.defaultTerms);
        saveText(context, joined == null || !def.equalsIgnoreCase(joined) ? joined : null);
    }

    @Override
    protected final byte[] serialize() {
        final String text = toText();
        if (text != null) {
		    try {
                return text.getBytes("UTF-8");
            } catch(Exception ignored) {}
        }
        return null;
	}

    public final String[] getLines() {
        // The field is read once, so the null check and the return see the same array without the
        // lock; the defaults array itself is returned, not a copy.
        String[] current = lines;
        return current == null ? AppSettings.defaultTerms : current;
    }

    public final String toText() {
        synchronized (lock) {
            if (lines == null) {
                return null;
            }
            return header + "\n" + joinLines(lines);
        }
    }
}

/*
 * Comparator that orders names by the number before their first '.'. For example, "3.png" sorts
 * before "12.png", where a plain text sort would not.
 */
package com.selrara.fiinote.editor;

import android.text.TextUtils;

import com.selrara.fiinote.widgets.ViewUtils;

final class TemplateNameComparator
        implements java.util.Comparator {

    /**
     * 模板市场
     */
    final TemplateMarket owner;

    TemplateNameComparator(TemplateMarket owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object left, Object right) {
        int start2, end2, value1, value2;

        CharSequence s1 = (CharSequence) left;
        CharSequence s2 = (CharSequence) right;

        start2 = TextUtils.indexOf(s1, '.');
        // A name without '.' gets -1, as does a prefix that ViewUtils.parseInt returns -1 for, the
        // fallback it is given. Such names therefore sort before numbered ones.
        if (start2 == -1) {
            value1 = -1;
        } else {
            value1 = ViewUtils.parseInt(TextUtils.substring(s1, 0, start2), -1);
        }

        end2 = TextUtils.indexOf(s2, '.');
        if (end2 == -1) {
            value2 = -1;
        } else {
            value2 = ViewUtils.parseInt(TextUtils.substring(s2, 0, end2), -1);
        }

        // Subtracting the values gives the sign; for example, 3 and 12 give -9.
        return value1 - value2;
    }
}

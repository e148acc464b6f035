/*
 * Orders page names by the index of their ScrollPosition in pageMap, highest index first, since
 * compare returns index2 - index1. Names are looked up lower-cased, and every compared name must
 * have an entry, or the lookup throws.
 */
package com.selrara.fiinote.browser;

import java.util.Comparator;
import java.util.HashMap;

final class PageNameComparator implements Comparator {
    final BrowserActivity activity;
    final HashMap pageMap;

    PageNameComparator(BrowserActivity browserActivity, HashMap hashMap) {
        activity = browserActivity;
        pageMap = hashMap;
    }

    @Override
    public final int compare(Object obj, Object another) {
        String name1 = (String) obj;
        String name2 = (String) another;
        int score1 = -((ScrollPosition) pageMap.get(name1.toLowerCase())).index;
        return ((ScrollPosition) pageMap.get(name2.toLowerCase())).index + score1;
    }
}

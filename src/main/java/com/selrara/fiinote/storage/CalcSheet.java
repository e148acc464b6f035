/*
 * Holds one calculator sheet. recycle hands its lines to the CalcLine pool, leaving lines empty,
 * and returns the total.
 */
package com.selrara.fiinote.storage;

import com.selrara.fiinote.editor.core.calc.SafeDecimal;
import com.selrara.fiinote.widgets.EntryList;

public final class CalcSheet {
    public SafeDecimal calc = SafeDecimal.ZERO;
    public long modified;
    public EntryList lines = new EntryList();
    public final SafeDecimal recycle() {
        CalcLine.recycle(lines);
        return calc;
    }
}

/*
 * Pools CalcLine rows. obtain takes the pool's tail and clears its data count, value and indexes,
 * or makes a new line when the pool is empty. recycle moves a whole list into the pool and empties
 * the list.
 */
package com.selrara.fiinote.storage;

import com.selrara.fiinote.widgets.BaseNode;
import com.selrara.fiinote.widgets.CellData;
import com.selrara.fiinote.widgets.EntryList;

public final class CalcLine extends BaseNode {
    public CellData data = new CellData();
    public float value;
    private static EntryList pool = new EntryList();
    public transient int rowIndex;
    public transient int colIndex;
    public static CalcLine obtain()  {
        CalcLine line;
        if(pool.count == 0) {
            line = new CalcLine();
        } else {
            line = (CalcLine)pool.tail;
            line.data.count = 0;
            line.value = 0;
            line.rowIndex = 0;
            line.colIndex = 0;
            pool.remove(line);
        }
        return line;
    }
    /**
     * The caller must stop using these lines, since obtain hands them out again.
     */
    public static void recycle(EntryList lines) {
        pool.addAll(lines);
        lines.clear();
    }
}

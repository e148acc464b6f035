/*
 * Keeps named calculator sheets in one process-wide instance and stores them in calc2.dat under
 * the notes path. load fills the map from the file through the inherited loadFile, and save writes
 * the bytes serialize produces. Each map read or write holds the inherited lock.
 */
package com.selrara.fiinote.storage;

import android.content.Context;

import com.selrara.fiinote.editor.core.calc.SafeDecimal;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class CalcStore extends BaseStore {
    public final HashMap<String, CalcSheet> sheets = new HashMap<>();
    private static CalcStore instance;
    /**
     * Creates an empty store on first use without reading the file, unlike load.
     */
    public static CalcStore getInstance() {
        return instance == null ? (instance = new CalcStore()) : instance;
    }
    public static void reset() {
        instance = null;
    }
    /**
     * A failed read drops the instance, like the other stores.
     */
    public static boolean load(Context context) {
        // An existing instance is reused; the byte-level load below clears its map before filling
        // it.
        if(instance == null) instance = new CalcStore();
        if(!instance.loadFile(context, new File(StoragePaths.getNotesPath() + "calc2.dat"))) {
            instance = null;
            return false;
        }
        return true;
    }
    public CalcSheet getSheet(String name) {
        synchronized (lock) {
            return sheets.get(name);
        }
    }
    @Override
    protected final void load(Context context, byte []buffer) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        byte []buf = new byte[8];
        synchronized (lock) {
            sheets.clear();
            int cnt = ViewUtils.readInt(bais, buf);
            for(int i = 0; i < cnt; ++i) {
                String sheetName = ViewUtils.readString(bais, buf);
                CalcSheet sheet = new CalcSheet();
                sheet.modified = ViewUtils.readLong(bais, buf);
                sheet.calc = new SafeDecimal(ViewUtils.readFloat(bais, buf));
                int x = ViewUtils.readShort(bais, buf);
                for(int k = 0; k < x; ++k) {
                    // Lines are created fresh here rather than taken from the CalcLine pool.
                    CalcLine line = new CalcLine();
                    sheet.lines.add(line);
                    line.data.read(bais, buf);
                    line.value = ViewUtils.readFloat(bais, buf);
                }
                sheets.put(sheetName, sheet);
            }
        }
    }
    @Override
    protected final void reset(Context context) {
        synchronized (lock) {
            sheets.clear();
        }
    }
    public boolean save() {
        return saveFile(StoragePaths.getNotesPath(), StoragePaths.getNotesPath() + "calc2.dat", "calc");
    }
    /**
     * Returns null when there are no sheets or a write throws.
     */
    @Override
    protected final byte []serialize() {
        byte []buffer = null;
        byte []buf = new byte[8];
        synchronized (lock) {
            if(sheets.size() != 0) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ViewUtils.writeInt(baos, sheets.size(), buf);
                    for (Map.Entry<String, CalcSheet> e : sheets.entrySet()) {
                        ViewUtils.writeString(baos, e.getKey(), buf);
                        CalcSheet sheet = e.getValue();
                        ViewUtils.writeLong(baos, sheet.modified, buf);
                        // The total is stored as a float, so a reload gives back only float
                        // precision, about seven significant digits.
                        ViewUtils.writeFloat(baos, sheet.calc.floatValue(), buf);
                        int x = sheet.lines.count;
                        // The count is cast to short, so it round-trips only up to 32767 lines per
                        // sheet.
                        ViewUtils.writeShort(baos, (short)x, buf);
                        for(CalcLine line = (CalcLine)sheet.lines.head; line != null; line = (CalcLine)line.next) {
                            line.data.write(baos, buf);
                            ViewUtils.writeFloat(baos, line.value, buf);
                        }
                    }
                    buffer = baos.toByteArray();
                } catch (Exception e) {
                }
            }
        }
        return buffer;
    }
}

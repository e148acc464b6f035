/*
 * Holds one calendar sheet's items, stored as UTF-8 text in calendar/<name>.ntc under the notes
 * path. relayoutPending acts as the unsaved flag. save writes only when it is set, then records
 * the file's time in CalendarIndex and clears the flag. An empty store yields no text and no
 * bytes.
 */
package com.selrara.fiinote.storage;

import android.content.Context;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.util.TextReader;
import com.selrara.fiinote.util.TextWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class CalendarDoc extends BaseStore {
    private final String name;
    public ItemLayer store = new ItemLayer();
    public CalendarDoc(String name) {
        this.name = name;
    }

    /**
     * Returns null for an empty store. An IOException while writing leaves whatever text was
     * produced before it.
     */
    public String toText() {
        if(store.isEmpty()) return null;
        CharArrayWriter writer = new CharArrayWriter(8192);
        TextWriter tw = new TextWriter(writer);
        try {
            store.write(tw, null);
            tw.close();
        } catch (IOException ex) {

        }
        return writer.toString();
    }
    @Override
    protected final void load(Context context, byte []dat) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(dat);
        TextReader tr = new TextReader(new BufferedReader(new InputStreamReader(bais, "UTF-8"), 8192));
        store.read(null, null, tr, null, 100, false, null, 0, null);
    }
    public boolean loadFile(Context context) {
        return loadFile(context, new File(StoragePaths.getNotesPath() + "calendar/" + name + ".ntc"));
    }
    @Override
    protected final void reset(Context context) {
        // Marks a non-empty store as needing a save, so the next save writes it.
        if(store.count > 0) store.relayoutPending = true;
    }
    /**
     * Returns false when no CalendarIndex is loaded or the write fails. Otherwise it returns true,
     * including when nothing was pending.
     */
    public boolean save(Context context) {
        CalendarIndex index = CalendarIndex.getInstance();
        if(index != null) {
            // The index lock is taken before this document's lock; other code holding both needs
            // the same order to avoid deadlock.
            synchronized (index.lock) {
                synchronized (lock) {
                    if(store.relayoutPending) {
                        if(!saveFile(StoragePaths.getNotesPath() + "calendar/", StoragePaths.getNotesPath() + "calendar/" + name + ".ntc", name)) {
                            Toast.makeText(context, R.string.prompt_save_err, Toast.LENGTH_LONG).show();
                            return false;
                        }
                        // An emptied sheet is dropped from the index. Otherwise the index stores
                        // the new file's lastModified, the same value getModified would read for a
                        // sheet missing from its map.
                        if(store.count == 0) index.modifiedTimes.remove(name);
                        else index.modifiedTimes.put(name, new File(StoragePaths.getNotesPath() + "calendar/" + name + ".ntc").lastModified());
                        index.save();
                        Toast.makeText(context, R.string.saved, Toast.LENGTH_LONG).show();
                        store.relayoutPending = false;
                    }
                }
            }
            return true;
        }
        return false;
    }
    @Override
    protected final byte []serialize() {
        // Null for an empty store, and for any exception while writing.
        if(store.count == 0) return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            TextWriter tw = new TextWriter(new BufferedWriter(new OutputStreamWriter(baos, "UTF-8"), 8192));
            store.write(tw, null);
            tw.close();
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}

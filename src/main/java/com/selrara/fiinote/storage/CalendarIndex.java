/*
 * Caches the last-modified time of each calendar sheet file and persists that map as index.cti,
 * next to the .ntc files in the calendar folder. getModified fills the cache lazily from the file
 * system. collectChanged compares those times with a cloud account's recorded times. Every map
 * access holds the inherited lock. setModified, remove and a caching getModified each save the
 * whole index immediately.
 */
package com.selrara.fiinote.storage;

import android.content.Context;

import com.selrara.fiinote.storage.cloud.CloudAccount;
import com.selrara.fiinote.storage.cloud.SyncEntry;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Maps calendar sheet names to modified times, stored in calendar/index.cti. getInstance is null
 * until load succeeds, and again after a failed load or reset.
 */
public final class CalendarIndex extends BaseStore {
    private static CalendarIndex instance;
    public final HashMap<String, Long> modifiedTimes = new HashMap<>();

    public static void reset() {
        instance = null;
    }
    public static boolean load(Context context) {
        // Reuses an existing instance; only a failed read clears it.
        if(instance == null) instance = new CalendarIndex();
        if(!instance.loadFile(context, new File(StoragePaths.getNotesPath() + "calendar/index.cti"))) {
            instance = null;
            return false;
        }
        return true;
    }
    /**
     * Adds each .ntc sheet whose known time is non-zero and either differs from the account's
     * recorded time or has none recorded. For example, a sheet at 5000 with 4000 recorded is
     * added, while one with 5000 recorded is not.
     */
    public void collectChanged(CloudAccount acc, LinkedList<String> ls) {
        String []is = new File(StoragePaths.getNotesPath() + "calendar/").list();
        if(is != null) {
            synchronized (lock) {
                for(String i : is) {
                    String x = toSheetName(i);
                    if(x != null) {
                        // getModified takes the same lock again, which Java monitors allow, and
                        // may save the index while this loop runs.
                        long mt = getModified(x);
                        if(mt != 0) {
                            Long tcs = SyncEntry.timeOf(acc.files.get(x));
                            if(tcs == null || tcs.longValue() != mt) ls.add(x);
                        }
                    }
                }
            }
        }
    }
    private static String toSheetName(String file) {
        // "work.ntc" becomes "work". Names without the .ntc suffix, including index.cti, give
        // null.
        if(file != null && file.endsWith(".ntc")) return file.substring(0, file.length() - 4);
        return null;
    }
    public void setModified(String itemName, long date) {
        synchronized (lock) {
            modifiedTimes.put(itemName, date);
            save();
        }
    }
    public void listNames(LinkedList<String> out) {
        String []is = new File(StoragePaths.getNotesPath() + "calendar/").list();
        if(is != null) {
            synchronized (lock) {
                for(String i : is) {
                    String x = toSheetName(i);
                    if(x != null) out.add(x);
                }
            }
        }
    }
    /**
     * Checks the sheet file itself, not the map.
     */
    public boolean exists2(String name) {
        synchronized (lock) {
            return new File(StoragePaths.getNotesPath() + "calendar/" + name + ".ntc").exists();
        }
    }
    /**
     * On a cache miss it reads the file's lastModified. A missing file gives 0, which is returned
     * but not cached, so later calls check the disk again.
     */
    public long getModified(String name) {
        synchronized (lock) {
            Long x = modifiedTimes.get(name);
            if(x == null) {
                x = new File(StoragePaths.getNotesPath() + "calendar/" + name + ".ntc").lastModified();
                if (x != 0) {
                    modifiedTimes.put(name, x);
                    save();
                }
            }
            return x.longValue();
        }
    }
    @Override
    protected final void load(Context context, byte []buffer) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        byte []buf = new byte[8];
        synchronized (lock) {
            modifiedTimes.clear();
            int cnt = ViewUtils.readInt(bais, buf);
            for(int i = 0; i < cnt; ++i) {
                String itemName = ViewUtils.readString(bais, buf);
                long ver = ViewUtils.readLong(bais, buf);
                modifiedTimes.put(itemName, ver);
            }
        }
    }
    @Override
    protected final void reset(Context context) {
        synchronized (lock) {
            modifiedTimes.clear();
        }
    }
    public void remove(String item) {
        synchronized (lock) {
            if(modifiedTimes.remove(item) != null) save();
        }
    }
    public boolean save() {
        return saveFile(StoragePaths.getNotesPath() + "calendar/", StoragePaths.getNotesPath() + "calendar/index.cti", "idx");
    }
    @Override
    protected final byte []serialize() {
        byte []buffer = null;
        byte []buf = new byte[8];
        synchronized (lock) {
            if(modifiedTimes.size() != 0) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ViewUtils.writeInt(baos, modifiedTimes.size(), buf);
                    for (Map.Entry<String, Long> e : modifiedTimes.entrySet()) {
                        ViewUtils.writeString(baos, e.getKey(), buf);
                        ViewUtils.writeLong(baos, e.getValue().longValue(), buf);
                    }
                    buffer = baos.toByteArray();
                } catch (Exception e) {
                }
            }
        }
        return buffer;
    }
    public static CalendarIndex getInstance() {
        return instance;
    }
}

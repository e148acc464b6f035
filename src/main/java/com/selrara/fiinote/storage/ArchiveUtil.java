/*
 * Packs files into zip archives and unpacks them, reporting progress to an optional
 * ProgressDialog. An export runs in two dialog passes. First showBackupProgress starts an
 * ExportTask, which counts the files with countFiles. That task then starts ExportCallback, which
 * runs zipFiles, and writeEntries ticks the bar once per file so it ends at that count. unzip
 * instead reports the percent of input bytes consumed. Failures come back as a null list or false,
 * not as exceptions.
 */
package com.selrara.fiinote.storage;

import android.app.Activity;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ArchiveUtil {
    /**
     * Writes each file entry under dir, or under dir2 when its name starts with prefix. Returns
     * the distinct first path segments of the entries that went to dir, in first-seen order, or
     * null if anything throws. For example, entries "a/x.txt", "a/y.txt" and "b.dat" give ["a",
     * "b.dat"].
     */
    public static LinkedList<String> unzip(InputStream is, String dir, String prefix, String dir2, ProgressDialog<Boolean> pd) {
        ZipInputStream zis = null;
        BufferedOutputStream os = null;
        HashSet<String> names = new HashSet<>();
        LinkedList<String> up = new LinkedList<>();
        try {
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            int size;
            String tmp;
            long total = is.available();
            int WBS = 8192;
            byte[] buffer = new byte[WBS];
            while ((ze = zis.getNextEntry()) != null) {
                tmp = ze.getName();
                if(tmp.contains("../")) continue; // block zip path traversal
                File f;
                boolean inDir2 = prefix != null && tmp.startsWith(prefix);
                String base = inDir2 ? dir2 : dir;
                f = new File(base + "/" + tmp);
                // Canonical paths resolve links and "." segments, so entries that would land
                // outside base after resolution are dropped here.
                if(!isInside(new File(base + "/"), f)) continue;
                if(!inDir2) {
                    if(tmp.length() > 1) {
                        // The search starts at index 1, so a leading slash stays with its first
                        // segment and "/a/b" yields "/a". One-character names are never listed.
                        int index = tmp.indexOf('/', 1);
                        if(index != -1) tmp = tmp.substring(0, index);
                        if(names.add(tmp)) up.add(tmp);
                    }
                }
                // Directory entries create nothing themselves. Folders appear only as parents of
                // files, so an empty directory in the archive is not recreated.
                if (!ze.isDirectory()) {
                    File pd2 = f.getParentFile();
                    if (pd2 != null) pd2.mkdirs();
                    FileOutputStream fos = new FileOutputStream(f);
                    os = new BufferedOutputStream(fos, WBS);
                    while ((size = zis.read(buffer, 0, WBS)) != -1) {
                        os.write(buffer, 0, size);
                    }
                    os.flush();
                    fos.getFD().sync();
                    os.close();
                    os = null;
                    if(total > 0) {
                        // For example, total 1000 with 250 bytes still available gives (1000 -
                        // 250) * 100 / 1000 = 75 percent.
                        if(pd != null) pd.setProgress((int) ((total - is.available()) * 100 / total));
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if(zis != null) try {
                zis.close();
            } catch (Exception e) {

            }
            if(os != null) try {
                os.close();
            } catch (Exception e) {

            }
        }
        return up;
    }
    /**
     * True when f is base itself or lies below it. The separator is appended before comparing, so
     * a sibling such as "/x/notes2" does not match base "/x/notes".
     */
    private static boolean isInside(File base, File f) throws IOException {
        String b = base.getCanonicalPath();
        String p = f.getCanonicalPath();
        return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }
    public static void backupFiles(final Activity c, File []files, final String path) {
        showBackupProgress(c, files, path, R.string.backuped_to_, null);
    }
    /**
     * Counts regular files beneath f. Directories add nothing themselves, and a path that is
     * neither a file nor a listable directory counts 0. This count must match the number of
     * progress ticks writeEntries makes.
     */
    public static int countFiles(File f) {
        if(f.isFile()) return 1;
        int cnt = 0;
        File[] fs = f.listFiles();
        if(fs != null) {
            for(int i = 0; i < fs.length; ++i) cnt += countFiles(fs[i]);
        }
        return cnt;
    }
    /**
     * The first dialog has no maximum because the file count is only known after ExportTask has
     * counted.
     */
    public static void showBackupProgress(Activity c, File []files, final String path, int code, HashMap<String, HashSet<String>> entries) {
        new ProgressDialog<Boolean>(c, R.string.prompt_processing, -1, new ExportTask(files, entries, c, path, code)).show();
    }
    /**
     * Entry names are paths relative to the parent of files[0], so files must be non-empty and
     * every file should lie under that parent. Returns false on any exception, leaving whatever
     * was already written at path.
     */
    public static boolean zipFiles(File []files, String path, ProgressDialog<Boolean> pd, HashMap<String, HashSet<String>> entries) {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(path);
            zos = new ZipOutputStream(new BufferedOutputStream(fos));
            // With files[0] at "/x/notes/a.txt", the parent "/x/notes" has 8 characters, so 9 are
            // cut from each path, giving "a.txt" and "sub/b.txt".
            writeEntries(files, zos, new byte[8192], files[0].getParentFile().getAbsolutePath().length() + 1, pd, entries);
            zos.finish();
            zos.flush();
            fos.getFD().sync();
            zos.close();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                zos.close();
            } catch (Exception e) {
            }
        }
        return true;
    }
    private static boolean writeEntries(File[] files, ZipOutputStream zos, byte[] buffer, int bl, ProgressDialog<Boolean> pd, HashMap<String, HashSet<String>> entries) throws IOException {
        if(files != null) {
            BufferedInputStream bis = null;
            int size;
            byte[] buf = buffer;
            try {
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].isDirectory()) {
                        // Subdirectories recurse with null entries, so the extra entries are
                        // written only once, at the top level. bl stays fixed, so names keep their
                        // path from the common parent.
                        writeEntries(files[i].listFiles(), zos, buf, bl, pd, null);
                        continue;
                    }
                    bis = new BufferedInputStream(new FileInputStream(files[i]), buf.length);
                    zos.putNextEntry(new ZipEntry(files[i].getAbsolutePath().substring(bl)));
                    while ((size = bis.read(buf, 0, buf.length)) != -1) zos.write(buf, 0, size);
                    bis.close();
                    bis = null;
                    // One tick per regular file, matching countFiles.
                    if(pd != null) pd.incrementProgressBy(1);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                    }
                }
                if(entries != null) {
                    // extra files are stored under a folder named by their key
                    for(Map.Entry<String, HashSet<String>> e : entries.entrySet()) {
                        for(String path : e.getValue()) {
                            File f = new File(path);
                            // An unreadable extra file still gets an entry, left empty, and still
                            // advances progress. The ticks therefore match each set's size.
                            try {
                                bis = new BufferedInputStream(new FileInputStream(f), buf.length);
                            } catch (Exception ex) {
                                bis = null;
                            }
                            // Two paths in one set with the same file name give the same entry
                            // name, which ZipOutputStream rejects with an exception, so zipFiles
                            // returns false.
                            zos.putNextEntry(new ZipEntry(e.getKey() + "/" + f.getName()));
                            if(bis != null) {
                                while ((size = bis.read(buf, 0, buf.length)) != -1) zos.write(buf, 0, size);
                                bis.close();
                                bis = null;
                            }
                            if(pd != null) pd.incrementProgressBy(1);
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                }
            } finally {
                if(bis != null) try {
                    bis.close();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }
}

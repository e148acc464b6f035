/*
 * Sets the colour of every checked page while the browser is in select mode, using a row of
 * buttons. It then saves the affected stores and leaves select mode. The button's position in
 * buttonIds picks the colour. Pages are looked up in the current category's store when pageType is
 * -1, otherwise across all notes. Each changed page is passed to Notifier.
 */
package com.selrara.fiinote.browser;

import android.view.View;

import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.widgets.ViewUtils;

final class PriorityClickListener implements View.OnClickListener {
  
  final int[] buttonIds;
  final BrowserActivity activity;
  PriorityClickListener(BrowserActivity activity, int[] ids) {
    this.activity=activity;
    this.buttonIds=ids;
  }

  @Override
  public final void onClick(View v) {
    if (activity.selectMode) {
      boolean toUpdate=false;
      // Position 0 gives -1, which becomes penColors.length and clears the colour. Position 2
      // gives index 1, stored as colour 2.
      int index = ViewUtils.indexOf(buttonIds, v.getId()) - 1;
      if (index == -1)
        index = AppSettings.penColors.length;
      if (index >= 0 && index <= AppSettings.penColors.length) {
        String[] keys = activity.pageAdapter.getCheckedNames();
        if(keys.length>0) {
          NoteEntry np;
          // Lookups, edits and saves all happen while holding NoteStorage.lock.
          synchronized(NoteStorage.lock){
          for (String key : keys) {
            if(activity.pageType==-1)
              np=NoteStorage.storeFor(activity.currentKey).find(key);
            else 
              np=NoteStorage.findPage(key, null, false);
            if(np != null) {
              // Stored colour 0 means none; pen colour i is stored as i+1.
              np.color = (index == AppSettings.penColors.length) ? 0 : index + 1;
              np.modified = System.currentTimeMillis();
              // the page open in the editor takes the colour too, so the editor's next save keeps it
              if (AppSettings.currentNote != null && key.equals(AppSettings.currentNote.id))
                AppSettings.currentNote.color = np.color;
              toUpdate=true;
              Notifier.update(activity, np);
            }
          } 
          // Stores are saved once after the loop, even when no checked page was found.
          if(activity.pageType==-1)
            NoteStorage.storeFor(activity.currentKey).save(activity);
          else {
            NoteStorage.notesStore().save(activity);
            NoteStorage.archiveStore().save(activity);
          }
          }
        }
        // Select mode is left for any in-range button, even when nothing was checked.
        activity.exitSelectMode();
        if (toUpdate) {
          activity.pageList.invalidateViews();
        }
      }
    }
  }
}

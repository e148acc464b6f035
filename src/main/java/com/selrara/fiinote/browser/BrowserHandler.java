/*
 * Carries out UI work for the browser activity, chosen by message code. It can redraw the page
 * list, advance the adapter's reveal, dismiss the context menu, or run the search. Every message
 * is dropped once the activity is finishing.
 */
package com.selrara.fiinote.browser;

import android.os.Handler;
import android.os.Message;

final class BrowserHandler extends Handler {
        
    final BrowserActivity activity;
    BrowserHandler(BrowserActivity activity) {
      this.activity=activity;
    }

    @Override
    public final void handleMessage(Message m) {
      if (activity.isFinishing())
        return;
      // Codes other than 1, 4, 5 and 6 fall through with no effect.
      switch (m.what) {
        case 1:
          try {
            if (!activity.isFinishing())
              activity.pageList.invalidateViews();
          } catch (Throwable e) {

          }
          break;
        case 4:
          if(activity.pageAdapter!=null) {
            activity.pageAdapter.advanceReveal(activity.uiHandler);
          }
          break;
        case 5:
        activity.contextMenuHelper.dismiss();
          break;
        case 6:
          activity.searchEdit.setHint(android.R.string.search_go);
          String sterm = activity.searchEdit.getText().toString().trim();
          // An empty or whitespace-only term swaps in the blank adapter and resets the list to the
          // top.
          if (sterm.length() == 0) {
            activity.pageAdapter=activity.blankAdapter;
            activity.pageList.setAdapter(activity.pageAdapter);
            activity.pageList.setSelection(0);
            activity.listPosition = 0;
          } else {
            // The search key gets a fixed "0_" prefix and is lowercased, so " Foo " becomes
            // "0_foo".
            sterm=0+"_"+sterm.toLowerCase();
            activity.searchPages(sterm);
          }
          break;
      }
    }
  }

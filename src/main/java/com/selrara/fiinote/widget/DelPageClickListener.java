/*
 * Handles the delete action of DelPage. It looks the page up in the current book's store and
 * passes it to DelPage.confirmDelete. It then records the returned page as current and clears the
 * widget's stored page if it pointed at this one. Finally it redraws that widget and closes the
 * screen; every path ends in finish.
 */
package com.selrara.fiinote.widget;

import android.view.View;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.NoteStorage;

final class DelPageClickListener implements View.OnClickListener {

	final DelPage page;

	DelPageClickListener(DelPage trashPage) {
		this.page = trashPage;
	}

	@Override
	public final void onClick(View v) {
		// Settings are loaded first because the store lookup reads AppSettings.currentBook.
		AppSettings.load(page);
		NoteEntry page42 = NoteStorage.findPage(this.page.pageId, NoteStorage.storeFor(AppSettings.currentBook));
		if(page42 == null){
			this.page.finish();
			return;
		}
		String curPage = page42.folder;
		boolean wasInTrash = NoteStorage.isTrashPath(curPage);
		// confirmDelete receives whether the page already lies in a trash path; a null result
		// closes the screen without touching settings or the widget.
		curPage = DelPage.confirmDelete(this.page, page42, curPage, wasInTrash);
		if(curPage == null){
			this.page.finish();
			return;
		}
		AppSettings.setCurrentPage(curPage);
		AppSettings.pageChanged = false;
		// The widget showed the deleted page: clear it from the widget's config
		if(this.page.pageId.equals(this.page.config.pageId)){
			this.page.config.pageId = "";
			WidgetConfigure.saveConfig(this.page, this.page.widgetId, this.page.config);
		}

		// Only this screen's widget id is redrawn, after any config change above has been saved.
		WidgetUpdater.update(this.page, new int[]{this.page.widgetId}, false, null);
		this.page.finish();
	}
}

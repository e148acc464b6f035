package com.selrara.fiinote.calendar;

import android.view.View;
import android.widget.AdapterView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.leftmenu.LeftMenuState;
import com.selrara.fiinote.storage.AlarmEntry;

/**
 * An alarm of the selected day: one set on a page opens that page, another opens the alarm panel.
 */
final class DayItemClickListener implements AdapterView.OnItemClickListener {
	final PageController controller;

	DayItemClickListener(PageController controller) {
		this.controller = controller;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (position >= controller.dayAlarms.length)
			return;
		AlarmEntry a = controller.dayAlarms[position];
		if (a.file != null) {
			controller.activity.openNote(a.file);
		} else {
			View panel = controller.activity.pageScrollFrame.showLayout(R.layout.alarm_set, true, true, controller.activity.pageScrollFrame.panelParent, false);
			new LeftMenuState(controller.activity, panel, a, true);
		}
	}
}

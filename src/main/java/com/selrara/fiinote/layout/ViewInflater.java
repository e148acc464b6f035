package com.selrara.fiinote.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;

/**
 * Inflates a layout and runs the appliers over it, so its views get their sizes at
 * AppSettings.density.
 */
public final class ViewInflater {
	private static final LayoutApplier[] appliers = {
			new BrowserContainerScaler(), new BrowserListItemScaler(), new BrowserListItem2Scaler(),
			new CacheDialogStyler(), new CalendarDialogStyler(), new CompactNoteStyler(),
			new CustomZoomDialogStyler(), new FptBarDialogStyler(), new FromToTitleStyler(),
			new InsertTextDialogStyler(), new LinkDialogAdjuster(), new NestMenuSetBinder(),
			new NestMenuSet2Binder(), new NestMenuViewSetup(), new NoteLayoutSizer(),
			new NoteViewerLayoutSizer(), new StylePopupAdjuster(), new TitleMaskBarAdjuster(),
			new TrashToolbarAdjuster() };

	public static View inflate(Context context, int layoutId) {
		// views take the given context as a device's inflater gives it (a service's views need the service)
		return inflate(LayoutInflater.from(context).cloneInContext(context), layoutId);
	}

	public static View inflate(LayoutInflater inflater, int layoutId) {
		View view = inflater.inflate(layoutId, null);
		applyLayout(view, layoutId);
		return view;
	}

	/**
	 * The stub is replaced by the layout in its parent, which keeps the stub's id and params.
	 */
	public static View inflate(ViewStub stub, int layoutId) {
		stub.setLayoutResource(layoutId);
		View view = stub.inflate();
		applyLayout(view, layoutId);
		return view;
	}

	public static void applyLayout(View view, int layoutId) {
		for (LayoutApplier applier : appliers)
			applier.apply(view, layoutId);
	}
}

/*
 * Each update builds one RemoteViews from appwidget_home and binds six buttons to PendingIntents
 * that start the FiiNote activity. The same views then go to every valid widget id. The intents
 * differ only in their data URI; all carry the RUN_SELF extra and the same task flags.
 */
package com.selrara.fiinote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;

public class WidgetProviderHome extends AppWidgetProvider {


	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		// A null id array means there is nothing to update; an empty array only skips the final
		// loop.
		if(appWidgetIds == null)return;
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.appwidget_home);
		Intent intent = new Intent(context, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		// The data URI is what keeps these intents apart. All use request code 0, so intents equal
		// under Intent.filterEquals would share one PendingIntent that FLAG_UPDATE_CURRENT
		// overwrites; distinct URIs give each button its own.
		intent.setData(Uri.parse("fiinote_open://1"));
		// NEW_TASK is required when starting an activity from a non-activity context; CLEAR_TOP
		// with SINGLE_TOP hands the intent to a running FiiNote instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// FLAG_IMMUTABLE stops the widget host from filling in or altering the intent when it
		// sends it.
		PendingIntent pi= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		widgetView.setOnClickPendingIntent(R.id.pagelist, pi);
		
		// The same steps repeat for each remaining button, changing only the URI and the target
		// view id.
		intent = new Intent(context, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		intent.setData(Uri.parse("fiinote_open://0"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		pi= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		widgetView.setOnClickPendingIntent(R.id.pageadd, pi);

		intent = new Intent(context, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		intent.setData(Uri.parse("fiinote_open://3"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		pi= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		widgetView.setOnClickPendingIntent(R.id.pagemic, pi);

		intent = new Intent(context, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		intent.setData(Uri.parse("fiinote_open://4"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		pi= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		widgetView.setOnClickPendingIntent(R.id.pagecam, pi);

		intent = new Intent(context, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		intent.setData(Uri.parse("fiinote_open://8"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		pi= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		widgetView.setOnClickPendingIntent(R.id.pagecalc, pi);

		intent = new Intent(context, FiiNote.class);
		intent.putExtra("RUN_SELF", true);
		intent.setData(Uri.parse("fiinote_open://11"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		pi= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		widgetView.setOnClickPendingIntent(R.id.pagealarm, pi);

		// Walks the ids from last to first and skips -1 entries; every other widget gets the same
		// RemoteViews instance.
		for(int i= appWidgetIds.length - 1; i> -1; i--){
			if(appWidgetIds[i] != -1)appWidgetManager.updateAppWidget(appWidgetIds[i], widgetView);
		}
	}

}

package com.selrara.fiinote.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.widgets.ViewUtils;

import java.net.URLEncoder;

/**
 * Creates shortcuts on the Android launcher for notes, folders,
 * the "All pages" view and the calendar.
 */
public final class ShortcutHelper
{
	
	/** Adds the calendar shortcut to the launcher. */
	public static void addCalendarShortcut( Context context )
	{
		String calendar = context.getString( R.string.calendar );
		Intent intent;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			// Android 3.0+: Use the dedicated CalendarActivity
			intent = new Intent( context, CalendarActivity.class );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		}
		else
		{
			// Pre-Android 3: Route through FiiNote
			intent = new Intent( context, FiiNote.class );
			intent.putExtra( "RUN_SELF", true );
			intent.setData( Uri.parse( "fiinote_open://2" ) );
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		}
		// This is set after the branch, so both intents carry the same shortcut action and marker
		// extra.
		intent.setAction( "com.selrara.action.SHORTCUT" );
		intent.putExtra( "com.selrara.action.SHORTCUT", true );
		addShortcutEntry( context, calendar, intent, R.drawable.logo_cal );
	}
	
	/**
	 * Adds a browse shortcut for the given folder path.
	 * Handles the special case of the "All pages" virtual folder.
	 */
	public static void addNoteShortcut( Context context, String path )
	{
		String tail = NoteStorage.pathTail( path );
		String name;
		if ( tail.equals( "##all" ) && NoteStorage.storeRoot( path ) == "##notes/" )
		{
			// Special case: shortcut to "All pages"
			addAllPagesShortcut(context);
			return;
		}
		// For "##all" the label is the root's name. Otherwise it is the folder name converted by
		// ViewUtils.toDisplayName.
		name = tail.equals( "##all" ) ? NoteStorage.displayPath( context, NoteStorage.storeRoot( path ) ) : ViewUtils.toDisplayName( NoteStorage.folderLabel( context, tail ) );
		addShortcutEntry( context, name, buildBrowseIntent( context, path ), R.drawable.logo_br );
	}
	
	/**
	 * Internal helper: registers a shortcut entry with the Android launcher.
	 * Uses legacy INSTALL_SHORTCUT for API < 26, and ShortcutManager for API 26+.
	 */
	@SuppressWarnings( "deprecation" )
	private static void addShortcutEntry( Context context, String name, Intent i, int iconRes )
	{
		// Below API 26 the legacy launcher broadcast is used. From 26 on, the shortcut is pinned
		// through ShortcutManager.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
		{
			// Legacy path: broadcast INSTALL_SHORTCUT
			Intent shortcutIntent = new Intent( "com.android.launcher.action.INSTALL_SHORTCUT" );
			shortcutIntent.putExtra( Intent.EXTRA_SHORTCUT_NAME, name );
			shortcutIntent.putExtra( Intent.EXTRA_SHORTCUT_INTENT, i );
			shortcutIntent.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
					context, iconRes ) );
			// Asks the launcher not to add a second copy of a shortcut that is already there.
			shortcutIntent.putExtra( "duplicate", false );
			context.sendBroadcast( shortcutIntent );
			// The broadcast returns no result, so this toast shows whether or not the launcher
			// added the shortcut.
			Toast.makeText( context, R.string.create_shortcut, Toast.LENGTH_SHORT ).show();
		}
		else
		{
			// API 26+: Pin shortcut via ShortcutManager
			ShortcutInfo info = new ShortcutInfo.Builder( context, name ).setShortLabel( name ).setLongLabel( name ).setIcon( Icon
					.createWithResource( context, iconRes ) ).setIntent( i ).build();
			boolean success = false;
			try
			{
				// Any exception, including a missing ShortcutManager, leaves success false.
				success = context.getSystemService( ShortcutManager.class ).requestPinShortcut( info, null );
			}
			catch ( Exception e )
			{
				// Treated as a failed request below
			}
			// A refused or failed pin request opens a dialog whose button goes to preferences.
			if ( !success ) DialogHelper.showConfirmDialog( context, R.string.create_shortcut, context.getString( R.string.check_permission ),
					R.string.preference, new PreferenceClickListener( context ) );
		}
	}
	
	/** Adds a link shortcut to a note for convenient access. */
	public static void addLinkShortcut( Context context, String path, String name )
	{
		addShortcutEntry( context, name, buildNoteIntent( context, path ), R.drawable.logo );
	}
	
	/** Adds a note shortcut with the given icon resource. */
	public static void addIconShortcut( Context context, String path, String name, int iconRes )
	{
		addShortcutEntry( context, name, buildNoteIntent( context, path ), iconRes );
	}
	
	/** Builds an Intent for opening a note by file path. */
	public static Intent buildNoteIntent( Context context, String filePath )
	{
		Intent i = new Intent( context, FiiNote.class );
		i.putExtra( "RUN_SELF", true );
		i.setAction( "com.selrara.action.SHORTCUT" );
		i.putExtra( "com.selrara.action.SHORTCUT", true );
		// With a null path the intent carries no data URI, only the shortcut action and extras.
		if ( filePath != null ) i.setData( Uri.parse( "fiinote_open://" + filePath ) );
		i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_SINGLE_TOP );
		return i;
	}
	
	/** Adds a shortcut to the "All pages" view. */
	public static void addAllPagesShortcut( Context context )
	{
		String allPages = context.getString( R.string.all_pages );
		Intent intent = new Intent( context, FiiNote.class );
		intent.putExtra( "RUN_SELF", true );
		intent.setData( Uri.parse( "fiinote_open://1" ) );
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_SINGLE_TOP );
		intent.setAction( "com.selrara.action.SHORTCUT" );
		intent.putExtra( "com.selrara.action.SHORTCUT", true );
		addShortcutEntry( context, allPages, intent, R.drawable.logo_br );
	}
	
	/** Builds an Intent for browsing a category/folder by path. */
	private static Intent buildBrowseIntent( Context context, String categoryPath )
	{
		// The "b" prefix is encoded together with the path, so '#' and '/' stay inside one URI
		// part. For example, "b##notes/x" becomes "b%23%23notes%2Fx".
		String data = "b" + categoryPath;
		try
		{
			// UTF-8 is always supported by Java, so the unencoded fallback is kept only to satisfy
			// the checked exception.
			data = URLEncoder.encode( data, "UTF-8" );
		}
		catch ( Exception e )
		{
			// Fallback to unencoded path
		}
		Intent i = new Intent( context, FiiNote.class );
		i.putExtra( "RUN_SELF", true );
		i.setData( Uri.parse( "fiinote_browse://" + data ) );
		i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
				| Intent.FLAG_ACTIVITY_SINGLE_TOP );
		i.setAction( "com.selrara.action.SHORTCUT" );
		i.putExtra( "com.selrara.action.SHORTCUT", true );
		return i;
	}
}

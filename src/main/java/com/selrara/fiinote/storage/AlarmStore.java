package com.selrara.fiinote.storage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.alarm.CallAlarm;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.nm.Notifier;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.widgets.DateUtil;
import com.selrara.fiinote.widgets.EntryList;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * Central alarm/reminder management.
 * Manages CRUD operations on alarms, scheduling with AlarmManager,
 * file-based persistence, and upcoming/pending alarm tracking.
 */
public final class AlarmStore extends BaseStore
{
	/**
	 * markedDays returns this same static array on every call and refills it each time. Callers
	 * that keep a result must copy it. Index 0 is day 1.
	 */
	private final static transient boolean	dayMarks[]		= new boolean[ 31 ];
	private static AlarmStore				instance;
	/** Total number of alarms with a future trigger time */
	public int								upcomingCount;
	/** Total number of alarms in the past/due */
	public int								dueCount;
	private EntryList						alarms			= new EntryList( );
	public static final long[]				snoozeDelays	= new long[] { 1800L, 1100L };
	private AlarmEntry						pendingAlarm;
	
	/** Returns the singleton instance, or null if not loaded. */
	public static AlarmStore getInstance( )
	{
		return instance;
	}
	
	/** Clears the saved alarm/date state from the given activity's intent. */
	public static void resetActivityAlarm( Activity activity )
	{
		if ( activity instanceof FiiNote ) ( (FiiNote)activity ).alarmScheduler.reset( );
		else if ( activity instanceof CalendarActivity ) ( (CalendarActivity)activity ).alarmScheduler.reset( );
		activity.getIntent( ).setData( null );
		Notifier.dismiss( activity );
	}
	
	/** Creates (or clears) the singleton and loads data from the notes store. */
	public static boolean load( Context context )
	{
		// An existing instance is reused. If the file fails to load, the singleton is dropped, so
		// getInstance returns null.
		if ( instance == null ) instance = new AlarmStore( );
		if ( !instance.loadFile( context, new File( StoragePaths.getNotesPath( ) + "alarm.nta" ) ) ) // $NON-NLS-1$
		{
			instance = null;
			return false;
		}
		return true;
	}
	
	/** Finds an existing alarm entry that matches the given one. */
	private AlarmEntry findMatch( AlarmEntry entry )
	{
		// Java monitors are reentrant, so this can be called by methods that already hold lock.
		synchronized ( lock )
		{
			AlarmEntry a = (AlarmEntry)alarms.head;
			while ( a != null )
			{
				if ( entry.matches( a ) ) return a;
				a = (AlarmEntry)a.next;
			}
		}
		return null;
	}
	
	/** Clears the singleton instance (does not delete persisted data). */
	public static void reset( )
	{
		instance = null;
	}
	
	/** Broadcasts a system alarm-changed intent (for widget updates). */
	public static void broadcastAlarmChanged( Context context )
	{
		// ALARM_CHANGED is only sent below API 21.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
		{
			Intent intent = new Intent( "android.intent.action.ALARM_CHANGED" ); // $NON-NLS-1$
			intent.putExtra( "alarmSet", true ); // $NON-NLS-1$
			context.sendBroadcast( intent );
		}
	}
	
	/** Removes an alarm by its string ID and saves. Returns the following entry. */
	public final AlarmEntry removeById( Context context, String strId )
	{
		synchronized ( lock )
		{
			AlarmEntry entry = findById( strId );
			AlarmEntry next = null;
			if ( entry != null )
			{
				// Read before removal, so the caller receives the entry that followed the removed
				// one.
				next = (AlarmEntry)entry.next;
				this.alarms.remove( entry );
				if ( !saveFile( StoragePaths.getNotesPath( ), StoragePaths.getNotesPath( ) + "alarm.nta", "alarm" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				{
					Toast.makeText( context, R.string.prompt_save_err, Toast.LENGTH_LONG ).show( );
				}
			}
			return next;
		}
	}
	
	/** Removes an alarm that matches the given entry. Refreshes on success. */
	public final AlarmEntry removeMatching( AlarmEntry entry )
	{
		synchronized ( lock )
		{
			AlarmEntry found = findMatch( entry );
			if ( found != null )
			{
				alarms.remove( found );
				// Renumbers index and recounts due and upcoming entries after the removal.
				refresh( );
			}
			else
			{
				found = null;
			}
			return found;
		}
	}
	
	/** Finds the alarm on the given note file, if any. */
	public final AlarmEntry findByFile( String filePath )
	{
		synchronized ( lock )
		{
			// Scans from the tail, so the most recently appended entry for a file wins. filePath
			// must not be null.
			AlarmEntry a = (AlarmEntry)alarms.tail;
			while ( a != null )
			{
				if ( filePath.equals( a.file ) ) return a;
				a = (AlarmEntry)a.prev;
			}
		}
		return null;
	}
	
	/** Saves an alarm, replacing any existing entry with the same ID. */
	public final void save( Context context, AlarmEntry entry )
	{
		synchronized ( lock )
		{
			// pos counts down as the loop walks back from the tail, so it is always a's 1-based
			// position. With 3 entries, the tail is 3 and the head is 1.
			int pos = alarms.count;
			AlarmEntry a = (AlarmEntry)alarms.tail;
			while ( a != null )
			{
				if ( entry.id.equals( a.id ) )
				{
					// Replace in-place within the linked list
					entry.index = pos;
					// The new object takes over a's neighbours and a is detached. If it is the
					// same object, only the index is updated and the list is saved.
					if ( a != entry )
					{
						if ( a == alarms.head ) alarms.head = entry;
						else a.prev.next = entry;
						if ( a == alarms.tail ) alarms.tail = entry;
						else a.next.prev = entry;
						entry.next = a.next;
						entry.prev = a.prev;
						a.prev = null;
						a.next = null;
					}
					if ( !saveFile( StoragePaths.getNotesPath( ), StoragePaths.getNotesPath( ) + "alarm.nta", "alarm" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					{
						Toast.makeText( context, R.string.prompt_save_err, Toast.LENGTH_LONG ).show( );
					}
					return;
				}
				pos--;
				a = (AlarmEntry)a.prev;
			}
			// New entry — append
			alarms.add( entry );
			// After add, count includes the new tail, so count is its 1-based position.
			entry.index = alarms.count;
			if ( !saveFile( StoragePaths.getNotesPath( ), StoragePaths.getNotesPath( ) + "alarm.nta", "alarm" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{
				Toast.makeText( context, R.string.prompt_save_err, Toast.LENGTH_LONG ).show( );
			}
		}
	}
	
	/** Reads all alarms from the given byte array into the alarm list. */
	@Override
	protected final void load( Context context, byte[] data ) throws Exception
	{
		ByteArrayInputStream is = new ByteArrayInputStream( data );
		// The layout is: version byte 0, a short count, that many entries, then a flag byte,
		// followed by the pending entry only if the flag is 1. Any other version throws. serialize
		// writes the same layout.
		int version = is.read( );
		if ( version != 0 ) throw new Exception( );
		AlarmEntry a;
		synchronized ( lock )
		{
			alarms.clear( );
			byte[] buffer = new byte[ 8 ];
			int count = ViewUtils.readShort( is, buffer );
			for ( int i = 0; i < count; i++ )
			{
				a = AlarmEntry.read( is, buffer );
				alarms.add( a );
			}
			// Any value other than 1, including -1 at end of stream, means there is no pending
			// alarm.
			if ( is.read( ) == 1 )
			{
				// Pending alarm
				pendingAlarm = AlarmEntry.read( is, buffer );
			}
			else
			{
				pendingAlarm = null;
			}
		}
	}
	
	/**
	 * Schedules OS-level alarms for all alarm entries. Cancels existing PendingIntents first if
	 * cancelAll is true. Broadcasts ALARM_CHANGED unless forceAlarm is true.
	 */
	public final boolean scheduleAll( Context context, AlarmManager alarmMgr, boolean cancelAll, boolean forceAlarm )
	{
		boolean hasVolumeAlarm = false;
		Calendar cal = Calendar.getInstance( );
		int year = cal.get( Calendar.YEAR );
		int month = cal.get( Calendar.MONTH );
		int day = cal.get( Calendar.DATE );
		int hour = cal.get( Calendar.HOUR_OF_DAY );
		int minute = cal.get( Calendar.MINUTE );
		synchronized ( lock )
		{
			AlarmEntry entry = (AlarmEntry)alarms.head;
			while ( entry != null )
			{
				boolean scheduled = false;
				// With cancelAll, expired entries are still visited so their old PendingIntent is
				// cancelled. Otherwise only entries that are not expired are touched.
				if ( entry.canSchedule( ) && ( cancelAll || !entry.isExpired( year, month, day, hour, minute ) ) )
				{
					Intent alarmIntent = new Intent( context, CallAlarm.class );
					alarmIntent.setData( Uri.parse( "fiinote_alarm://" + entry.id ) ); //$NON-NLS-1$
					// The PendingIntent is matched by its data URI, not its extras, so each alarm
					// id has its own. FLAG_NO_CREATE returns null when none exists.
					PendingIntent pendingIntent = PendingIntent.getBroadcast( context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE );
					if ( pendingIntent != null && cancelAll )
					{
						if ( alarmMgr == null ) alarmMgr = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
						alarmMgr.cancel( pendingIntent );
					}
					if ( !entry.isExpired( year, month, day, hour, minute ) )
					{
						if ( entry.file != null ) alarmIntent.putExtra( "FILE", entry.file ); //$NON-NLS-1$
						// Packs six fields into one string: weekDays,year,month,day,hour,minute,
						// for example "0,-1,-1,15,8,30".
						alarmIntent.putExtra( "WEEK", entry.weekDays + "," + entry.year + "," + entry.month + "," + entry.day + "," + entry.hour + "," + entry.minute ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
																																					// //$NON-NLS-6$
						alarmIntent.putExtra( "VOL", entry.volume ); //$NON-NLS-1$
						alarmIntent.putExtra( "VIB", entry.vibrate ); //$NON-NLS-1$
						alarmIntent.putExtra( "BP", entry.bp ); //$NON-NLS-1$
						alarmIntent.putExtra( "LT", entry.lt ); //$NON-NLS-1$
						alarmIntent.putExtra( "RING", entry.ring ); //$NON-NLS-1$
						// A null sound is sent as an empty string.
						alarmIntent.putExtra( "SND", entry.sound == null ? "" : entry.sound ); // alarm sound //$NON-NLS-1$ //$NON-NLS-2$
						alarmIntent.putExtra( "SNZ", entry.snooze ); //$NON-NLS-1$
						alarmIntent.putExtra( "UNL", entry.unl ); //$NON-NLS-1$
						// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
						// that has the same data URI.
						pendingIntent = PendingIntent.getBroadcast( context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
						long triggerMs = entry.nextDate( ).getTime( );
						if ( alarmMgr == null )alarmMgr = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
						ViewUtils.setAlarm( alarmMgr, triggerMs, pendingIntent, entry.scheduleFlag( context ) );
						Log.d( "FreeNote", "[Alarm set after]" + ( triggerMs - System.currentTimeMillis( ) ) / 1000 / 60
								+ " minutes" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						scheduled = true;
					}
				}
				// Only entries actually scheduled here count toward the return value and the
				// broadcast.
				if ( scheduled && entry.showsAlarmIcon( ) ) hasVolumeAlarm = true;
				entry = (AlarmEntry)entry.next;
			}
		}
		// With cancelAll, the broadcast is sent even when no icon alarm remains. In that case
		// alarmSet is false.
		if ( !forceAlarm && ( cancelAll || hasVolumeAlarm ) )
		{
			Intent intent = new Intent( "android.intent.action.ALARM_CHANGED" ); // $NON-NLS-1$
			intent.putExtra( "alarmSet", hasVolumeAlarm ); // $NON-NLS-1$
			context.sendBroadcast( intent );
		}
		return hasVolumeAlarm;
	}
	
	/** Returns a sorted array of alarms on the given date. */
	public final AlarmEntry[ ] alarmsOnDate( int year, int month, int day )
	{
		Calendar cal = Calendar.getInstance( );
		// month is 0-based. Day 1 of the following month minus one day gives the month's last day,
		// so February in a leap year gives 29. Month 11 rolls over into January of the next year.
		cal.set( year, month + 1, 1 );
		cal.add( Calendar.DATE, -1 );
		int lastDay = cal.get( Calendar.DATE );
		// Two passes: the first counts matches so the array can be allocated at the exact size,
		// the second fills it.
		int match = 0;
		synchronized ( lock )
		{
			AlarmEntry a = (AlarmEntry)alarms.head;
			while ( a != null )
			{
				if ( a.occursOn( year, month, day, lastDay ) ) match++;
				a = (AlarmEntry)a.next;
			}
			AlarmEntry matches[] = new AlarmEntry[ match ];
			int idx = 0;
			if ( match > 0 )
			{
				a = (AlarmEntry)alarms.head;
				while ( a != null )
				{
					if ( a.occursOn( year, month, day, lastDay ) ) matches[ idx++ ] = a;
					a = (AlarmEntry)a.next;
				}
			}
			// With no matches this returns an empty array, not null as search and getAll do.
			Arrays.sort( matches );
			return matches;
		}
	}
	
	/**
	 * Searches alarms by title keywords.
	 * With useFragments, the input is split on whitespace and any fragment may match.
	 */
	public final AlarmEntry[ ] search( String rawKeywords, boolean useFragments )
	{
		String keywords[] = null;
		if ( useFragments )
		{
			// The input is trimmed first, so empty or whitespace-only input yields one empty
			// keyword, which the length check below catches.
			keywords = rawKeywords.trim( ).split( "\\s+" ); //$NON-NLS-1$
			if ( keywords.length == 0 ) return null;
			Arrays.sort( keywords );
			rawKeywords = ViewUtils.join( keywords, ' ' ).trim( );
			if ( rawKeywords.length( ) == 0 ) return null;
		}
		LinkedList<AlarmEntry> found = new LinkedList<AlarmEntry>( );
		synchronized ( lock )
		{
			AlarmEntry a = (AlarmEntry)alarms.head;
			while ( a != null )
			{
				String title = a.title;
				if ( title != null )
				{
					// Only the title is lowercased, so keywords must already be lowercase for the
					// match to ignore case.
					title = title.toLowerCase( );
					boolean match;
					if ( useFragments )
					{
						match = false;
						for ( String kw : keywords )
						{
							if ( title.indexOf( kw ) != -1 )
							{
								match = true;
								break;
							}
						}
					}
					else
					{
						match = title.indexOf( rawKeywords ) != -1;
					}
					if ( match ) found.add( a );
				}
				a = (AlarmEntry)a.next;
			}
			// Returns null, not an empty array, when nothing matches.
			if ( found.size( ) == 0 ) return null;
			AlarmEntry matches[] = found.toArray( new AlarmEntry[ 0 ] );
			Arrays.sort( matches );
			return matches;
		}
	}
	
	/** Returns a boolean array marking which days of the given month have alarms. */
	public final boolean[ ] markedDays( int year, int month )
	{
		Arrays.fill( dayMarks, false );
		Calendar cal = Calendar.getInstance( );
		cal.set( year, month + 1, 1 );
		cal.add( Calendar.DATE, -1 );
		int lastDay = cal.get( Calendar.DATE );
		synchronized ( lock )
		{
			AlarmEntry a = (AlarmEntry)alarms.head;
			while ( a != null )
			{
				if ( !a.active )
				{
					a = (AlarmEntry)a.next;
					continue;
				}
				// && binds tighter than ||. Weekly entries always pass. Dated entries pass when
				// year and month match or are -1 and a day is set; monthly ones (bit 7) in any
				// year and month, yearly ones (bit 8) in any year.
				if ( ( a.weekDays & 0x7f ) != 0 || ( a.year == year || a.year == -1 || a.weekDays != 0 ) && ( a.month == month || a.month == -1 || ( a.weekDays & 0x80 ) != 0 ) && a.day != -1 )
				{
					if ( ( a.weekDays & 0x7f ) != 0 )
					{
						// dom is the day of month for weekday bit in the first calendar row and
						// may be zero or negative. With firstWeekday 3 and bit 0, dom is -2, so
						// rows 1 to 4 mark days 5, 12, 19 and 26, and row 5 (33) stops the loop.
						int firstWeekday = DateUtil.dayOfWeek( year, month + 1, 1 );
						for ( int bit = 0; bit < 7; bit++ )
						{
							int mask = 1 << bit;
							if ( ( a.weekDays & mask ) == mask )
							{
								// Compute day-of-month for this weekday
								int dom = 1 - firstWeekday + bit;
								for ( int row = 0; row < 6; row++ )
								{
									if ( dom + row * 7 > 0 )
									{
										// Stops at the array size of 31.
										if ( dom + row * 7 > 31 ) break;
										dayMarks[ dom + row * 7 - 1 ] = true;
									}
								}
							}
						}
					}
					else
					{
						// A day past the month's end is shown on the last day, so day 31 in a
						// 30-day month marks day 30.
						if ( a.day > lastDay ) dayMarks[ lastDay - 1 ] = true;
						else dayMarks[ a.day - 1 ] = true;
					}
				}
				a = (AlarmEntry)a.next;
			}
		}
		return dayMarks;
	}
	
	/** Checks if an alarm with the given string ID exists and is in the future. */
	public final AlarmEntry findUpcoming( String strId )
	{
		// Returns null both for an unknown id and for an alarm that is already past.
		AlarmEntry a = findById( strId );
		if ( a != null )
		{
			Calendar cal = Calendar.getInstance( );
			if ( a.isExpired( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DATE ), cal.get( Calendar.HOUR_OF_DAY ), cal
					.get( Calendar.MINUTE ) ) ) return null;
		}
		return a;
	}
	
	/** Cancels all alarms and clears the alarm list. */
	@Override
	protected final void reset( Context context )
	{
		AlarmManager mgr = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		Intent intent = new Intent( context, CallAlarm.class );
		PendingIntent pending;
		synchronized ( lock )
		{
			// Each OS alarm is found by its data URI and cancelled before the list and the pending
			// alarm are dropped.
			AlarmEntry entry = (AlarmEntry)alarms.head;
			while ( entry != null )
			{
				intent.setData( Uri.parse( "fiinote_alarm://" + entry.id ) ); //$NON-NLS-1$
				pending = PendingIntent.getBroadcast( context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE );
				if ( pending != null ) mgr.cancel( pending );
				entry = (AlarmEntry)entry.next;
			}
			pendingAlarm = null;
			alarms.clear( );
			refresh( );
		}
	}
	
	/** Cancels the scheduled PendingIntent for the specified alarm and broadcasts if empty. */
	public final void cancelAlarm( Context context, AlarmEntry entry )
	{
		AlarmManager mgr = (AlarmManager)context.getSystemService( Context.ALARM_SERVICE );
		Intent intent = new Intent( context, CallAlarm.class );
		intent.setData( Uri.parse( "fiinote_alarm://" + entry.id ) ); //$NON-NLS-1$
		PendingIntent pending = PendingIntent.getBroadcast( context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE );
		// Refresh and broadcast only happen when an OS alarm actually existed.
		if ( pending != null )
		{
			mgr.cancel( pending );
			broadcastIfEmpty( context );
		}
	}
	
	/** Retrieves an alarm entry by its string ID. Returns null if not found. */
	public final AlarmEntry findById( String strId )
	{
		synchronized ( lock )
		{
			AlarmEntry a = (AlarmEntry)alarms.head;
			while ( a != null )
			{
				if ( strId.equals( a.id ) ) return a;
				a = (AlarmEntry)a.next;
			}
		}
		return null;
	}
	
	/**
	 * Broadcasts the alarm-changed event if refresh found no active alarm.
	 * Only needed for API < 21.
	 */
	public final void broadcastIfEmpty( Context context )
	{
		// refresh runs on every call so the counts are updated. The broadcast is only sent below
		// API 21.
		if ( !refresh( ) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
		{
			Intent intent = new Intent( "android.intent.action.ALARM_CHANGED" ); // $NON-NLS-1$
			intent.putExtra( "alarmSet", false ); // $NON-NLS-1$
			context.sendBroadcast( intent );
		}
	}
	
	/** Sets the pending alarm and saves. */
	public final void setPending( Context context, AlarmEntry entry )
	{
		synchronized ( lock )
		{
			pendingAlarm = entry;
			if ( !saveFile( StoragePaths.getNotesPath( ), StoragePaths.getNotesPath( ) + "alarm.nta", "alarm" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{
				Toast.makeText( context, R.string.prompt_save_err, Toast.LENGTH_LONG ).show( );
			}
		}
	}
	
	/** Serializes all alarms and the pending alarm into a byte array. */
	@Override
	protected final byte[] serialize( )
	{
		synchronized ( lock )
		{
			// Returns null when there is neither a list entry nor a pending alarm, and on any
			// write error.
			if ( pendingAlarm != null || alarms.count != 0 )
			{
				try
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream( 1024 );
					out.write( 0 ); // version
					byte[] buf = new byte[ 8 ];
					// The count is cast to short, so above 32767 entries the value wraps.
					ViewUtils.writeShort( out, (short)alarms.count, buf );
					AlarmEntry a = (AlarmEntry)alarms.head;
					while ( a != null )
					{
						a.write( out, buf );
						a = (AlarmEntry)a.next;
					}
					if ( pendingAlarm == null ) out.write( 0 );
					else
					{
						out.write( 1 );
						pendingAlarm.write( out, buf );
					}
					return out.toByteArray( );
				}
				catch ( Exception e )
				{
					return null;
				}
			}
		}
		return null;
	}
	
	/** Returns the alarm before the given entry (by ID), or null. */
	public final AlarmEntry findPrevious( String strId )
	{
		synchronized ( lock )
		{
			AlarmEntry a = findById( strId );
			return a != null ? (AlarmEntry)a.prev : null;
		}
	}
	
	/** Returns all alarms as a sorted array. Returns null if empty. */
	public final AlarmEntry[ ] getAll( )
	{
		LinkedList<AlarmEntry> result = new LinkedList<AlarmEntry>( );
		AlarmEntry entry;
		synchronized ( lock )
		{
			entry = (AlarmEntry)alarms.head;
			while ( entry != null )
			{
				result.add( entry );
				entry = (AlarmEntry)entry.next;
			}
		}
		if ( result.size( ) == 0 ) return null;
		AlarmEntry all[] = result.toArray( new AlarmEntry[ 0 ] );
		Arrays.sort( all );
		return all;
	}
	
	/**
	 * Removes the pending alarm from storage and returns the matching list entry.
	 * Saves to disk. Returns null if no pending alarm.
	 */
	public final AlarmEntry takePending( Context context )
	{
		AlarmEntry pending = pendingAlarm;
		if ( pending == null ) return pending;
		synchronized ( lock )
		{
			AlarmEntry a = (AlarmEntry)alarms.head;
			while ( a != null )
			{
				// If the list has an entry with the pending alarm's id, that list entry is
				// returned instead of the stored copy.
				if ( pending.id.equals( a.id ) )
				{
					pending = a;
					break;
				}
				a = (AlarmEntry)a.next;
			}
			pendingAlarm = null;
			if ( !saveFile( StoragePaths.getNotesPath( ), StoragePaths.getNotesPath( ) + "alarm.nta", "alarm" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{
				Toast.makeText( context, R.string.prompt_save_err, Toast.LENGTH_LONG ).show( );
			}
		}
		return pending;
	}
	
	/** Returns the alarm after the given entry (by ID), or null. */
	public final AlarmEntry findNext( String strId )
	{
		synchronized ( lock )
		{
			AlarmEntry a = findById( strId );
			return a != null ? (AlarmEntry)a.next : null;
		}
	}
	
	/**
	 * Refreshes index positions and due/upcoming counts.
	 * Returns true if any alarms are still active.
	 */
	public final boolean refresh( )
	{
		boolean hasActive = false;
		Calendar cal = Calendar.getInstance( );
		int year = cal.get( Calendar.YEAR );
		int month = cal.get( Calendar.MONTH );
		int day = cal.get( Calendar.DATE );
		int hour = cal.get( Calendar.HOUR_OF_DAY );
		int minute = cal.get( Calendar.MINUTE );
		synchronized ( lock )
		{
			dueCount = 0;
			upcomingCount = 0;
			// Indexes are 1-based: the head is 1.
			int pos = 1;
			AlarmEntry entry = (AlarmEntry)alarms.head;
			while ( entry != null )
			{
				entry.index = pos++;
				if ( entry.isExpired( year, month, day, hour, minute ) ) dueCount++;
				else
				{
					if ( entry.showsAlarmIcon( ) ) hasActive = true;
					upcomingCount++;
				}
				entry = (AlarmEntry)entry.next;
			}
		}
		return hasActive;
	}
	
	/** Returns the last alarm in the list, or null if empty. */
	public final AlarmEntry getFirst( )
	{
		synchronized ( lock )
		{
			return (AlarmEntry)alarms.tail;
		}
	}
}

/*
 * Android service that owns one RecordEngine writing fiirecorder/record.mp3 and record.fir under
 * the storage path. onCreate builds the engine around the service's timestamp and pause lists and
 * reloads any saved fir file into them. A START message loads the native encoder, starts the
 * engine, holds a wake lock and goes foreground, while STOP, stopRecording or onDestroy undo this.
 * Setters forward to the engine and persist to AppSettings.
 */
package com.selrara.fiirecorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.cong.mediaeditdemo.audiomux.LameUtil;
import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.widgets.ViewUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordService extends Service {
	private static boolean libraryLoaded = false;
	public  static boolean unsupported = false;
	/**
	 * Tries the native load once per process. Any Throwable sets unsupported for good, after which
	 * START stops the service and shows a toast.
	 */
	public  static void loadLibrary(){
		if(unsupported || libraryLoaded)
			return;
		try{
			LameUtil.loadLibrary();
			libraryLoaded = true;
		}catch(Throwable t){
			unsupported = true;
		}
	}
	RecordEngine recorder;
	private Notification notification;
	private PendingIntent pendingIntent; 
	final List<Long> timestamps = new ArrayList<Long>();
	final List<Long> pauses = new ArrayList<Long>();
	public static final short[] pcmBuffer = new short[100];
	private void parseTimestamps(String record){
		if(record == null)
			return;
		String[] ts = TextUtils.split(record, ",");
		synchronized(timestamps){
		for(int i = 0 ; i < ts.length ; i ++){
			// A non-numeric entry throws NumberFormatException out through loadState.
			timestamps.add(Long.parseLong(ts[i]));
			
		}
			}
	}
	private void parsePauses(String ps){
		if(ps == null)
			return;
		String[] ts = TextUtils.split(ps, ",");
		// Locks timestamps rather than pauses, matching the engine, which guards both lists with
		// that one monitor.
		synchronized(timestamps){
		for(int i = 0 ; i < ts.length ; i ++){
			pauses.add(Long.parseLong(ts[i]));
		}
			}
	}
	public static boolean hasRecording(){
		return new File(StoragePaths.getStoragePath() + "fiirecorder/record.mp3").exists();
	}
	public static long getRecordingSize(){
		String path = StoragePaths.getStoragePath() + "fiirecorder/record.mp3";
		return path != null ? new File(path).length() : 0;
	}
	/**
	 * Reads the saved "timestamps;pauses" file back into the lists.
	 */
	private void loadState(){
		File file = new File(StoragePaths.getStoragePath() + "fiirecorder/record.fir");
		if(!file.exists())
			return;
		FileReader reader = null;
		BufferedReader br = null;
		String line = "";
		String content = "";
		try {
			reader = new FileReader(file);
			br = new BufferedReader(reader);
			
			// Lines are concatenated with no separator between them.
			while((line = br.readLine()) != null){
				content += line;
			}
		} catch (Exception e) {
			 e.printStackTrace();
		} finally{
			if(reader != null)
				try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		
			if(br != null)
				try {
					br.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
		
		// Both lists are refilled only when the text splits on ';' into exactly two parts. The
		// first timestamp becomes the engine's start time, so recorder must already exist.
		synchronized(timestamps){
			timestamps.clear();
			pauses.clear();

		if(content != null && content !=""){
		String[] rec = ViewUtils.split(content, ';');
			
			if(rec.length == 2){
				parseTimestamps(rec[0]);
				 parsePauses(rec[1]);
			}
			
		}
		if(timestamps.size()>0){
			long pre = timestamps.get(0);
			recorder.setStartTime(pre);
		}
		}
	}
	
	 final int getSilentTime(){
			int accum = 0;
			synchronized(timestamps){
			// Pauses are summed as seconds against a span in seconds: stamps 0 and 90000 ms with
			// pauses 10 and 20 give 90 - 30 = 60. Fewer than two stamps give 0.
			for(long pause : pauses){
				accum += pause;
			}
			if(timestamps.size()>1){
				int total = (int)((timestamps.get(timestamps.size()-1).longValue()-timestamps.get(0).longValue())/1000);
				
				return total - accum;
			}else{
				return 0;
			}
			}
	}
	 
	PowerManager.WakeLock wakeLock = null;
	PowerManager powerManager = null;
	private void releaseWakeLock(){
		if(wakeLock != null){
			wakeLock.release();
			// Nulled so that a later call, from stopRecording and then onDestroy, does not release
			// the lock again.
			wakeLock = null;
		}
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	@Override
	public void onCreate(){
		 
		super.onCreate();
		AppSettings.load(this);
		StoragePaths.initPaths(this);
		// Built before loadState, which needs recorder. db and volume come from the values that
		// setDb and setVolume persist.
		recorder = new RecordEngine(StoragePaths.getStoragePath() + "fiirecorder/record.mp3",
				StoragePaths.getStoragePath() + "fiirecorder/record.fir", 
				 timestamps,pauses,AppSettings.load(null).recorderAppDir,AppSettings.load(null).recorderVolume);
		loadState();
	}
	@Override
	public void onDestroy(){
		if(notification != null){
			stopForeground(true);
			notification = null;
		}
		if(recorder.isRecording()){
			// Holds the service monitor, the same one START holds while starting, so starting and
			// stopping do not interleave.
			synchronized (RecordService.this) {
				stopRecording();
			}
		}
		releaseWakeLock();
		super.onDestroy();
	}
	@Override 
	public void onStart(Intent intent, int startId) { 
		if(intent != null){
			String msg = intent.getStringExtra("MSG");
			if(msg.equalsIgnoreCase("START")){
				loadLibrary();
				if(unsupported){
					stopSelf();
					Toast.makeText(this, R.string.prompt_device_not_supported, Toast.LENGTH_LONG).show();
				}else{
				    synchronized (RecordService.this) {
					recorder.start();
					// The wake lock is created only once; later STARTs keep the held lock until
					// releaseWakeLock clears it.
					if(wakeLock == null){
						powerManager = (PowerManager) getSystemService(POWER_SERVICE);
						wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
						if(wakeLock != null){
							wakeLock.acquire();
						}
					}
					
				}
				 Intent intents = new Intent(this, FiiNote.class);
					intents.putExtra("RUN_SELF", true);
						intents.setFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK|
								Intent.FLAG_ACTIVITY_CLEAR_TOP | 
								Intent.FLAG_ACTIVITY_SINGLE_TOP|
								Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						 pendingIntent = PendingIntent.getActivity(this, 0,
										intents, PendingIntent.FLAG_IMMUTABLE);
						 notification = ViewUtils.buildNotification(this, getString(R.string.record)+"..."
									,System.currentTimeMillis(), getString(R.string.app_name),
									getString(R.string.record)+"...", pendingIntent);
						 
						 // Foreground notification id 3 opens FiiNote with RUN_SELF, and is
						 // reached only when the encoder loaded.
						 startForeground(3,notification);
					
				}
			}else if(msg.equalsIgnoreCase("STOP")){
				stopSelf();
			}
			
			super.onStart(intent, startId); 
		}
		
	}
	
	private final RecordServiceStub binder = new RecordBinder(this);

	  /**
	   * 停止录音
	   */
	  public final void stopRecording()
	  {
		  // Blocks until the engine's recording thread has joined, then drops the wake lock and
		  // the foreground notification.
		  recorder.stop();
		  releaseWakeLock();
		  if(notification != null){
				stopForeground(true);
				notification = null;
			}
	 
	  }
	  
	  public final void setDb(int db){
		  recorder.setDb(db);
		  // Persisted so that the next onCreate passes it back to the engine.
		  AppSettings.setRecorderAppDir(db);
	  }
	  public final int getDb(){
		  return recorder.getDb();
		 }
	  public final void setVolume(int volume){
		  recorder.setVolume(volume);
		  AppSettings.setRecorderVolume(volume);
		  
	  }
	  public final int getVolume(){
		  return recorder.getVolume();
	  }
	  public final boolean isRecording(){
		  return recorder.isRecording();
	  }

	  public final int getRandomDb(){
		  return recorder.getRandomDb();
		 }
	  public final int getElapsedSeconds(){
		  // Integer division truncates, e.g. 59999 ms reports 59.
		  return (int) (recorder.getElapsedMillis()/1000);
	  }
	  public final int getFlag(){
		  return recorder.flag;
	  }
}

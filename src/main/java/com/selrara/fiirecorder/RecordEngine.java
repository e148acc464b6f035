/*
 * Wraps the LAME encoder binding with the state of one capture session: start launches a
 * RecordThread on this engine and stop joins it. The timestamp and pause lists are shared by
 * reference with the caller and guarded by the timestamp list's monitor. Static helpers apply gain
 * and measure level, encode PCM to an MP3 stream, flush the encoder, and save or format the stamps
 * as "t1,t2;p1,p2" text.
 */
package com.selrara.fiirecorder;

import com.android.cong.mediaeditdemo.audiomux.LameUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public final class RecordEngine extends LameUtil{
	/**
	 * Set to 1 by start, to 0 by stop and setIdle, and to 2 by interruptRecording; isRecording
	 * tests for 1.
	 */
	int state = 0; 
	int db = 10;
	int gain = 100;
	public int flag = 0;
	RecordThread thread;
	int level;
	long startTime = 0;
	long elapsedMillis;
    String mp3Path; 
    String firPath;
    int sampleRate;
    private boolean paused = false;
    boolean silent = false;
    long lastTime = 0;
    boolean stopped = false;
    List<Long> stamps;
    boolean hasData;
	List<Long> pauseList;
	
	public RecordEngine(String mp3,String fir,final List<Long> stamps1,final List<Long> pauseStamps1,int db,int volume){
		mp3Path = mp3;
		firPath = fir;
		sampleRate = 44100;
		// Both lists are kept by reference, so the caller and this engine see the same entries.
		this.stamps = stamps1;
		hasData = false;
		pauseList = pauseStamps1;
		this.db = db;
		this.gain = volume;
	}

	/**
	 * Applies a gain above 100 to the samples (clipped to 16 bit) and
	 * returns the level of the buffer in dB.
	 */
	static double calculateLevel(RecordEngine engine, short[] pcmBuffer, int readSize){
		// Example with gain 150: a sample of 30000 becomes 45000 and is clipped to 32767. Gains of
		// 100 or less leave the buffer unchanged and only sum it.
		int volume = engine.gain;
		int sum;
		if(volume > 100){
			sum = 0;
			int max = 0;
			for(int i = 0; i < readSize; i++){
				int value = pcmBuffer[i] * volume / 100;
				if(value > 32767){
					pcmBuffer[i] = 32767;
				}else if(value < -32768){
					pcmBuffer[i] = -32768;
				}else{
					pcmBuffer[i] = (short) value;
				}
				sum = Math.abs(pcmBuffer[i]) + sum;
				if(Math.abs(pcmBuffer[i]) > max){
					max = Math.abs(pcmBuffer[i]);
				}
			}
		}else{
			sum = 0;
			for(int i = 0; i < readSize; i++){
				sum = Math.abs(pcmBuffer[i]) + sum;
			}
		}
		// Mean absolute amplitude as a fraction of full scale, in dB, shifted by 65 and floored at
		// 0. For example, 100 samples of 3277 give a ratio of about 0.1, which is -20 dB, so the
		// result is 45. A silent buffer returns 0, which avoids taking the log of zero.
		return sum == 0 ? 0.0 : Math.max(0, (int) (Math.log10(sum / 32768.0F / readSize) * 20.0) + 65);
	}

	 /**
	  * A null or empty array gives null; otherwise the values are comma-joined with no trailing
	  * comma, e.g. [5,7,9] gives "5,7,9".
	  */
	 private static String joinLongs(Long[] ts){
		if(ts == null || ts.length ==0)
			return null;
		StringBuilder builder = new StringBuilder();
		builder.append(ts[0]);
		for(int a = 1; a < ts.length; a ++){
			builder.append(',').append(ts[a]);
		}
		return builder.toString();
		
	}

	static int setIdle(RecordEngine engine){
		engine.state = 0;
		return 0;
	}

	/**
	 * Saves the timestamps and pauses to the fir file as "t1,t2,...;p1,p2,...".
	 */
	static void writeFirFile(RecordEngine engine){
		if(engine.stamps == null || engine.stamps.size() == 0)
			return;
		FileWriter writer = null;
		BufferedWriter bufferedWriter = null;
		try {
			writer = new FileWriter(engine.firPath);
			bufferedWriter = new BufferedWriter(writer);
			// Pauses are also read under this lock, and the ';' is written even when there are no
			// pauses.
			synchronized(engine.stamps){
				for(int i = 0; i < engine.stamps.size(); i++){
					if(i == engine.stamps.size() - 1)
						bufferedWriter.write(String.valueOf(engine.stamps.get(i)));
					else
						bufferedWriter.write(String.valueOf(engine.stamps.get(i)) + ",");
				}
				bufferedWriter.write(";");
				for(int i = 0; i < engine.pauseList.size(); i++){
					if(i == engine.pauseList.size() - 1)
						bufferedWriter.write(String.valueOf(engine.pauseList.get(i)));
					else
						bufferedWriter.write(String.valueOf(engine.pauseList.get(i)) + ",");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(bufferedWriter != null)
				try {
					bufferedWriter.flush();
					bufferedWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(writer != null)
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	public final void setStartTime(long time){
		startTime = time;
	}
	
    /**
     * Null stamps give "" if hasData is set, else null. An empty list also gives null, since
     * joinLongs returns null. Stamps 1,2 with pause 5 give "FIR:1,2;5".
     */
    public final String toFirString(){
    	if(stamps == null)
    		return hasData?"":null;
    	else{
    		synchronized(stamps){
    		String strStamps = joinLongs(stamps.toArray(new Long[0]));
    	    return strStamps != null?"FIR:" + strStamps + 
   	    		 ";" + (pauseList.isEmpty() ? "" : joinLongs(pauseList.toArray(new Long[0]))):null;
    		}
    	}
    }

	public final void setGain(int gain){
		this.gain = gain;
	}
	 
	 public final void start(){
		 if(state != 1){
			  state = 1;
			  thread =  new RecordThread(this);
			  thread.start();
		 }
	}
	 
	 public final void stop(){
		 if(state == 1){
			  state = 0;
			  try {
				thread.join();
			} catch (InterruptedException e) {
				 
				e.printStackTrace();
			}
		 }
	 }
	 
	 public final void setDb(int db){
		 
		 this.db = db;
		 
	 }
	 public final void interruptRecording(){
		
		 if(state == 1){
			  state = 2;
			  try{
			  // join is reached only when interrupt throws; otherwise this returns at once without
			  // waiting for the thread.
			  thread.interrupt();
			  }catch(Exception e){
				  try {
					thread.join();
				} catch (InterruptedException e1) {
					 
				}
			  }
		 }
		
		 }
	 public final void setVolume(int volume){
		 
		 this.gain = volume;
	 }
	 public final boolean isRecording(){
		 return state == 1;
	 }
	 public final int  getDb(){
		 return db;
	 }
	 public final int getVolume(){
		 return gain;
	 }
	 public final int getRandomDb(){
		 return level;
	 }
	 public final long getElapsedMillis(){
		 // With stamps, the cache is refreshed only while not recording. It takes the
		 // first-to-last stamp span (1000 and 61000 give 60000), or the time since startTime when
		 // there are fewer than two stamps. While recording, the last cached value is returned.
		 if(stamps == null)
		 return startTime != 0?System.currentTimeMillis() - startTime:(elapsedMillis);
		 else{
			 if(state != 1)
				 synchronized (stamps) {
				 if(stamps.size()>1)
			 elapsedMillis = (stamps.get(stamps.size()-1) - stamps.get(0));
				 else if(startTime != 0)
					 elapsedMillis = System.currentTimeMillis() - startTime;
				 }
		 }
		 return elapsedMillis;
	 }
	 public final void reset(){
	startTime = 0;
	elapsedMillis = 0;
	hasData = false;
	 }
	 
	 
public static void flushEncoder(FileOutputStream mp3Stream, byte[] mp3Buffer){
		
		// flush and encode are inherited static LameUtil calls. A negative size writes nothing,
		// and an IOException from the write is caught and dropped.
		int writeSize = flush(mp3Buffer);
		if (writeSize >= 0)
			try {
				mp3Stream.write(mp3Buffer,0,writeSize);
			} catch (IOException e) {
				 
			}
	}

 public static void encodeToStream(FileOutputStream mp3Stream,short[] pcmBuffer,byte[] mp3Buffer,int readSize){
    // The same mono buffer is passed as both the left and the right channel input.
    int   writeSize = encode(pcmBuffer,  pcmBuffer, readSize, mp3Buffer);
	    
		if (writeSize >= 0){
		
				try {
					
					mp3Stream.write(mp3Buffer,0,writeSize);
				} catch (IOException e) {
					 
				}
		}
	}

}

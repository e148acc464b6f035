package com.selrara.fiirecorder;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls of the recorder service; RecordServiceStub numbers them 1 to 16 in this order.
 */
public interface IRecordService extends IInterface {
	int getRecorderTime() throws RemoteException;

	long getFileSize() throws RemoteException;

	void setDb(int db) throws RemoteException;

	int getDb() throws RemoteException;

	void setVolume(int volume) throws RemoteException;

	int getVolume() throws RemoteException;

	boolean isRecording() throws RemoteException;

	int getRondomDb() throws RemoteException;

	int flag() throws RemoteException;

	void stopRecord() throws RemoteException;

	String renameAudio() throws RemoteException;

	void deleteAudio() throws RemoteException;

	String getPath() throws RemoteException;

	String getPathCur() throws RemoteException;

	boolean isFile() throws RemoteException;

	int getSilentTime() throws RemoteException;
}

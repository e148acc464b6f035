package com.selrara.fiirecorder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IRecordService for a service in another process; writes the codes RecordServiceStub reads.
 */
public class RecordServiceProxy implements IRecordService {
	private static final String DESCRIPTOR = "com.selrara.fiirecorder.IRecordService";
	private final IBinder remote;

	RecordServiceProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	private Parcel call(int code, Integer arg) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			if (arg != null)
				data.writeInt(arg);
			remote.transact(code, data, reply, 0);
			reply.readException();
		} catch (RemoteException e) {
			reply.recycle();
			throw e;
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
		return reply;
	}

	private int callInt(int code) throws RemoteException {
		Parcel reply = call(code, null);
		try {
			return reply.readInt();
		} finally {
			reply.recycle();
		}
	}

	private String callString(int code) throws RemoteException {
		Parcel reply = call(code, null);
		try {
			return reply.readString();
		} finally {
			reply.recycle();
		}
	}

	public int getRecorderTime() throws RemoteException {
		return callInt(1);
	}

	public long getFileSize() throws RemoteException {
		Parcel reply = call(2, null);
		try {
			return reply.readLong();
		} finally {
			reply.recycle();
		}
	}

	public void setDb(int db) throws RemoteException {
		call(3, db).recycle();
	}

	public int getDb() throws RemoteException {
		return callInt(4);
	}

	public void setVolume(int volume) throws RemoteException {
		call(5, volume).recycle();
	}

	public int getVolume() throws RemoteException {
		return callInt(6);
	}

	public boolean isRecording() throws RemoteException {
		return callInt(7) != 0;
	}

	public int getRondomDb() throws RemoteException {
		return callInt(8);
	}

	public int flag() throws RemoteException {
		return callInt(9);
	}

	public void stopRecord() throws RemoteException {
		call(10, null).recycle();
	}

	public String renameAudio() throws RemoteException {
		return callString(11);
	}

	public void deleteAudio() throws RemoteException {
		call(12, null).recycle();
	}

	public String getPath() throws RemoteException {
		return callString(13);
	}

	public String getPathCur() throws RemoteException {
		return callString(14);
	}

	public boolean isFile() throws RemoteException {
		return callInt(15) != 0;
	}

	public int getSilentTime() throws RemoteException {
		return callInt(16);
	}
}

package com.selrara.fiirecorder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder side of IRecordService. The descriptor string must be identical in attachInterface,
 * asInterface and every enforceInterface, or calls are rejected.
 */
public abstract class RecordServiceStub extends Binder implements
    IRecordService {

  public RecordServiceStub() {
    attachInterface(this, "com.selrara.fiirecorder.IRecordService");
  }

  /**
   * Cast an IBinder object into an IRecordService object.
   *
   * @param obj
   *      the IBinder object
   * @return If the IBinder object is a local IRecordService, it is returned
   *      as is. If not, an IRecordService proxy that wraps the IBinder
   *      object is returned.
   */
  public static IRecordService asInterface(IBinder obj) {
    if (obj == null) {
      return null;
    }
    IInterface iface = (IInterface) obj.queryLocalInterface("com.selrara.fiirecorder.IRecordService");
    if ((iface != null) && (iface instanceof IRecordService)) {
      // Ok, the local object exists. Just return it.
      return (IRecordService) iface;
    } else {
      // The local object does not exist. We need to create a new proxy
      // object.
      return new RecordServiceProxy(obj);
    }
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  /**
   * When the client calls the method, Android uses Binder
   * class to receive the function call. Then the Binder class, in turn,
   * uses the calling function's code to decide which function
   * needs to be invoked and how the parameters should be unmarshalled.
   * After the invocation, Binder marshalls the return value
   */
  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Codes 1 to 16 must match the ones RecordServiceProxy writes; renumbering one side alone
    // routes calls to the wrong method.
    switch (code) {
    case INTERFACE_TRANSACTION: {
        reply.writeString("com.selrara.fiirecorder.IRecordService");
        return true;
      }
      case 1: {
	        // Throws SecurityException when the caller wrote a different interface token.
	        data.enforceInterface("com.selrara.fiirecorder.IRecordService");
	        int _result = this.getRecorderTime();
	        reply.writeNoException();
	        reply.writeInt(_result);
	        return true;
      }
      case 2: {
	        data.enforceInterface("com.selrara.fiirecorder.IRecordService");
	        long _result = this.getFileSize();
	        reply.writeNoException();
	        reply.writeLong(_result);
	        return true;
      }
      case 3:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
    	  int _arg0 = data.readInt();
    	  this.setDb(_arg0);
          reply.writeNoException();
          return true;
      }
      case 4:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
	        int _result = this.getDb();
	        reply.writeNoException();
	        reply.writeInt(_result);
	        return true;
      }
      case 5:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
    	  int _arg0 = data.readInt();
    	  this.setVolume(_arg0);
          reply.writeNoException();
          return true;
      }
      case 6:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
	        int _result = this.getVolume();
	        reply.writeNoException();
	        reply.writeInt(_result);
	        return true;
      }
      case 7:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
	        boolean _result = this.isRecording();
	        reply.writeNoException();
	        // Booleans travel as int, 1 for true and 0 for false, and the proxy must read them the
	        // same way.
	        reply.writeInt(_result?1:0);
	        return true;
      }
      case 8:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
	        int _result = this.getRondomDb();
	        reply.writeNoException();
	        reply.writeInt(_result);
	        return true;
      }
      
      case 9:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
	        int _result = this.flag();
	        reply.writeNoException();
	        reply.writeInt(_result);
	        return true;
      }
      // Writes no result, only the no-exception marker.
      case 10:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
	     
	        this.stopRecord();
	        
	        reply.writeNoException();
	        
	        return true;
      }
      case 11:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
	        String _result = this.renameAudio();
	        reply.writeNoException();
	        reply.writeString(_result);
	        return true;
      }
      case 12:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
          this.deleteAudio();
          reply.writeNoException();
          return true;
      }
      case 13:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
	        String _result = this.getPath();
	        reply.writeNoException();
	        reply.writeString(_result);
	        return true;
      }  
     case 14:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
    	    String _result = this.getPathCur();
    	    reply.writeNoException();
    	    reply.writeString(_result);
    	    return true;
      }
     
     case 15:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
    	    boolean _result = isFile();
    	    reply.writeNoException();
    	    reply.writeInt(_result?1:0);
    	    return true;
      }
     case 16:{
    	  data.enforceInterface("com.selrara.fiirecorder.IRecordService");
    	    int _result = getSilentTime();
    	    reply.writeNoException();
    	    reply.writeInt(_result);
    	    return true;
      }
    }
    // Unknown codes fall through to Binder's default handling.
    return super.onTransact(code, data, reply, flags);
  }
}

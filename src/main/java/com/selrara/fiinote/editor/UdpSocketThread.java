/*
 * Serves as the base for UDP worker threads: it owns a socket bound to an ephemeral port on the
 * request's sender address and holds the shared wake lock from construction until closeSocket.
 * exit() marks the thread stopped and closes the socket, so a blocked receive fails at once.
 */
package com.selrara.fiinote.editor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

class UdpSocketThread extends Thread {
	final PcSendDialog owner;

	protected DatagramSocket socket;
	protected boolean stopped;

	public UdpSocketThread(PcSendDialog _owner) throws SocketException, UnknownHostException {
		super();
		owner = _owner;
		socket = new DatagramSocket(0, InetAddress.getByName(_owner.request.sender));
		// Acquired after the socket is created, so a failed bind throws without taking the lock.
		PcSendDialog.wakeLock.acquire();
	}
	
	protected final void closeSocket(){
		synchronized (PcSendDialog.wakeLock) {
			// The null check under the lock makes a second call do nothing, so each thread
			// releases the lock only once.
			if(socket != null){
				try{
					socket.close();
				}catch(Exception ignore){}
				socket = null;
				PcSendDialog.wakeLock.release();
			}			
		}
	}
	
	protected final void sendPacket(String target, byte[]buf, int len) throws IOException{
		InetAddress dest = InetAddress.getByName(target);
		DatagramPacket p = new DatagramPacket(buf, len, dest, 42978);
		socket.send(p);
	}

	public void exit(){
		stopped = true;
		closeSocket();
		try{
			interrupt();
		}catch(Exception ignore){}
	}

}

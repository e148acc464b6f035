/*
 * Sends one prepared transfer to the chosen device. run checks the device's advertised data
 * against request.iv, sends a header, and waits for a reply of the header's type. It then resends
 * the header packets until all are acknowledged and confirms with a closing message. For files it
 * continues into sendFiles; for text it reports success straight away. Any failure while not
 * stopped becomes message 3 with this thread as obj, and finally always closes the socket, which
 * also releases the wake lock.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.transfer.Attachment;
import com.selrara.fiinote.transfer.DataPacket;
import com.selrara.fiinote.transfer.FileInfo;
import com.selrara.fiinote.transfer.FileSender;
import com.selrara.fiinote.transfer.Message2;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

final class UdpSendThread extends UdpSocketThread {
	final PcSendDialog owner2;
	
	private Attachment target;

	public UdpSendThread(PcSendDialog _owner, Attachment t) throws SocketException, UnknownHostException {
		super(_owner);
		owner2 = _owner;
		target = t;
	}
	
	private void sendFiles(FileInfo[] pendings, InetAddress dest) throws Exception{
		owner2.handler.removeMessages(4);
		// arg2 of 1 tells the handler to switch the dialog text, and the progress starts at 0.
		owner2.handler.sendMessage(owner2.handler.obtainMessage(4, 0, 1, this/* to be unique */));
		byte[] temp = new byte[5];
		DatagramPacket data = new DatagramPacket(temp, 5);
		
		for(FileInfo pend : pendings){
			FileSender sender = new FileSender(pend.file, PcSendDialog.sequence);
			try{
				int lastProgress = 0;
				int failSend = 0;
				// Each round sends whatever the sender has pending and waits for as many
				// acknowledgements; the 500 ms socket timeout ends the wait early.
				while(!stopped){
					int sent = sender.sendPending(socket, dest);
					int received = 0;
					while(received < sent){
						try{
							socket.receive(data);
						}catch(Exception e){
							// Consecutive timeouts are counted, and any accepted ack or window
							// move resets the count; the sixth timeout throws and fails the send.
							failSend++;
							if(failSend > 5) {
								throw new Exception();
							}
							break;
						}
						DataPacket meta = new DataPacket(data);
						if(meta.fin){
							throw new Exception();
						}
						
						// Only acks for this file's session that the sender accepts are counted.
						if(meta.kind == sender.sessionId && meta.isValid() && sender.ack(meta.getSequence())){
							failSend = 0;
							received++;
						}
					}
					int progress = sender.progress();
					// Progress is posted only when it changes, and older queued progress messages
					// are removed first, so they do not pile up.
					if(progress != lastProgress){
						owner2.handler.removeMessages(4);
						owner2.handler.sendMessage(owner2.handler.obtainMessage(4, progress, 0, this/* to be unique */));
					}
					lastProgress = progress;
					if(sender.isFinished()){
						// A finished sender that still has unacknowledged pieces goes round again
						// to resend them.
						if(!sender.allAcked()){
							continue;
						}
						break;
					}
					temp[0] = 0;
					if(sender.slideWindow()){
						failSend = 0;
					}
				}
				// Each file moves to the next sequence, so the following FileSender gets a new
				// one.
				PcSendDialog.nextSequence();
			}finally{
				sender.close();
			}
		}
		
		if(!stopped){
			owner2.handler.sendEmptyMessage(5);
		}
	}

	@Override
	public final void run() {
		try{
			// A device whose advertised data differs from iv is refused before anything is sent.
			if(!PcSendDialog.testMacEqual(owner2.request.iv, target.data)){
				throw new Exception();
			}
			
			byte[] temp = new byte[1470];
			// The header type follows the version: 2 gives 4, 1 gives 3, and any other gives 6.
			Message2 meta = new Message2(owner2.request.version == 2 ? 4 : owner2.request.version == 1 ? 3 : 6, PcSendDialog.sequence, owner2.request.totalSize, temp);
			meta.entries = owner2.request.files;

			sendPacket(target.path, temp, meta.encode());

			DatagramPacket data = new DatagramPacket(temp, 1470);

			while(!stopped){
				// No timeout is set yet, so this wait ends only on a reply or when exit() closes
				// the socket.
				socket.receive(data);
				
				int count = data.getLength();
				// Only replies that start with 0 and carry the header's type answer the header;
				// all others are skipped.
				if(temp[0] != 0){
					continue;
				}
				byte type = temp[1];
				if(count < 2){
					throw new Exception();
				}
				if(type != meta.type){
					continue;
				}
				
				// From here every receive gives up after 500 ms, which drives the retry counters
				// below.
				socket.setSoTimeout(500);
				
				InetAddress dest = InetAddress.getByName(target.path);
				
				if(meta.packets.length > 0){
					byte[] back = new byte[5];
					DatagramPacket bak = new DatagramPacket(back, 5);
					DataPacket d;
					
					// backoff counts rounds without a new claim, and a round with a claim ends at
					// 1. So from the start four rounds without a claim fail the send, and after a
					// claim three more such rounds do.
					int backoff = 0;
					while(!stopped){
						count = 0;
						for(int i=0; i<meta.packets.length; i++){
							if(meta.packets[i].isClaimed()){
								continue;
							}
							try{
								socket.send(meta.packets[i].toDatagram(dest));
								count++;
							}catch(Exception ignore){}
						}
						
						int received = 0;
						while(received < count){
							try{
								socket.receive(bak);
							}catch(Exception e){
								break;
							}
							d = new DataPacket(bak);
							if(d.fin){
								throw new Exception();
							}
							if(d.kind != meta.channel || !d.isValid()) {
								continue;
							}
							for(int j=0; j<meta.packets.length; j++){
								if(meta.packets[j].getIndex() == d.getSequence()){
									meta.packets[j].claim();
									backoff = 0;
									break;
								}
							}
							received++;
						}
						// Finds the first unclaimed packet; reaching the end means every packet is
						// acknowledged.
						for(count=0; count < meta.packets.length && meta.packets[count].isClaimed(); count++);
						if(count == meta.packets.length){
							break;
						}
						backoff++;
						if(backoff > 3){
							throw new Exception();
						}
					}
					
					int retries = 0;
					Message2 done = new Message2(7, PcSendDialog.sequence, owner2.request.totalSize, temp);
					// Sends the closing message until a 2-byte reply of 0 and its type arrives.
					// Timeouts are counted over the whole exchange, and the fourth fails the send.
					while(!stopped){
						try{
							DatagramPacket p = new DatagramPacket(temp, done.encode(), dest, 42978);
							socket.send(p);
						}catch(Exception e){
						}
						boolean acked = false;
						while(!stopped){
							try{
								socket.receive(bak);
								int length = bak.getLength();
								if(length != 2 || back[0] != 0 || back[1] != done.type){
									continue;
								}
								acked = true;
							}catch(Exception e){
								if(++retries > 3){
									throw new Exception();
								}
							}
							break;
						}
						if(acked){
							break;
						}
					}
				}
				
				if(stopped){
					return;
				}
				
				// Version 1 has no file to stream, so success is reported at once.
				if(owner2.request.version == 1){
					owner2.handler.sendEmptyMessage(5);
				}else{
					sendFiles(owner2.request.files, dest);
				}
				
				// Only the first matching reply is acted on; the loop repeats only for skipped
				// packets.
				return;
			}
		}catch(Exception e){
			if(!stopped){
				owner2.handler.sendMessage(owner2.handler.obtainMessage(3, this/* to be unique */));
			}
		}finally{
			closeSocket();
		}
	}
}

/*
 * Sends a file as UDP packets held in a sliding window of 300. Each packet has a five-byte header,
 * 0x80 ORed with sessionId followed by a sequence number that starts at 1, and then up to 1465
 * file bytes. The constructor fills the window, and the caller resends unclaimed packets with
 * sendPending, claims acknowledged ones with ack, and calls slideWindow to drop the claimed front
 * and read new packets into the tail.
 */
package com.selrara.fiinote.transfer;

import com.selrara.fiinote.widgets.ViewUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class FileSender
{
	private FileInputStream datain;
	public int sessionId;//packet header session id

	private DataPacket[] window;
	private int nextSeq;//next packet sequence number
	private int totalPack;// total Packet number 
	private boolean eof;// whole file has been read
	private int remainLen;// remain sending file size 

	//open file, allocate send window, fill window
	public FileSender(File file, int sessionId) throws FileNotFoundException
	{
		window = new DataPacket[300];

		this.sessionId = sessionId;
		this.remainLen = (int) file.length();
		nextSeq = 1;

		// Ceiling of remainLen / 1465, e.g. 3000 bytes gives 2999 / 1465 + 1 = 3 packets, and an
		// empty file gives 0 + 1 = 1.
		totalPack = ( ( remainLen - 1 ) / 1465 + 1 );
		eof = false;

		datain = new FileInputStream(file);

		fillWindow();
	}

	/**
	 * Stops at the first slot with no data, leaving later slots null; eof becomes true once the
	 * last chunk is read, even before it is acknowledged.
	 */
	private void fillWindow( )
	{
		for ( int i = 0; i < 300; i++ )
		{
			byte[] data;
			if ( remainLen > 1465 )
			{
				data = new byte[1470];
				remainLen -= 1465;
			}
			else if ( remainLen > 0 )
			{
				data = new byte[remainLen + 5];
				remainLen = 0;
				eof = true;
			}
			else
			{
				eof = true;
				return;// no data left, stop filling the window
			}

			try
			{
				if ( datain.read(data, 5, data.length - 5) < 0 )
				{
					eof = true;
					return;
				}
			}
			catch ( Exception e )
			{
				throw new RuntimeException( e );
			}

			ViewUtils.writeInt(data, 1, nextSeq);

			// sessionId is ORed in unmasked, so a value of 64 or more also sets the bit that
			// DataPacket reads as fin.
			data[0] = (byte) ( 0x80 | sessionId );

			window[i] = new DataPacket(data, data.length);

			nextSeq++;
		}

	}

	// send pending packet
	public int sendPending( DatagramSocket socket, InetAddress addr ) throws IOException
	{
		int num = 0;
		for ( int i = 0; i < 300; i++ )
		{
			if ( window[i] != null && !window[i].isClaimed( ) )
			{
				socket.send( window[i].toDatagram( addr ) );
				num++;
			}

		}

		return num;
	}

	// close file stream
	public void close( )
	{
		if ( datain != null )
			try
			{
				datain.close( );
			}
			catch ( IOException e )
			{
			}
	}

	//claim packet
	public boolean ack( int dseq )
	{
		// Linear search by sequence number; an unknown or already claimed sequence returns false.
		for ( int i = 0; i < 300; i++ )
		{
			if ( window[i] != null && window[i].getSequence( ) == dseq )
				return window[i].claim( );
		}

		//not found
		return false;
	}

	/**
	 * Counts packets read into the window, not acknowledged ones, so a file of 300 packets or
	 * fewer reports 100 right after construction.
	 */
	public int progress( )
	{
		return ( ( nextSeq - 1 ) * 100 / totalPack );
	}

	public boolean isFinished( )
	{
		return eof;
	}

	/**
	 * While slot 0 is claimed, shifts the window left by one and refills the last slot, or nulls
	 * it when data is exhausted; returns whether anything moved.
	 */
	public boolean slideWindow( )
	{
		if ( window[0] != null && window[0].isClaimed( ) )
		{
			do
			{
				System.arraycopy( window, 1, window, 0, 300 - 1 );

				byte data[];
				if ( remainLen > 1465 )
				{
					data = new byte[1470];
					remainLen -= 1465;
				}
				else if ( remainLen > 0 )
				{
					data = new byte[remainLen + 5];
					remainLen = 0;
					eof = true;
				}
				else
				{
					window[300 - 1] = null;
					eof = true;
					continue;
				}

				try
				{
					if ( datain.read(data, 5, data.length - 5) < 0 )
					{
						eof = true;
						continue;
					}
				}
				catch ( Exception e )
				{
					throw new RuntimeException( e );
				}

				ViewUtils.writeInt(data, 1, nextSeq);

				data[0] = (byte) ( 0x80 | sessionId );

				window[300 - 1] = new DataPacket(data, data.length);
				nextSeq++;

			}
			while ( window[0] != null && window[0].isClaimed( ) );

			return true;

		}

		return false;
	}

	/**
	 * Null slots count as acknowledged, so a partly filled final window can report true.
	 */
	public boolean allAcked( )
	{
		for ( int i = 0; i < 300; i++ )
		{
			if ( window[i] != null && !window[i].isClaimed( ) )
			{
				return false;
			}

		}

		return true;
	}

}

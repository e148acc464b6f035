/*
 * Serializes a control message into a buffer supplied by the caller and returns the number of
 * bytes written. The header is a zero byte, the type, the channel and an eight-byte timestamp, and
 * type 7 stops there. Types 1, 2 and 5 add an entry count, each entry's size with a 16-byte digest
 * except for type 5, and a 16-byte mac. Other types add a name list, and any part beyond 1454
 * bytes is split into DataPacket fragments stored in packets.
 */
package com.selrara.fiinote.transfer;

import com.selrara.fiinote.widgets.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

//message
public final class Message2
{
	public int type;
	public final int channel;
	public long timestamp;
	public FileInfo[] entries;
	public byte[] mac;
	public DataPacket[] packets;

	private byte[] buffer;

	public Message2( int type, int channel, long timestamp, byte[] buf )
	{
		this.type = type;
		this.channel = channel;
		this.timestamp = timestamp;
		this.buffer = buf;
	}

	//encode message
	public int encode( )
	{
		buffer[0] = 0;

		int idx = 1;
		buffer[idx++] = (byte) type;
		buffer[idx++] = (byte) channel;
		ViewUtils.writeLong(buffer, idx, timestamp);
		idx += 8;

		// A type 7 message is exactly 11 bytes.
		if ( type == 7 )
			return idx;

		switch ( type )
		{
		case 1:
		case 2:
		case 5:
		{
			ViewUtils.writeShort(buffer, idx, entries.length);
			idx += 2;
			for ( FileInfo info : entries )
			{
				ViewUtils.writeInt(buffer, idx, info.size);
				idx += 4;

				//type 5 omits the digest
				if ( type != 5 )
				{
					System.arraycopy(info.digest, 0, buffer, idx, 16);
					idx += 16;
				}

			}
			System.arraycopy(mac, 0, buffer, idx, 16);
			idx += 16;

			break;
		}
		//name list, split into extra packets when it does not fit
		default:
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] tmp = new byte[8];
			// Type 3 writes only the first entry's title, with no count; type 6 follows each title
			// with its digest.
			if ( type == 3 )
				try
				{
					ViewUtils.writeString(os, entries[0].title, tmp);
				}
				catch ( IOException e )
				{
				}
			else
				try
				{
					ViewUtils.writeInt(os, entries.length, tmp);
					for ( FileInfo info : entries )
					{
						ViewUtils.writeString(os, info.title, tmp);
						if ( type == 6 )
							os.write(info.digest);
					}

				}
				catch ( IOException e )
				{
				}

			byte[] xdata = os.toByteArray();
			int frcount = xdata.length - 1454;

			// E.g. 3000 bytes of list: 3000 - 1454 = 1546 gives 1545 / 1468 + 1 = 2 fragments, and
			// the last one holds 1546 - 1468 = 78 bytes.
			frcount = ( frcount <= 0 ) ? 0 : ( ( frcount - 1 ) / 1468 + 1 );

			ViewUtils.writeInt(buffer, idx, xdata.length);
			idx += 4;

			// The fragment count is stored in a single byte.
			buffer[idx] = (byte) frcount;
			idx++;
			// The first part is at most 11 + 4 + 1 + 1454 = 1470 bytes, so the buffer needs that
			// much room.
			int cplen = ( frcount == 0 ) ? xdata.length : 1454;
			System.arraycopy(xdata, 0, buffer, idx, cplen);
			idx += cplen;
			packets = new DataPacket[frcount];
			int last = xdata.length - 1454;
			last -= ( frcount - 1 ) * 1468;

			int frloc = 1454;

			for ( int i = 0; i < frcount; i++ )
			{
				int frlen = ( i == frcount - 1 ) ? last : 1468;
				byte[] packs = new byte[frlen + 2];
				// Each fragment starts with 0x80 ORed with the channel, then its index.
				packs[0] = (byte) ( 0x80 | channel );
				packs[1] = (byte) i;
				System.arraycopy(xdata, frloc, packs, 2, frlen);
				frloc += frlen;
				packets[i] = new DataPacket(packs, packs.length);
			}

			break;
		}

		}

		return idx;

	}

}

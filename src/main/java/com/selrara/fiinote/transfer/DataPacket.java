/*
 * Parses one transfer datagram's first byte as a header: the top bit must be set, 0x40 is the fin
 * flag and the low six bits are the kind; anything else is marked malformed. A claim flag marks
 * the packet acknowledged only once.
 */
package com.selrara.fiinote.transfer;

import com.selrara.fiinote.widgets.ViewUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;

public final class DataPacket
{
	private boolean claimed;
	private boolean malformed;
	public boolean fin;
	public int kind;

	private byte[] data;
	private int length;

	public DataPacket( DatagramPacket packet )
	{
		this( packet.getData(), packet.getLength() );
	}

	DataPacket( byte[] buf, int length )
	{
		// E.g. a first byte of 0xC5 gives fin true and kind 5, while 0x45 is malformed because its
		// top bit is clear.
		if ( buf == null || length <= 0 || 128 != ( buf[0] & 0x80 ) )
			malformed = true;
		else
		{
			data = buf;
			this.length = length;
			claimed = false;
			fin = 64 == ( buf[0] & 0x40 );
			kind = ( buf[0] & 0x3F );
		}
	}

	public int getSequence( )
	{
		// Reads the sequence from byte 1 onward, while getIndex reads byte 1 alone, where Message2
		// stores a fragment index.
		return ViewUtils.getInt( data, 1 );
	}

	public DatagramPacket toDatagram( InetAddress target )
	{
		return new DatagramPacket( data, length, target, 42978 );
	}

	public int getIndex( )
	{
		return ( data[1] & 0xFF );
	}

	/**
	 * Returns true only on the first call, so a duplicate acknowledgement reports false.
	 */
	public boolean claim( )
	{
		if ( claimed )
			return false;
		else
			return claimed = true;
	}

	public boolean isClaimed( )
	{
		return claimed;
	}

	public boolean isValid( )
	{
		return !malformed;
	}
}

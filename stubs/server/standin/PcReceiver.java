package standin;

// Stands in for the PC program of "send to PC": it answers the UDP discovery
// that editor.MulticastReceiver sends, takes the name list and the numbered data packets that
// editor.UdpSendThread sends, acknowledges them for the sender's sliding window and writes the files
// (or the text) into a folder. It only answers transfers keyed with its account's token. Runs and
// tests bind it to 127.0.0.1 and point the app there with AppSettings.sendToPcAddress.

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PcReceiver {
	public static final int PORT = 42978;
	public static final String GROUP = "226.227.229.228";
	// payload bytes of a data packet, of the list's first packet and of a list frame
	static final int DATA = 1465, INLINE = 1454, FRAME = 1468;

	// a send offered by discovery (type 1 text, 2 files, 5 files without digests)
	private static final class Offer {
		InetAddress from;
		int version, channel;
		long time;
		int[] sizes;
		byte[][] digests;
	}

	// the transfer under way with one sender socket
	private static final class Transfer {
		Offer offer;
		SocketAddress peer;
		int type;
		byte[] list;
		int frames;
		BitSet framesGot = new BitSet();
		boolean listDone, done, failed;
		String[] titles;
		byte[][] digests;
		int index;
		byte[] data;
		BitSet got;
		int packets;
		Set<String> names = new HashSet<String>();
	}

	private final String token;
	private final String name;
	private final File folder;
	private DatagramSocket socket;
	private Thread thread;
	private volatile boolean stopped;
	private final Map<Long, Offer> offers = new HashMap<Long, Offer>();
	private Transfer current;
	private final List<File> files = new ArrayList<File>();
	private final List<String> texts = new ArrayList<String>();
	private int answered, refused, failed;

	/**
	 * token: the signed-in account's token that the app keys its sends with; name: shown in the
	 * app's device list; folder: where received files go.
	 */
	public PcReceiver(String token, String name, File folder) {
		this.token = token;
		this.name = name;
		this.folder = folder;
	}

	/** Listens on 127.0.0.1:42978. */
	public void start() throws IOException {
		start("127.0.0.1");
	}

	/** Listens on the address given, or with null on every address in the code's multicast group. */
	public synchronized void start(String bindAddress) throws IOException {
		if (socket != null)
			return;
		folder.mkdirs();
		if (bindAddress == null) {
			MulticastSocket ms = new MulticastSocket(PORT);
			ms.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), 0), null);
			socket = ms;
		} else {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(bindAddress), PORT));
		}
		stopped = false;
		final DatagramSocket s = socket;
		thread = new Thread("PcReceiver") {
			@Override
			public void run() {
				loop(s);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		Thread t;
		synchronized (this) {
			stopped = true;
			if (socket != null)
				socket.close();
			socket = null;
			t = thread;
			thread = null;
		}
		if (t != null) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	/** The files written so far, whole and checked against their digests. */
	public synchronized List<File> files() {
		return new ArrayList<File>(files);
	}

	/** Texts received so far (also written as text-<time>.txt). */
	public synchronized List<String> texts() {
		return new ArrayList<String>(texts);
	}

	/** Discoveries answered, and those refused because another account's token keyed them. */
	public synchronized int answered() {
		return answered;
	}

	public synchronized int refused() {
		return refused;
	}

	/** Transfers dropped: a list or file that did not match what the discovery offered. */
	public synchronized int failed() {
		return failed;
	}

	/** Waits until count files and texts in all have arrived; false on timeout. */
	public synchronized boolean await(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (files.size() + texts.size() < count) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
		}
		return true;
	}

	private void loop(DatagramSocket s) {
		byte[] buf = new byte[2048];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		while (!stopped) {
			try {
				p.setLength(buf.length);
				s.receive(p);
			} catch (IOException e) {
				if (stopped || s.isClosed())
					return;
				continue;
			}
			try {
				handle(s, p);
			} catch (IOException e) {
				// a malformed packet is dropped
			} catch (RuntimeException e) {
			}
		}
	}

	private synchronized void handle(DatagramSocket s, DatagramPacket p) throws IOException {
		byte[] b = p.getData();
		int len = p.getLength();
		if (len < 1)
			return;
		if ((b[0] & 0x80) != 0) {
			packet(s, p);
			return;
		}
		if (len < 11)
			return;
		int type = b[1] & 0xff;
		int channel = b[2] & 0xff;
		long time = getLong(b, 3);
		if (type == 1 || type == 2 || type == 5)
			offer(s, p, type, channel, time);
		else if (type == 3 || type == 4 || type == 6)
			list(s, p, type, channel, time);
		else if (type == 7)
			confirm(s, p, channel, time);
	}

	// discovery: answer with this PC's iv and name when the send is keyed with our token
	private void offer(DatagramSocket s, DatagramPacket p, int type, int channel, long time) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 11, p.getLength() - 11));
		Offer o = new Offer();
		o.from = p.getAddress();
		o.version = type;
		o.channel = channel;
		o.time = time;
		int count = in.readUnsignedShort();
		o.sizes = new int[count];
		o.digests = new byte[count][];
		for (int i = 0; i < count; i++) {
			o.sizes[i] = in.readInt();
			if (type != 5) {
				o.digests[i] = new byte[16];
				in.readFully(o.digests[i]);
			}
		}
		byte[] mac = new byte[16];
		in.readFully(mac);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		SyncServer.writeString(out, token);
		out.writeLong(time);
		SyncServer.writeString(out, p.getAddress().getHostAddress());
		out.writeByte(type);
		out.writeLong(count);
		for (int i = 0; i < count; i++) {
			out.writeInt(o.sizes[i]);
			if (type != 5)
				out.write(o.digests[i]);
		}
		out.flush();
		if (!Arrays.equals(md5(bos.toByteArray()), mac)) {
			refused++;
			return;
		}
		SyncServer.writeString(out, token);
		out.flush();
		byte[] iv = md5(bos.toByteArray());
		offers.put(time, o);

		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		int nl = Math.min(n.length, 127);
		byte[] reply = new byte[19 + nl];
		reply[1] = (byte) type;
		System.arraycopy(iv, 0, reply, 2, 16);
		reply[18] = (byte) nl;
		System.arraycopy(n, 0, reply, 19, nl);
		s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
		answered++;
	}

	// the name list (3 text, 4 names, 6 names with digests), first part inline
	private void list(DatagramSocket s, DatagramPacket p, int type, int channel, long time) throws IOException {
		Offer o = offers.get(time);
		if (o == null || !o.from.equals(p.getAddress()) || o.channel != channel)
			return;
		if (current == null || current.offer != o || !current.peer.equals(p.getSocketAddress())) {
			byte[] b = p.getData();
			int xlen = getInt(b, 11);
			int frames = b[15] & 0xff;
			int inline = frames == 0 ? xlen : INLINE;
			if (xlen < 0 || 16 + inline > p.getLength())
				return;
			Transfer t = new Transfer();
			t.offer = o;
			t.peer = p.getSocketAddress();
			t.type = type;
			t.list = new byte[xlen];
			System.arraycopy(b, 16, t.list, 0, inline);
			t.frames = frames;
			current = t;
		}
		s.send(new DatagramPacket(new byte[] {0, (byte) type}, 2, p.getSocketAddress()));
		if (current.frames == 0 && !current.listDone)
			endList();
	}

	// type 7: the sender has every frame acknowledged
	private void confirm(DatagramSocket s, DatagramPacket p, int channel, long time) throws IOException {
		Transfer t = current;
		if (t == null || !t.peer.equals(p.getSocketAddress()) || t.offer.time != time || t.offer.channel != channel)
			return;
		if (!t.listDone) {
			if (t.framesGot.cardinality() < t.frames)
				return;
			endList();
		}
		if (!t.failed)
			s.send(new DatagramPacket(new byte[] {0, 7}, 2, p.getSocketAddress()));
	}

	private void packet(DatagramSocket s, DatagramPacket p) throws IOException {
		Transfer t = current;
		if (t == null || !t.peer.equals(p.getSocketAddress()) || t.failed)
			return;
		byte[] b = p.getData();
		int len = p.getLength();
		int kind = b[0] & 0x3f;
		if ((b[0] & 0x40) != 0) {
			// the sender gave up
			current = null;
			return;
		}
		if (!t.listDone) {
			// a frame of the name list: [0x80|channel, index, data]
			if (kind != t.offer.channel || len < 3)
				return;
			int index = b[1] & 0xff;
			int at = INLINE + index * FRAME;
			if (index >= t.frames || at + len - 2 > t.list.length)
				return;
			System.arraycopy(b, 2, t.list, at, len - 2);
			t.framesGot.set(index);
			ack(s, p, kind, index);
			return;
		}
		if (len < 5)
			return;
		int seq = getInt(b, 1);
		if (t.done || kind != session(t, t.index)) {
			// a packet of a file already whole: its ack was lost
			if (t.index > 0 && kind == session(t, t.index - 1))
				ack(s, p, kind, seq);
			return;
		}
		int size = t.data.length;
		int at = (seq - 1) * DATA;
		if (seq < 1 || seq > t.packets || len - 5 != Math.min(DATA, size - at))
			return;
		System.arraycopy(b, 5, t.data, at, len - 5);
		t.got.set(seq);
		ack(s, p, kind, seq);
		if (t.got.cardinality() == t.packets)
			endFile();
	}

	private static void ack(DatagramSocket s, DatagramPacket p, int kind, int seq) throws IOException {
		byte[] a = new byte[5];
		a[0] = (byte) (0x80 | kind);
		a[1] = (byte) (seq >>> 24);
		a[2] = (byte) (seq >>> 16);
		a[3] = (byte) (seq >>> 8);
		a[4] = (byte) seq;
		s.send(new DatagramPacket(a, 5, p.getSocketAddress()));
	}

	// each file goes under the next sequence number, in 0..63
	private static int session(Transfer t, int index) {
		return (t.offer.channel + index) % 64;
	}

	private void endList() throws IOException {
		Transfer t = current;
		t.listDone = true;
		Offer o = t.offer;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(t.list));
		if (t.type == 3) {
			String text = SyncServer.readString(in);
			byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
			if (o.version != 1 || o.sizes.length != 1 || o.sizes[0] != bytes.length || !Arrays.equals(md5(bytes), o.digests[0])) {
				fail(t);
				return;
			}
			write(t, "text-" + o.time + ".txt", bytes, false);
			texts.add(text);
			t.done = true;
			notifyAll();
			return;
		}
		int count = in.readInt();
		if (count != o.sizes.length || (t.type == 4) != (o.version == 2) || (t.type == 6) != (o.version == 5)) {
			fail(t);
			return;
		}
		t.titles = new String[count];
		t.digests = new byte[count][];
		for (int i = 0; i < count; i++) {
			t.titles[i] = SyncServer.readString(in);
			if (t.type == 6) {
				t.digests[i] = new byte[16];
				in.readFully(t.digests[i]);
			} else {
				t.digests[i] = o.digests[i];
			}
		}
		t.index = -1;
		nextFile();
	}

	// opens the next file; an empty file has no packets and is written at once
	private void nextFile() throws IOException {
		Transfer t = current;
		while (++t.index < t.titles.length) {
			int size = t.offer.sizes[t.index];
			t.data = new byte[size];
			t.got = new BitSet();
			t.packets = size == 0 ? 0 : (size - 1) / DATA + 1;
			if (size > 0)
				return;
			endFile0();
		}
		t.done = true;
	}

	private void endFile() throws IOException {
		if (endFile0())
			nextFile();
	}

	private boolean endFile0() throws IOException {
		Transfer t = current;
		if (!Arrays.equals(md5(t.data), t.digests[t.index])) {
			fail(t);
			return false;
		}
		files.add(write(t, t.titles[t.index], t.data, true));
		notifyAll();
		return true;
	}

	private void fail(Transfer t) {
		t.failed = true;
		failed++;
		notifyAll();
	}

	// writes under the title's last path part, with "(n)" when the send has that name already
	private File write(Transfer t, String title, byte[] data, boolean unique) throws IOException {
		String n = title == null ? "" : title.replace('\\', '/');
		n = n.substring(n.lastIndexOf('/') + 1).replaceAll("[:*?\"<>|\\x00-\\x1f]", "_");
		if (n.length() == 0 || n.equals(".") || n.equals(".."))
			n = "file";
		String name = n;
		int dot = n.lastIndexOf('.');
		for (int i = 1; unique && !t.names.add(name); i++)
			name = dot > 0 ? n.substring(0, dot) + "(" + i + ")" + n.substring(dot) : n + "(" + i + ")";
		File f = new File(folder, name);
		File tmp = new File(folder, name + ".part");
		OutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		f.delete();
		if (!tmp.renameTo(f))
			throw new IOException("cannot write " + f);
		return f;
	}

	static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int getInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	static long getLong(byte[] b, int off) {
		return ((long) getInt(b, off) << 32) | (getInt(b, off + 4) & 0xffffffffL);
	}
}

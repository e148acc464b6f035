/*
 * Background UDP thread that sends one discovery message, built from the PcSendDialog request, to
 * AppSettings.sendToPcAddress. It then collects replies until stopped or until any error ends the
 * loop. Responders are kept in entries, keyed by sender address, and the UI thread reads a
 * snapshot through getEntries under the same lock. Changes are coalesced into handler message 1,
 * posted one second after the last change. Message 2 is posted four seconds after the scan starts.
 */
package com.selrara.fiinote.editor;

import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.transfer.Attachment;
import com.selrara.fiinote.transfer.Message2;
import com.selrara.fiinote.widgets.ViewUtils;

import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;

//
//通过组播发现局域网内的接收端
//
final class MulticastReceiver
        extends UdpSocketThread {

    /**
     * 传输会话管理
     * <p>
     * 管理者只用来引用其他对象
     */
    final PcSendDialog manager;
    /**
     * 扫描到的服务端列表
     * <p>
     * 工作线程和UI线程并发修改 需用synchronized保护
     */
    LinkedList<Attachment> entries;

    /**
     * 构造对象
     *
     * @param manager 传输会话管理
     * @throws java.net.SocketException 网络异常
     * @throws java.net.UnknownHostException 网络异常
     */
    public MulticastReceiver(PcSendDialog manager) throws SocketException, UnknownHostException {
        super(manager);
        entries = new LinkedList<Attachment>();
        this.manager = manager;
    }

    /**
     * 添加或更新扫描到的记录
     *
     * @param name    名称
     * @param address 地址
     * @param mac     标识
     */
    private void addOrUpdate(String name, String address, byte[] mac) {
        // This is the same lock getEntries takes, because the worker and UI threads both touch the
        // list.
        synchronized (entries) {
            for (Attachment entry : entries) {
                // The sender address is the identity of an entry; name and mac are updated in
                // place.
                if (entry.path.equals(address)) {
                    // && binds tighter than ||, so an entry refreshes when a non-null name differs
                    // or when the mac differs. When only the mac differs, name is still
                    // overwritten with the incoming value, which may be null.
                    if (name != null && !name.equals(entry.name) || !PcSendDialog.testMacEqual(mac, entry.data)) {
                        entry.name = name;
                        entry.data = mac;
                        // Removing before posting restarts the 1000 ms delay, so a burst of
                        // replies leads to one message 1 after the last change.
                        manager.handler.removeMessages(1);
                        manager.handler.sendEmptyMessageDelayed(1, 1000L);
                    }
                    //已经在列表中且未变化时UI无需更新
                    return;
                }
            }
            entries.add(new Attachment(name, address, mac));
            manager.handler.removeMessages(1);
            manager.handler.sendEmptyMessageDelayed(1, 1000L);
        }
    }

    /**
     * 线程安全的获取当前扫描到的记录
     *
     * @return 当前扫描到的记录
     */
    public final Attachment[] getEntries() {
        // With no activity, an empty array is returned without taking the lock.
        if (manager.activity == null)
            return new Attachment[0];
        synchronized (entries) {
            return entries.toArray(new Attachment[0]);
        }
    }

    //
    //传输组播报文 等待所有应答
    //
    @Override
    public final void run() {

        manager.handler.sendEmptyMessageDelayed(2, 4000);

        // The same 1470-byte buffer holds the outgoing message and then each reply received.
        byte[] buf = new byte[1470];
        Message2 message = new Message2(manager.request.version, PcSendDialog.sequence, manager.request.totalSize, buf);
        message.entries = manager.request.files;
        message.mac = manager.request.key;

        try {
            sendPacket(AppSettings.sendToPcAddress, buf, message.encode());

            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            // The loop runs until stopped is set or an exception occurs. Any exception ends the
            // scan quietly, and finally closes the socket.
            while (!stopped) {

                socket.receive(packet);

                // Reply layout as parsed: byte 0 must be 0 and byte 1 is the type. Bytes 2 to 17
                // hold a 16-byte mac, byte 18 holds the name length, and the name starts at byte
                // 19. Replies of any other type are ignored.
                int length = packet.getLength();
                //报文协议不兼容
                if (buf[0] != 0)
                    throw new Exception();

                int type = buf[1];
                if (type == message.type) {

                    if (2 > length)
                        throw new Exception();

                    byte[] mac = new byte[16];
                    System.arraycopy(buf, 2, mac, 0, 16);

                    int slen = buf[18];

                    String name =
                            ViewUtils.decodeString(buf, 19, slen);

                    // For example, a name length of 5 needs a packet of at least 24 bytes. A short
                    // packet ends the whole scan, not just that reply.
                    if (19 + slen > length)
                        throw new Exception();

                    addOrUpdate(name, packet.getAddress().getHostAddress(), mac);
                }
            }
        } catch (Exception e) {
            ;
        } finally {
            closeSocket();
        }
    }
}

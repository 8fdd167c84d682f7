/*
 * Checks SessionService's IM connection to the in-process BackendServer: heartbeat timeouts,
 * network changes, destroy while the service is busy, and matching replies to requests. It also
 * checks the packet codec on raw bytes. Holding serverLock() keeps the server from reading, so
 * requests go unanswered while idleFor lets time pass beyond the 10-second reply wait. Messages
 * the app sent are then looked up in the local store by sent and status. The codec test needs no
 * server and works on MINA's ProtocolCodecSession queues alone.
 */
package cn.norvevik.qianlong.chat;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import backend.BackendServer;
import cn.norvevik.qianlong.im.codec.Packet;
import cn.norvevik.qianlong.im.codec.PacketDecoder;
import cn.norvevik.qianlong.im.codec.PacketEncoder;
import cn.norvevik.qianlong.im.command.chat.ChatSendCommand;
import cn.norvevik.qianlong.im.session.SessionService;
import cn.norvevik.qianlong.model.ChatMsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The IM connection of SessionService, its packet codec, and requests matched with replies. */
public class ImSessionTest extends ChatTestBase {

    /**
     * Looks only at messages of objtype 1 in the chat with that user and returns the first whose
     * data contains the text, so test texts must be unique within a chat.
     */
    private static ChatMsg sent(long to, String text) {
        for (ChatMsg m : messages(to, 1)) if (m.objtype == 1 && m.data.contains(text)) return m;
        return null;
    }

    /** The status of the text sent to a user, 0 while there is none. */
    private static int status(long to, String text) {
        ChatMsg m = sent(to, text);
        // Returning 0 instead of failing lets await poll before the message row has been stored.
        return m == null ? 0 : m.status;
    }

    @Test
    public void heartbeatWithoutAnswerDropsTheSessionAndReconnects() throws Exception {
        online();
        ChatSendCommand.create(1).sendText(10002, "在线");
        await(() -> status(10002, "在线") == ChatMsg.STATUS_DELIVERY); // the client has its login answer
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The session has scheduled a repeating alarm for its heartbeat, every 30 000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(30_000, alarm.interval);
        synchronized (serverLock()) { // the server reads nothing meanwhile
            // Firing the alarm's PendingIntent only records a service start; that intent is taken
            // from there and delivered by hand through the service controller with startId 2.
            alarm.operation.send();
            idleFor(10);
            Intent heartbeat = started(SessionService.class);
            assertEquals(SessionService.ACTION_HEARTBEAT, heartbeat.getAction());
            session.withIntent(heartbeat).startCommand(0, 2);
            drain();
            // Timing: the heartbeat goes out at 0 ms, the message at 6 000 ms, and the clock stops
            // at 10 100 ms, so only the heartbeat has waited over 10 s; the message still turns
            // LOST because dropping the session fails it too.
            idleFor(6000);
            ChatSendCommand.create(1).sendText(LINA, "在吗");
            drain();
            idleFor(4100); // the heartbeat's 10 s are over, the message's are not
            await(() -> status(LINA, "在吗") == ChatMsg.STATUS_LOST);
        }
        // Once the lock is released the server reads again and sees the client logged in anew.
        await(() -> BackendServer.isOnline(ZHANG));
    }

    @Test
    public void networkChangeDisconnectsAndReconnects() throws Exception {
        online();
        network(false);
        await(() -> !BackendServer.isOnline(ZHANG));
        ChatSendCommand.create(1).sendText(LINA, "离线");
        await(() -> status(LINA, "离线") == ChatMsg.STATUS_LOST); // failed at once, never queued
        network(true);
        await(() -> BackendServer.isOnline(ZHANG));
        // The service's private handler is reached by reflection.
        Field handler = SessionService.class.getDeclaredField("handler");
        handler.setAccessible(true);
        CountDownLatch stopped = new CountDownLatch(1); // the service's thread is busy while it stops
        ((Handler) handler.get(session.get())).post(() -> { try { stopped.await(); } catch (InterruptedException e) { } });
        session.destroy();
        session = null;
        stopped.countDown();
        await(() -> !BackendServer.isOnline(ZHANG));
    }

    @Test
    public void repliesAreMatchedToTheirRequestsAndLateRepliesAreDropped() throws Exception {
        online();
        ChatSendCommand.create(1).sendText(LINA, "给李娜");
        ChatSendCommand.create(1).sendText(10006, "给赵敏"); // not an active member: refused
        // Both replies arrive while the server reads normally: LINA's message is delivered, and
        // the one to 10006 is refused and marked LOST.
        await(() -> status(LINA, "给李娜") == ChatMsg.STATUS_DELIVERY && status(10006, "给赵敏") == ChatMsg.STATUS_LOST);
        // The refusal reason is stored as a message in that same chat.
        assertTrue(messages(10006, 1).stream().anyMatch(m -> m.objtype == 9 && m.data.contains("对方不是本组织成员")));
        assertTrue(sent(LINA, "给李娜").msgid < 1_000_000_000_000_000L); // the server's mid replaced the local one
        Peer lina = peer(LINA);
        // Holding the lock for 10 100 ms lets the request's 10-second wait run out, so the message
        // is LOST before any reply.
        synchronized (serverLock()) {
            ChatSendCommand.create(1).sendText(LINA, "迟到");
            drain();
            idleFor(10_100);
            await(() -> status(LINA, "迟到") == ChatMsg.STATUS_LOST);
        }
        // Once released, the server processes the message after all and forwards it to LINA.
        assertTrue(lina.next(9).getBodyString().contains("迟到")); // the server answers after all
        // The late reply must not change the message's status, and dropping it must not end the
        // session.
        idleFor(500);
        assertEquals(ChatMsg.STATUS_LOST, status(LINA, "迟到"));
        assertTrue(BackendServer.isOnline(ZHANG));
    }

    @Test
    public void codecWritesBigEndianFramesAndReadsThemBack() throws Exception {
        Packet packet = new Packet();
        packet.setVersion(0x1003);
        packet.setSequence((short) -2);
        packet.setCommandCode((short) 9);
        packet.setSrcUid(10004);
        packet.setDestUid(0x0102030405060708L);
        packet.setBodyString("{\"txt\":\"你好\"}");
        // ProtocolCodecSession collects encoder and decoder output in queues, so frames can be
        // read without a network; the metadata marks the transport as a fragmenting stream, which
        // MINA's decoders consult when deciding whether to keep partial input between calls.
        ProtocolCodecSession io = new ProtocolCodecSession();
        io.setTransportMetadata(new org.apache.mina.core.service.DefaultTransportMetadata("test", "stream", false, true,
                java.net.SocketAddress.class, org.apache.mina.core.session.IoSessionConfig.class, Object.class));
        new PacketEncoder().encode(io, packet, io.getEncoderOutput());
        IoBuffer written = (IoBuffer) io.getEncoderOutputQueue().poll();
        byte[] body = "{\"txt\":\"你好\"}".getBytes(StandardCharsets.UTF_8);
        // Expected frame: a 32-byte header (4 version, 4 total length, 2 sequence, 2 command, 8
        // source uid, 8 destination uid, 4 zero), then the UTF-8 body; ByteBuffer writes
        // big-endian by default. The body here is 16 bytes, so the length field holds 48.
        byte[] expected = ByteBuffer.allocate(32 + body.length).putInt(0x1003).putInt(32 + body.length).putShort((short) -2)
                .putShort((short) 9).putLong(10004).putLong(0x0102030405060708L).putInt(0).put(body).array();
        byte[] actual = new byte[written.remaining()];
        written.get(actual);
        assertArrayEquals(expected, actual);

        // two frames and the first half of a third arrive together; the rest comes later
        PacketDecoder decoder = new PacketDecoder();
        byte[] stream = new byte[expected.length * 3];
        for (int i = 0; i < 3; i++) System.arraycopy(expected, 0, stream, i * expected.length, expected.length);
        // With 48-byte frames, 48 * 5 / 2 = 120 bytes carry two whole frames and the first 24
        // bytes of the third, not yet a full header, so only two packets may come out.
        decoder.decode(io, IoBuffer.wrap(Arrays.copyOf(stream, expected.length * 5 / 2)), io.getDecoderOutput());
        assertEquals(2, io.getDecoderOutputQueue().size());
        // The remaining 24 bytes complete the third frame buffered from the previous call.
        decoder.decode(io, IoBuffer.wrap(Arrays.copyOfRange(stream, expected.length * 5 / 2, stream.length)), io.getDecoderOutput());
        assertEquals(3, io.getDecoderOutputQueue().size());
        Packet read = (Packet) io.getDecoderOutputQueue().poll();
        // The negative sequence comes back intact as a signed short.
        assertEquals(-2, read.getSequence());
        assertEquals(9, read.getCommandCode());
        assertEquals(10004, read.getSrcUid());
        assertEquals(0x0102030405060708L, read.getDestUid());
        assertEquals("{\"txt\":\"你好\"}", read.getBodyString());

        byte[] bad = Arrays.copyOf(expected, 32);
        // Byte 7 is the low byte of the length field at bytes 4 to 7, so the declared frame length
        // becomes 31.
        bad[7] = 31; // a length shorter than the header
        try {
            // A fresh session and decoder, so nothing buffered from the frames above is mixed in.
            new PacketDecoder().decode(new ProtocolCodecSession(), IoBuffer.wrap(bad), io.getDecoderOutput());
            fail("short length accepted");
        } catch (ProtocolDecoderException expectedError) {
            assertFalse(expectedError.getMessage().isEmpty());
        }
    }
}

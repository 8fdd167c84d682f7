/*
 * Rebuilds packets from a TCP byte stream on top of MINA's cumulative decoder, which keeps unread
 * bytes and calls doDecode again while it returns true. The length field at offset 4 gives the
 * size of the whole frame, and a frame is decoded only once that many bytes are buffered. Header
 * fields are read in the buffer's byte order, big-endian by default, which matches what
 * PacketEncoder writes.
 */
package cn.norvevik.qianlong.im.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 *
 * 解码器
 * 注意编码和解码的顺序,否则会出现包长度不正确的问题
 *
 */
public class PacketDecoder extends CumulativeProtocolDecoder {
    /**
     * 对数据进行解码
     * @param ioSession 会话
     * @param ioBuffer 该会话的数据
     * @param output 输出
     * @return 是否解析出了一个完整的包
     * @throws Exception 解码错误的时候
     */
    @Override
    protected boolean doDecode(IoSession ioSession, IoBuffer ioBuffer, ProtocolDecoderOutput output) throws Exception {
        boolean decoded = false;

        // Eight bytes cover version and length, so a bad length is rejected before waiting for the
        // rest of the frame.
        if (ioBuffer.remaining() >= 8) {
            int frameLength = ioBuffer.getInt(ioBuffer.position() + 4);
            if (frameLength < Packet.HEADER_LENGTH) {
                // A length below 32 would make the body array size negative.
                throw new ProtocolDecoderException("Invalid packet length: " + frameLength);
            }
        }

        if (hasCompleteFrame(ioBuffer)) {
            Packet packet = new Packet();

            packet.setVersion(ioBuffer.getInt());
            // Used only to size the body; Packet recomputes its length from the body.
            int length = ioBuffer.getInt();
            packet.setSequence(ioBuffer.getShort());
            packet.setCommandCode(ioBuffer.getShort());
            packet.setSrcUid(ioBuffer.getLong());
            packet.setDestUid(ioBuffer.getLong());
            packet.setFlags(ioBuffer.getInt());

            // Example: a length of 42 gives a 10-byte body.
            byte[] body = new byte[length - Packet.HEADER_LENGTH];
            ioBuffer.get(body);

            packet.setBody(body);

            output.write(packet);
            decoded = true;
        }

        // Returning false without consuming bytes makes the cumulative decoder wait for more data.
        return decoded;
    }

    /**
     * 判断一块数据里面是否有足够的内容，用于解析
     * @param ioBuffer 当前客户端的数据
     * @return 是否还有足够的数据
     */
    private boolean hasCompleteFrame(IoBuffer ioBuffer) {
        boolean hasCompleteFrame = false;
        if (ioBuffer.remaining() >= 8) {
            // An absolute read relative to the current position, so peeking does not move the
            // buffer.
            int limit = ioBuffer.getInt(ioBuffer.position() + 4);
            if (ioBuffer.remaining() >= limit) {
                hasCompleteFrame = true;
            }
        }
        return hasCompleteFrame;
    }
}

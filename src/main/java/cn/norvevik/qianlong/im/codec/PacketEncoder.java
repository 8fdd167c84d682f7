/*
 * Turns a Packet into a MINA buffer holding the header fields in declared order and then the raw
 * body. Each field is converted to little-endian bytes by ByteConverter and reversed into
 * big-endian. Field order and widths must stay in step with PacketDecoder and HEADER_LENGTH.
 */
package cn.norvevik.qianlong.im.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 编码器，包头各字段以大端字节序写出
 */
public class PacketEncoder extends ProtocolEncoderAdapter {
    /**
     * 将Java的对象编码字节序列输出成mina的流
     * @param ioSession 当前的session，对应链接
     * @param o 需要编码的java的object
     * @param protocolEncoderOutput 需要输出的内容
     * @throws Exception 失败的异常
     */
    @Override
    public void encode(IoSession ioSession, Object o, ProtocolEncoderOutput protocolEncoderOutput) throws Exception {
        Packet packet = (Packet) o;

        //包长度预分配，并开启自动扩展
        IoBuffer buffer = IoBuffer.allocate(packet.getLength()).setAutoExpand(true);

        buffer.put(ByteConverter.reverseBytes(ByteConverter.intToBytes(packet.getVersion())));
        // The written length is 32 plus the body size, as computed by getLength.
        buffer.put(ByteConverter.reverseBytes(ByteConverter.intToBytes(packet.getLength())));
        buffer.put(ByteConverter.reverseBytes(ByteConverter.shortToBytes(packet.getSequence())));
        buffer.put(ByteConverter.reverseBytes(ByteConverter.shortToBytes(packet.getCommandCode())));
        buffer.put(ByteConverter.reverseBytes(ByteConverter.longToBytes(packet.getSrcUid())));
        buffer.put(ByteConverter.reverseBytes(ByteConverter.longToBytes(packet.getDestUid())));
        buffer.put(ByteConverter.reverseBytes(ByteConverter.intToBytes(packet.getFlags())));

        buffer.put(packet.getBody());

        // flip moves the limit to the bytes written and the position back to 0, so exactly one
        // frame is sent.
        buffer.flip();

        protocolEncoderOutput.write(buffer);
    }
}

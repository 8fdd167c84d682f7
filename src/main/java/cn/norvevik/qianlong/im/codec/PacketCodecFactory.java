/*
 * Gives MINA's codec filter a single encoder and decoder pair that every session shares, since
 * neither getter uses its session argument.
 */
package cn.norvevik.qianlong.im.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 数据的编解码工厂
 * 用于对协议包的编码和解码
 */
public class PacketCodecFactory implements ProtocolCodecFactory {
    private final ProtocolEncoder encoder = new PacketEncoder();
    /**
     * Sharing works because CumulativeProtocolDecoder keeps each session's leftover bytes in that
     * session's own attributes.
     */
    private final ProtocolDecoder decoder = new PacketDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession ioSession) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession ioSession) throws Exception {
        return decoder;
    }
}

/*
 * Holds one protocol message: a fixed 32-byte header followed by an optional UTF-8 body. The
 * header carries version, length, sequence, command code, source and destination uid, and flags.
 * The length cannot be set from outside; getLength derives it from the body whenever a body
 * exists. The body can be assigned only once, either as raw bytes or as a string, and any second
 * assignment throws.
 */
package cn.norvevik.qianlong.im.codec;

import java.io.UnsupportedEncodingException;

/**
 * 协议包，包含头部和包体
 */
public class Packet {

    /**
     * 版本号
     */
    private int version;

    /**
     * 整个包的字节长度
     */
    private int length;

    /**
     * 序列号
     */
    private short sequence;

    /**
     * 包命令
     */
    private short commandCode;

    /**
     * 来源的uid
     */
    private long srcUid;

    /**
     * 目标的uid
     */
    private long destUid;

    /**
     * 包标志
     */
    private int flags;

    /**
     * 包头固定长度
     */
    public static final int HEADER_LENGTH = 4 + 4 + 2 + 2 + 8 + 8 + 4;

    /**
     * Stays null until setBody or setBodyString gives it a value.
     */
    private byte[] body;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getLength() {
        // Example: a 10-byte body gives 10 + 32 = 42. With no body the cached value is returned,
        // which is 0 unless a body was set before.
        if (body != null) {
            length = body.length + HEADER_LENGTH;
        }

        return length;
    }

    public short getSequence() {
        return sequence;
    }

    public void setSequence(short sequence) {
        this.sequence = sequence;
    }

    public short getCommandCode() {
        return commandCode;
    }

    public void setCommandCode(short commandCode) {
        this.commandCode = commandCode;
    }

    public long getSrcUid() {
        return srcUid;
    }

    public void setSrcUid(long srcUid) {
        this.srcUid = srcUid;
    }

    public long getDestUid() {
        return destUid;
    }

    public void setDestUid(long destUid) {
        this.destUid = destUid;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getBodyString() {
        // Returns null when no body is set; an empty body returns "".
        String bodyString = null;

        if (body != null) {
            try {
                bodyString = new String(body, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return bodyString;
    }

    public void setBodyString(String bodyString) {
        // The check covers a body set through either setter. A null string leaves the body unset,
        // so a later call may still set it.
        if (body != null) {
            throw new IllegalStateException("协议包体已经被设置");
        } else if (bodyString != null) {
            try {
                body = bodyString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        // Passing null leaves the body unset, so the one-time guard is not triggered.
        if (this.body != null) {
            throw new IllegalStateException("协议包体已经被设置");
        }

        this.body = body;
    }
}

/*
 * Base class for protocol commands, converting between command objects and Packets. pack
 * serialises the subclass's fields to a JSON body, or an empty body for a heartbeat. It copies
 * uids, sequence and the subclass's command code into the header and leaves flags at 0. unPack
 * deserialises a body into the given class and copies the header's uids and sequence back onto it.
 * Subclasses supply only getCommandCode.
 */
package cn.norvevik.qianlong.im.command;

import cn.norvevik.qianlong.im.codec.Packet;
import cn.norvevik.qianlong.util.GsonUtils;

/**
 * command基类
 */
public abstract class BaseCommand {
    public static final int PROTOCOL_VERSION = 0x00001003;
    private short sequence = 0;

    private long srcUid;
    private long destUid;
    protected static final String TAG = "IM";//打印log用的

    public Packet pack() {
        Packet packet = new Packet();

        packet.setVersion(PROTOCOL_VERSION);
        // A heartbeat carries no JSON, so its packet is just the 32-byte header.
        if (getCommandCode() != HeartbeatCommand.CMD) {
            packet.setBodyString(GsonUtils.toJson(this));
        } else {
            packet.setBodyString("");
        }
        packet.setCommandCode(getCommandCode());
        packet.setDestUid(getDestUid());
        packet.setSequence(getSequence());
        packet.setSrcUid(getSrcUid());

        return packet;
    }

    /**
     * 对数据包进行解包
     *
     * @param packet 整个数据包
     * @param cls    需要解析成的命令类型
     * @param <T>    需要存入的数据类型
     * @return 返回对象
     */
    public static <T extends BaseCommand> T unPack(Packet packet, Class<? extends BaseCommand> cls) {
        // The result is cast to T without a check, so a mismatch between cls and T fails with
        // ClassCastException at the caller.
        BaseCommand baseCommand = GsonUtils.fromJson(packet.getBodyString(), cls);

        baseCommand.setDestUid(packet.getDestUid());
        baseCommand.setSrcUid(packet.getSrcUid());
        baseCommand.setSequence(packet.getSequence());

        return (T) baseCommand;
    }

    /**
     * 获取命令字
     *
     * @return 命令字
     */
    public abstract short getCommandCode();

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

    public short getSequence() {
        return sequence;
    }

    public void setSequence(short sequence) {
        this.sequence = sequence;
    }
}

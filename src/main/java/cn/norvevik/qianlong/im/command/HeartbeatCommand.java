/*
 * Keep-alive command with code 5 and an acknowledgement with code 6. The heartbeat packs with an
 * empty body, and its source uid is taken from the current account when it is constructed.
 */
package cn.norvevik.qianlong.im.command;

import cn.norvevik.qianlong.session.AccountStore;

/**
 * 心跳命令
 */
public class HeartbeatCommand extends BaseCommand {
    public static final short CMD = 5;

    public HeartbeatCommand() {
        setDestUid(0);
        setSrcUid(AccountStore.getInstance().getUserId());
    }

    @Override
    public short getCommandCode() {
        return CMD;
    }

    /**
     * 心跳命令的回执
     */
    public static class AckCommand extends BaseCommand {
        public static final short CMD = 6;

        /**
         * step and rcode are filled from the ack's JSON body by unPack.
         */
        public int step;
        public int rcode;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }
}

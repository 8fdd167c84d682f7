/*
 * Login request and its answer. The request takes the org id and user id from AccountStore in its
 * constructor, so it must be built after the account is known. LoginAck carries the result code
 * and extra text under command code 2.
 */
package cn.norvevik.qianlong.im.command.push;

import cn.norvevik.qianlong.im.command.BaseCommand;
import cn.norvevik.qianlong.session.AccountStore;

/**
 * 登录
 *
 */
public class LoginCommand extends BaseCommand {
    public static final short CMD = 1;
    // 组织
    public long oid;
    public int clityp;
    
    public LoginCommand(){
        oid = AccountStore.getInstance().getOrgId();
        clityp = 2;
        setSrcUid(AccountStore.getInstance().getUserId());
    }

    @Override
    public short getCommandCode() {
        return CMD;
    }
    
    /**
     * 登录应答
     *
     */
    public static class LoginAck extends BaseCommand {
        public static final short CMD = 2;

        // 返回码
        public int rcode;
        // 附加信息
        public String other;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }

}

/*
 * Handles a notice that needs no local action. execute does nothing, and createResponse only
 * acknowledges the notice with a SilentReply. The reply echoes mid, with the current user as
 * source, the account's org as oid, destination 0 and result code 0.
 */
package cn.norvevik.qianlong.im.command.notify;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;
import cn.norvevik.qianlong.im.model.MsgObject;

public class SilentCommand extends ExecutableCommand
{
    public static final short CMD = 0x24;

    @Override
    public short getCommandCode()
    {
        return CMD;
    }


    public  String msg;
    public Integer   fid;
    public  MsgObject.ExtendArgs ext;
    public  Long time;

    /**
     * mid is boxed; createResponse unboxes it into the reply's long mid, so a null mid throws
     * NullPointerException.
     */
    public  Long mid;




    @Override
    public void execute()
    {
    }

    @Override
    public ResponseCommand createResponse()
    {
        SilentReply reply = new SilentReply();
        reply.setSrcUid(AccountStore.getInstance().getUserId());
        reply.setDestUid(0);
        reply.mid = mid;
        reply.oid = AccountStore.getInstance().getOrgId();
        reply.rcode = 0;
        return reply;

    }




    public static class SilentReply extends ResponseCommand
    {
        public static final short CMD = 0x25;

        public long mid;
        public long oid;

        @Override
        public short getCommandCode()
        {
            return CMD;
        }
    }


}

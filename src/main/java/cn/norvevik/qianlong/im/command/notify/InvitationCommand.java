/*
 * Handles a pushed invitation. execute queues a FetchNewInvitationJob built from icode, mobile and
 * msg. createResponse returns an InvitationReply that acknowledges mid with result code 0 and the
 * account's org as oid.
 */
package cn.norvevik.qianlong.im.command.notify;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;
import cn.norvevik.qianlong.jobs.FetchNewInvitationJob;

public class InvitationCommand extends ExecutableCommand
{

    public String msg;
    public long mid;
    public String  mobile;
    public int icode;
    public long time;


    @Override
    public short getCommandCode()
    {
        return CMD;
    }

    public static final short CMD = 0x20;


    @Override
    public void execute()
    {
        // Concatenating with an empty string turns the int code into its decimal text, so icode
        // 4821 becomes "4821".
        LBApplication.getInstance().getJobManager().addJobInBackground(new FetchNewInvitationJob("" + icode, mobile, msg));
    }


    @Override
    public ResponseCommand createResponse()
    {
        InvitationReply reply = new InvitationReply();
        reply.setDestUid(0);
        // The source is this command's own destination uid, not the account's user id, so the
        // reply comes from whoever the invitation was addressed to.
        reply.setSrcUid(getDestUid());
        reply.mid = mid;
        reply.rcode = 0;
        reply.oid = AccountStore.getInstance().getOrgId();
        return reply;

    }




    public static class InvitationReply extends ResponseCommand
    {
        public static final short CMD = 0x21;
        public long mid;
        public long oid;

        @Override
        public short getCommandCode()
        {
            return CMD;
        }
    }


}

/*
 * Handles a notice that an organization's member list changed. execute queues a
 * FetchOrgMemberListJob for the oid carried by the notice. createResponse answers the notice's
 * sender with an OrgMemberListReply that echoes mid and oid with result code 0.
 */
package cn.norvevik.qianlong.im.command.notify;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;
import cn.norvevik.qianlong.jobs.FetchOrgMemberListJob;

public class OrgMemberListCommand extends ExecutableCommand
{

    @Override
    public short getCommandCode()
    {
        return CMD;
    }

    public static final short CMD = 0x156;

    public int oid;
    public long mid;
    public long time;



    @Override
    public void execute()
    {

        // This uses the received oid, so a notice about another organization refreshes that
        // organization's members rather than those of the account's current org.
        LBApplication.getInstance().getJobManager().addJobInBackground(new FetchOrgMemberListJob(oid));

    }


    @Override
    public ResponseCommand createResponse()
    {
        OrgMemberListReply reply = new OrgMemberListReply();
        // The reply goes back to the notice's source uid, with the signed-in user as its own
        // source.
        reply.setDestUid(getSrcUid());
        reply.setSrcUid(AccountStore.getInstance().getUserId());
        reply.mid = mid;
        reply.oid = oid;
        reply.rcode = 0;
        return reply;

    }




    public static class OrgMemberListReply extends ResponseCommand
    {
        public static final short CMD = 0x157;
        public long mid;
        public int oid;

        @Override
        public short getCommandCode()
        {
            return CMD;
        }
    }


}

/*
 * Handles a notice that the organization list changed. execute queues a FetchOrgListJob.
 * createResponse sends an OrgListReply back to the notice's sender, echoing mid and oid with
 * result code 0.
 */
package cn.norvevik.qianlong.im.command.notify;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;
import cn.norvevik.qianlong.jobs.FetchOrgListJob;

public class OrgListCommand extends ExecutableCommand
{


    @Override
    public short getCommandCode()
    {
        return CMD;
    }

    public static final short CMD = 0x158;


    public int oid;
    public long mid;
    public long time;



    @Override
    public void execute()
    {

        // The fetch uses the account's current org id, not the oid carried by this notice; the
        // received oid only reaches the reply.
        LBApplication.getInstance().getJobManager().addJobInBackground(new FetchOrgListJob(AccountStore.getInstance().getOrgId()));

    }


    @Override
    public ResponseCommand createResponse()
    {
        OrgListReply reply = new OrgListReply();
        // The reply is addressed back to the sender of this command, unlike the feed notices,
        // which reply to uid 0.
        reply.setDestUid(getSrcUid());
        reply.setSrcUid(AccountStore.getInstance().getUserId());
        reply.mid = mid;
        reply.oid = oid;
        reply.rcode = 0;
        return reply;

    }




    public static class OrgListReply extends ResponseCommand
    {
        public static final short CMD = 0x159;
        public long mid;
        public int oid;

        @Override
        public short getCommandCode()
        {
            return CMD;
        }
    }


}

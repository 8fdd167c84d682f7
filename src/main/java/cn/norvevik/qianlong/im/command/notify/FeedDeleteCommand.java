/*
 * Handles a pushed notice that a feed was removed. execute broadcasts a FeedDeleteEvent that
 * carries the feed id fid. createResponse builds the FeedDeleteReply acknowledgement, which echoes
 * the notice's mid and carries the signed-in user as source, the account's org as oid, destination
 * 0 and result code 0.
 */
package cn.norvevik.qianlong.im.command.notify;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.event.FeedDeleteEvent;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;
import de.greenrobot.event.EventBus;

public class FeedDeleteCommand extends ExecutableCommand
{
    public  String msg;
    public long mid;
    public  int   fid;
    public  long  time;

    @Override
    public short getCommandCode()
    {
        return CMD;
    }

    public static final short CMD = 0x10;


    @Override
    public ResponseCommand createResponse()
    {
        // The reply is only an acknowledgement: rcode is fixed at 0, and no field of the reply
        // depends on whether execute ran.
        FeedDeleteReply reply = new FeedDeleteReply();
        reply.setSrcUid(AccountStore.getInstance().getUserId());
        reply.setDestUid(0);
        reply.rcode = 0;
        reply.mid = mid;
        reply.oid = AccountStore.getInstance().getOrgId();
        return reply;
    }

    @Override
    public void execute()
    {

        //  announce that this feed was deleted
        EventBus.getDefault().post(new FeedDeleteEvent(fid));
    }



    public static class FeedDeleteReply extends ResponseCommand
    {
        public long oid;
        public long mid;

        @Override
        public short getCommandCode()
        {
            return CMD;
        }

        public static final short CMD = 0x11;
    }



}

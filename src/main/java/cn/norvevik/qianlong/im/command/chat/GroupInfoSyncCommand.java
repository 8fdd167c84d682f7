/*
 * Handles a command-86 notice in the same way as command 87. It queues a FetchGroupInfoJob for the
 * sender's uid and replies with command 93, which carries the echoed mid and the current org id.
 * The reply is addressed from the logged-in user back to the sender.
 */
package cn.norvevik.qianlong.im.command.chat;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;
import cn.norvevik.qianlong.jobs.FetchGroupInfoJob;
import cn.norvevik.qianlong.session.AccountStore;

public class GroupInfoSyncCommand extends ExecutableCommand {
    public final static short CMD = 86;
    public long time;
    public long mid;

    @Override
    public void execute() {
        LBApplication.getInstance().getJobManager().addJobInBackground(new FetchGroupInfoJob(getSrcUid()));
    }

    @Override
    public ResponseCommand createResponse() {
        GroupInfoSyncResponse response = new GroupInfoSyncResponse();
        // mid is copied from the notice, so the reply refers to the same message id.
        response.mid = mid;
        response.oid = AccountStore.getInstance().getOrgId();
        response.setDestUid(getSrcUid());
        response.setSrcUid(AccountStore.getInstance().getUserId());
        return response;
    }

    @Override
    public short getCommandCode() {
        return CMD;
    }

    public static class GroupInfoSyncResponse extends ResponseCommand {

        public final static short CMD = (short)93;
        public long mid, oid;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }
}

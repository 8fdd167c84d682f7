/*
 * Reacts to a command-87 notice by queuing a background FetchGroupInfoJob for the sender's uid. It
 * then answers with command 94, which echoes the message id and carries the current org id. The
 * reply goes from the logged-in user back to the sender.
 */
package cn.norvevik.qianlong.im.command.chat;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;
import cn.norvevik.qianlong.jobs.FetchGroupInfoJob;
import cn.norvevik.qianlong.session.AccountStore;

public class GroupInfoFetchCommand extends ExecutableCommand {
    public final static short CMD = (short)87;
    public long time;
    public long mid;

    @Override
    public short getCommandCode() {
        return CMD;
    }

    @Override
    public void execute() {
        // The job is added in the background, so execute returns without waiting for the group
        // info to be fetched.
        LBApplication.getInstance().getJobManager().addJobInBackground(new FetchGroupInfoJob(getSrcUid()));
    }

    @Override
    public ResponseCommand createResponse() {
        GroupInfoFetchResponse response = new GroupInfoFetchResponse();
        response.mid = mid;
        response.oid = AccountStore.getInstance().getOrgId();
        response.setDestUid(getSrcUid());
        response.setSrcUid(AccountStore.getInstance().getUserId());
        return response;
    }

    public static class GroupInfoFetchResponse extends ResponseCommand {

        public final static short CMD = (short)94;
        public long mid, oid;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }
}

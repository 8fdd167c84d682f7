/*
 * Handles a command-339 sync notice by queuing a background job chosen by flg. A value of 1
 * refreshes the member list of oid, and 2 refreshes the org list for the current org. Any other
 * value queues nothing.
 */
package cn.norvevik.qianlong.im.command.chat;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;
import cn.norvevik.qianlong.jobs.FetchOrgListJob;
import cn.norvevik.qianlong.jobs.FetchOrgMemberListJob;
import cn.norvevik.qianlong.session.AccountStore;

public class OrgMemberSyncCommand extends ExecutableCommand {
    public final static short CMD = 339;

    // 1 = refresh members of oid, 2 = refresh the org list
    public int flg;
    public long time;
    public int oid;

    @Override
    public void execute() {
        if (flg == 1) {
            LBApplication.getInstance().getJobManager().addJobInBackground(new FetchOrgMemberListJob(oid));
        } else if (flg == 2) {
            // This branch ignores the received oid and uses the org id from AccountStore instead.
            LBApplication.getInstance().getJobManager().addJobInBackground(new FetchOrgListJob(AccountStore.getInstance().getOrgId()));
        }
    }

    @Override
    public ResponseCommand createResponse() {
        // Unlike the other notices in this package, no reply command is built here.
        return null;
    }

    @Override
    public short getCommandCode() {
        return CMD;
    }
}

/*
 * Refreshes one chat group's info by running a synchronous GroupInfoRequest for the group id given
 * at construction.
 */
package cn.norvevik.qianlong.jobs;

import cn.norvevik.qianlong.http.chat.GroupInfoRequest;

public class FetchGroupInfoJob extends FetchJob {
    private final long groupId;

    public FetchGroupInfoJob(long groupId) {
        this.groupId = groupId;
    }

    @Override
    public void onRun() throws Throwable {
        new GroupInfoRequest(groupId).execute();
    }
}

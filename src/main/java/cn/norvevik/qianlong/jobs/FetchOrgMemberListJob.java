/*
 * Reloads the member list of one org with a synchronous OrgMemberRequest; a thrown failure ends
 * the job without a retry.
 */
package cn.norvevik.qianlong.jobs;

import cn.norvevik.qianlong.http.org.OrgMemberRequest;

public class FetchOrgMemberListJob extends FetchJob {
    private final int orgId;

    public FetchOrgMemberListJob(int orgId) {
        this.orgId = orgId;
    }

    @Override
    public void onRun() throws Throwable {
        new OrgMemberRequest(orgId).execute();
    }
}

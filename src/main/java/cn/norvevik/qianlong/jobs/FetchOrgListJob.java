package cn.norvevik.qianlong.jobs;

import cn.norvevik.qianlong.http.org.OrgListRequest;
import cn.norvevik.qianlong.http.org.OrgRequest;

/**
 * Refreshes the org tree of the given org and the list of orgs the user has joined.
 */
public class FetchOrgListJob extends FetchJob {
    private final int orgId;

    public FetchOrgListJob(int orgId) {
        this.orgId = orgId;
    }

    @Override
    public void onRun() throws Throwable {
        new OrgRequest(orgId).execute();
        new OrgListRequest().execute();
    }
}

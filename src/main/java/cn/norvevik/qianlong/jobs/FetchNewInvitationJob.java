package cn.norvevik.qianlong.jobs;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.activeandroid.query.Select;

import java.util.List;

import cn.norvevik.qianlong.IntentActions;
import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.http.login.InvitationVerifyRequest;
import cn.norvevik.qianlong.http.org.OrgListRequest;
import cn.norvevik.qianlong.model.SuperOrg;

/**
 * An org invited the signed-in user. The invitation code is checked, the joined orgs are reloaded,
 * and the org the message names is offered through the NEW_INVITATION broadcast, whose extras
 * LinkedBeActivity.NewInvitationDialog reads. Nothing is offered when no stored org is named.
 */
public class FetchNewInvitationJob extends FetchJob {
    private final String code;
    private final String mobile;
    private final String msg;

    public FetchNewInvitationJob(String code, String mobile, String msg) {
        this.code = code;
        this.mobile = mobile;
        this.msg = msg;
    }

    @Override
    public void onRun() throws Throwable {
        if (mobile != null) {
            new InvitationVerifyRequest(code, mobile).execute();
        }
        new OrgListRequest().execute();
        if (msg == null) {
            return;
        }
        // The longest matching name wins, so an org whose name contains another's is not mistaken.
        SuperOrg invited = null;
        List<SuperOrg> orgs = new Select().from(SuperOrg.class).execute();
        for (SuperOrg org : orgs) {
            if (org.orgName != null && org.orgName.length() > 0 && msg.contains(org.orgName)
                    && (invited == null || org.orgName.length() > invited.orgName.length())) {
                invited = org;
            }
        }
        if (invited != null) {
            Intent intent = new Intent(IntentActions.ACTION_NEW_INVITATION);
            intent.putExtra(IntentActions.EXTRA_MSG, msg);
            intent.putExtra(IntentActions.EXTRA_ORG_NAME, invited.orgName);
            intent.putExtra(IntentActions.EXTRA_JSON, invited.json);
            LocalBroadcastManager.getInstance(LBApplication.getInstance()).sendBroadcast(intent);
        }
    }
}

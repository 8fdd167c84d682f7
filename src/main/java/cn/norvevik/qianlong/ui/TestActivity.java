/*
 * Debug screen whose click handlers, bound from its layout, each post one request or run a
 * hand-built chat notification. Most handlers first delete the Timestamp2 entry under a token made
 * of an interface prefix plus the current user or org id from AccountStore, then post the matching
 * request. The two feed handlers and dataInsertTest post without deleting anything.
 */
package cn.norvevik.qianlong.ui;

import android.os.Bundle;
import android.view.View;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.feed.LastFeedRequest;
import cn.norvevik.qianlong.http.feed.SecretaryFeedsRequest;
import cn.norvevik.qianlong.http.org.OrgListRequest;
import cn.norvevik.qianlong.http.org.OrgMemberRequest;
import cn.norvevik.qianlong.http.org.OrgRequest;
import cn.norvevik.qianlong.http.user.BizCardRequest;
import cn.norvevik.qianlong.http.user.MeRequest;
import cn.norvevik.qianlong.im.command.chat.ChatMessageNotifyCommand;
import cn.norvevik.qianlong.im.model.RawMsgObject;
import cn.norvevik.qianlong.im.model.SpeakerInfo;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.session.AccountStore;

import java.util.HashMap;

public class TestActivity extends LinkedBeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }

    /**
     * The token here is the bare prefix with no id appended, unlike the other handlers.
     */
    public void onLoadOrgListClick(View view){
        Timestamp2.deleteByToken("OrgListInterface-");
        new OrgListRequest().post();
    }

    /**
     * Fakes an incoming notification from user 492 to user 766 carrying a type-14 message object
     * with fid, image, title and text fields, then executes the command directly.
     */
    public void onNewInvitationClick(View view){
        ChatMessageNotifyCommand command = new ChatMessageNotifyCommand();
        command.setSrcUid(492);
        command.setDestUid(766);
        // mid is in milliseconds while time is in seconds; a clock value of 12345678 ms gives mid
        // 12345678 and time 12345.
        command.mid = System.currentTimeMillis();
        command.time = System.currentTimeMillis() / 1000;

        SpeakerInfo spk = new SpeakerInfo();
        // The speaker uid matches the source uid set above.
        spk.uid = 492;

        command.spkinfo = spk;

        RawMsgObject msg = new RawMsgObject();
        msg.objtyp = 14;
        msg.data = new HashMap<>();
        msg.data.put("fid", "3752");
        msg.data.put("imgurl", "http://203.0.113.49:8888/group1/M00/00/52/wKgBMVS14MiuEvoVAADUlReve-U223.jpg");
        msg.data.put("title", "大吃一顿");
        msg.data.put("txt", "大病初愈");
        command.msg = msg;

        command.execute();
    }

    public void onMeClick(View view){
        Timestamp2.deleteByToken("MeInterface-" + AccountStore.getInstance().getUserId());
        new MeRequest().post();
    }

    public void onCardClick(View view){
        int uid = AccountStore.getInstance().getUserId();
        Timestamp2.deleteByToken("BizCardInterface-" + uid);
        new BizCardRequest(uid).post();
    }

    public void loadCurrentOrgMembers(View view){
        int orgId = AccountStore.getInstance().getOrgId();
        Timestamp2.deleteByToken("OrgMemberInterface-" + orgId);
        new OrgMemberRequest(orgId).post();
    }

    public void loadCurrentOrgList(View view){
        int orgId = AccountStore.getInstance().getOrgId();
        Timestamp2.deleteByToken("OrgInterface-" + orgId);
        new OrgRequest(orgId).post();
    }

    public void loadLastFeedsClick(View view){
        int orgId = AccountStore.getInstance().getOrgId();
        new LastFeedRequest(orgId).post();
    }

    public void loadLastSecretaryFeedsClick(View view){
        int orgId = AccountStore.getInstance().getOrgId();
        new SecretaryFeedsRequest(orgId).post();
    }

    /**
     * Same org id as loadCurrentOrgMembers, but it uses the two-argument constructor with false
     * and does not delete the Timestamp2 entry first.
     */
    public void dataInsertTest(View view){
        int orgId = AccountStore.getInstance().getOrgId();
        new OrgMemberRequest(orgId,false).post();
    }
}

/*
 * Invites a member into the current organization with a GET to /user/invite, sending the org id
 * and user id read from AccountStore along with the invitee's id. When the reply code is 0 or
 * USER_ALREADY_INVITED, the matching local OrgMember row is set to state 1 and observers of both
 * member content URIs are notified so their lists reload.
 */
package cn.norvevik.qianlong.http.login;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.session.AccountStore;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Update;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * 邀请新成员
 */
public class InviteRequest extends HttpRequest<InviteRequest.InviteResponse> {

  final int inviteeId;

  public InviteRequest(int inviteeId) {
    this.inviteeId = inviteeId;
  }

  @Override protected InviteResponse prepareAndExecuteRequest() {
    InviteInterface ii = getRestAdapter().create(
        InviteInterface.class);
    int userId = AccountStore.getInstance().getUserId();
    return ii.getResponse(AccountStore.getInstance().getOrgId(), userId, inviteeId);
  }

  @Override protected void onSuccess(InviteResponse response) {
    // An already-invited reply is handled like success, so the local row still ends in state 1;
    // any other code leaves it untouched.
    if (response.errcode == 0 || response.errcode == HttpResponse.Code.USER_ALREADY_INVITED) {
      // 把state置为1
      new Update(OrgMember.class)
          .set("om_state=1")
          .where("om_user_id=? and om_top_org_id=?", inviteeId, AccountStore.getInstance().getOrgId())
          .execute();

      // Two URIs are notified, the custom member-list URI and the ActiveAndroid provider URI for
      // the table, so observers registered on either refresh.
      Cache.getContext()
          .getContentResolver()
          .notifyChange(OrgMember.CONTENT_ORG_MEMBERS_URI, null);
      Cache.getContext()
          .getContentResolver()
          .notifyChange(ContentProvider.createUri(OrgMember.class, null), null);
    }
  }

  public static class InviteResponse extends HttpResponse {
  }

  public interface InviteInterface {

    @GET("/user/invite")
    public InviteResponse getResponse(@Query("orgId") int orgId, @Query("userId") int orgUserId,
        @Query("inviteeId") int inviteeId);
  }
}

/*
 * Downloads the members of one organization page by page and merges them into the local org member
 * and user tables. prepareAndExecuteRequest builds the query from the stored timestamp, the page
 * number and the page size. handleResponse runs onSuccess for each page; while pages remain, it
 * starts a request for the next page on a new thread, so the success event and the feed
 * notification are posted only after the last page. onSuccess applies the changed list, saves
 * members and stores the new timestamp with the last page.
 */
package cn.norvevik.qianlong.http.org;

import android.text.TextUtils;
import android.util.Log;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.session.AccountStore;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.activeandroid.util.SQLiteUtils;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class OrgMemberRequest extends HttpRequest<OrgMemberRequest.OrgMemberResponse> {
  private final int orgId;
  private Integer pageNumber;
  /**
   * Sent with every page; nothing here changes it from 200.
   */
  private Integer pageSize = 200;
  private String requestCode;
  private String token;
  private Long ts;
  /**
   * When false the stored timestamp is not sent, so the server returns the full list, yet
   * onSuccess still treats the sync as incremental if a non-zero timestamp is stored.
   */
  private boolean hasTs = true;

  public OrgMemberRequest(int orgId) {
    this.orgId = orgId;
  }

  public OrgMemberRequest(int orgId, boolean hasTs) {
    this.orgId = orgId;
    this.hasTs = hasTs;
  }

  public OrgMemberRequest(int orgId, String requestCode) {
    this.orgId = orgId;
    this.requestCode = requestCode;
  }

  /**
   * One page of members; pageNumber and pageCount drive the paging in handleResponse.
   */
  public static class MemberList {
    public int pageNumber;

    @SerializedName(value = "pages")
    public int pageCount;

    List<OrgMember> result;
  }

  @Override
  protected OrgMemberResponse prepareAndExecuteRequest() {
    this.token = "OrgMemberInterface-" + orgId;
    ts = Timestamp2.findTs(token);

    Map<String,Object> params = new HashMap<>();
    // A missing timestamp becomes 0, which onSuccess reads as a first, full sync.
    if (ts == null) {
      ts = (long)0;
    }
    if (hasTs && ts != 0) {
      params.put("ts", ts);
    }
    if (pageNumber != null) {
      params.put("pageNumber", pageNumber);
    }
    if (pageSize != null) {
      params.put("pageSize", pageSize);
    }
    params.put("userId", AccountStore.getInstance().getUserId());
    return getRestAdapter().create(OrgMemberInterface.class).getResponse(orgId, params);
  }

  @Override
  public void handleResponse(final OrgMemberResponse response) {
    if (response.errcode == 0) {
      onSuccess(response);
      // A response without a member page is treated as page 0 of 0, which ends the paging below.
      if (response.members == null) {
        response.members = new MemberList();
        response.members.pageNumber = 0;
        response.members.pageCount = 0;
      }
      // For example, page 1 of 3 starts a request for page 2, while page 3 of 3, or a pageCount of
      // 0, ends the chain.
      if (response.members.pageNumber != response.members.pageCount && response.members.pageCount != 0) {
        // more pages left: request the next one on a new thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The follow-up keeps requestCode and hasTs, so later pages are asked like the
                // first.
                OrgMemberRequest request = new OrgMemberRequest(orgId);
                if (!TextUtils.isEmpty(requestCode)) {
                  request = new OrgMemberRequest(orgId, requestCode);
                }
                request.hasTs = hasTs;
                request.pageNumber = response.members.pageNumber + 1;
                request.execute();
              }
          }).start();
      } else {
        EventBus.getDefault().post(response);
        Cache.getContext().getContentResolver().notifyChange(Feed.CONTENT_FEEDS_URI, null);
      }
    } else {
      // When the server gives no message, one is looked up from the error code before the failure
      // is reported and posted.
      if (TextUtils.isEmpty(response.errmsg)) {
        Log.w("Retrofit", "服务器没有返回对应的错误消息提示:code-" + response.errcode);
        response.errmsg = HttpResponse.getErrMsg(response.errcode);

      }
      onFailure(response);
      EventBus.getDefault().post(response);
    }
  }

  @Override
  protected void onSuccess(OrgMemberResponse orgMemberResponse) {
    // The requestCode given at construction is copied onto the response, so the posted event
    // carries it.
    orgMemberResponse.requestCode = requestCode;
    MemberList page = orgMemberResponse.members;
    List<OrgMember> members = orgMemberResponse.members != null ? orgMemberResponse.members.result : null;
    if (members == null) {
      members = Collections.emptyList();
    }
    List<Changed> changeds = orgMemberResponse.changeds;
    if (changeds == null) {
      changeds = Collections.emptyList();
    }
    int org_id = AccountStore.getInstance().getOrgId();

    ActiveAndroid.beginTransaction();
    try {
      // Counts the local users already under the account's current org; more than one switches the
      // merge below to per-member lookups.
      int count = SQLiteUtils.intQuery("select count(_id) from users where user_top_org_id=" + org_id, null);
      // Moves and removals are applied only on an incremental sync; an entry with a zero fromOrgId
      // or userId is skipped, and a zero toOrgId deletes the membership instead of moving it.
      if (ts != 0) {
        for (Changed changed : changeds) {
          if (changed.fromOrgId != 0 && changed.userId != 0) {
            if (changed.toOrgId != 0) {
              new Update(OrgMember.class).set("om_org_id=?", changed.toOrgId).where("om_user_id=? and om_org_id=?",
                  changed.userId, changed.fromOrgId).execute();
            } else {
              new Delete().from(OrgMember.class).where("om_user_id=? and om_org_id=?", changed.userId, changed.fromOrgId)
                  .execute();
            }
          }
        }
      }
      if (count > 1) {
        for (OrgMember member : members) {
          // Existing rows are matched on user id and org id; a member not found locally during an
          // incremental sync is marked isNew.
          OrgMember e = new Select().from(OrgMember.class)
              .where("om_user_id=? and om_org_id=?", member.userId.intValue(), member.orgId.intValue()).executeSingle();
          member.topOrgId = org_id;
          if (e == null) {
            if (ts != 0) {
              member.isNew = 1;
            }
            member.save();
          } else {
            e.update(member);
            // The member takes the stored row's id, so it refers to that row from here on.
            member.setId(e.getId());
          }
          // Members in state 3 or 4 are removed from the org member table, but saveToUsers(false)
          // still runs for them.
          if (member.state == 4 || member.state == 3) {
            if (e != null) {
              e.delete();
            } else {
              member.delete();
            }
          }
          member.saveToUsers(false);
        }
      } else {
        // With at most one local user, members in state 3 or 4 are skipped and the rest are saved
        // without any lookup.
        for (OrgMember member : members) {
          if (member.state != 4 && member.state != 3) {
            member.topOrgId = org_id;
            member.save();
            member.saveToUsers(true);
          }
        }
      }
      // Saved with the last page only: the pages after the first are asked like the first.
      if (!ts.equals(orgMemberResponse.ts) && (page == null || page.pageNumber == page.pageCount || page.pageCount == 0)) {
        Timestamp2.saveTimestamp(orgMemberResponse.ts, token);
      }
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  @Override
  protected void onFailure(OrgMemberResponse failure) {
    // Failures carry the requestCode as well, matching what onSuccess does.
    failure.requestCode = requestCode;
    super.onFailure(failure);
  }

  public static interface OrgMemberInterface {
    @GET("/v2/org/{orgId}/members")
    OrgMemberResponse getResponse(@Path("orgId") int orgId, @QueryMap Map<String, Object> params);
  }

  public static class OrgMemberResponse extends HttpResponse {
    public Long ts;
    public MemberList members;
    @SerializedName(value = "changed")
    public List<Changed> changeds;
    public String requestCode;

    @Override
    public String toString() {
      return "OrgMemberResponse{" +
        "ts=" + ts +
        ", members=" + members +
        ", changeds=" + changeds +
        ", requestCode='" + requestCode + '\'' +
        '}';
    }
  }

  /**
   * One membership change from the response's changed list, applied in onSuccess.
   */
  public static class Changed {
    public int fromOrgId;
    public int userId;
    public int toOrgId;
  }
}

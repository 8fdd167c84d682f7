/*
 * Fetches one organization with its nested sub-organizations and stores the tree locally.
 * prepareAndExecuteRequest sends the stored timestamp when it is non-zero. onSuccess wraps the
 * single returned organization in a list and walks it with updateOrgs inside one transaction.
 * Enabled orgs are saved, disabled ones are deleted with their member rows on an incremental sync,
 * and the new timestamp is recorded.
 */
package cn.norvevik.qianlong.http.org;

import android.util.Log;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.model.Organization;
import cn.norvevik.qianlong.model.Timestamp2;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class OrgRequest extends HttpRequest<OrgRequest.OrgResponse> {
  private final int orgId;
  private String requestCode;
  private String token;
  /**
   * Read in prepareAndExecuteRequest; updateOrgs uses it to tell an incremental sync from a full
   * one.
   */
  private Long ts;

  public OrgRequest(int orgId) {
    this.orgId = orgId;
  }

  public OrgRequest(int orgId, String requestCode) {
    this.orgId = orgId;
    this.requestCode = requestCode;
  }

  @Override
  protected OrgResponse prepareAndExecuteRequest() {
    Log.i("OrgRequest", "Thread_id=" + Thread.currentThread().getId());
    this.token = "OrgInterface-" + orgId;

    Map<String, Object> params = new HashMap();

    ts = Timestamp2.findTs(token);
    if (ts != null && ts != 0) {
      params.put("ts", ts);
    }

    return getRestAdapter().create(OrgInterface.class).getOrgResponse(orgId, params);
  }

  @Override
  protected void onFailure(OrgResponse failure) {
    failure.requestCode = requestCode;
    super.onFailure(failure);
  }

  @Override
  protected void onSuccess(OrgResponse orgResponse) {
    orgResponse.requestCode = requestCode;
    // A null organization leaves the list empty, so only the timestamp is saved.
    List<Organization> organizations = new ArrayList<>();
    if (orgResponse.organizations != null) {
      organizations.add(orgResponse.organizations);
    }
    ActiveAndroid.beginTransaction();
    try {
      updateOrgs(organizations);
      Timestamp2.saveTimestamp(orgResponse.ts, token);
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  private void updateOrgs(List<Organization> orgs) {
    for (Organization org : orgs) {
      // On a full sync, with no or zero timestamp, a disabled org is only skipped and nothing is
      // deleted.
      if ((ts != null) && (ts != 0) && org.disabled == 1) {
          deleteOrgAndItsMembers(org.orgId);
      } else if (org.disabled != 1) {
          org.save();
      }

      if (org.subOrgs != null) {
        // Recursion visits every level of sub-organizations, including those under a disabled org.
        updateOrgs(org.subOrgs);
      }
    }
  }

  private void deleteOrgAndItsMembers(int id) {
    // Removes the org row and every org member row with that org id; sub-org rows are handled by
    // the recursion in updateOrgs.
    new Delete().from(Organization.class).where("o_org_id=" + id).execute();
    new Delete().from(OrgMember.class).where("om_org_id=" + id).execute();
  }

  static public interface OrgInterface {
    @GET("/org/{orgId}")
    OrgResponse getOrgResponse(@Path("orgId") Integer orgId, @QueryMap Map<String, Object> params);
  }

  static public class OrgResponse extends HttpResponse {
    public Long ts;
    public Organization organizations;
    public String requestCode;

    @Override
    public String toString() {
      return "OrgResponse{" +
        "ts=" + ts +
        ", organizations=" + organizations +
        ", requestCode='" + requestCode + '\'' +
        '}';
    }
  }
}

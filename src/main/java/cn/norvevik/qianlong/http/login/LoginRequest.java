/*
 * Logs in with a form POST to /user/login carrying the space-stripped account, the password and a
 * device id. On success it switches the local ActiveAndroid database to one named after the
 * returned user id. It then saves the account to shared preferences, stores the user id, client id
 * and client secret, and posts an AccessTokenRequest to get a token with those credentials. The
 * response model also carries the user's organizations with their welcome and timeline data.
 */
package cn.norvevik.qianlong.http.login;

import android.content.Context;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.session.AccessTokenStore;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.DeviceIdGenerator;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class LoginRequest extends HttpRequest<LoginRequest.LoginResponse> {

  private final String username;
  private final String password;

  public LoginRequest(String account, String password) {
    // 去掉账号中的所有空格
    username = account.replaceAll(" ", "");
    this.password = password;
  }

  /**
   * Any stored OAuth token is cleared before the call, so no token from an earlier account
   * survives into this session whatever the outcome; a fresh device id is generated on each
   * execution and sent as uuid.
   */
  @Override protected LoginResponse prepareAndExecuteRequest() {
    // 清空 OAuth-token 信息
    AccessTokenStore.getInstance().clear();

    String uuid = new DeviceIdGenerator(LBApplication.instance).generate().toString();
    Map<String, Object> map = new HashMap<>();
    map.put("username", username);
    map.put("password", password);
    map.put("uuid", uuid);
    return getRestAdapter().create(LoginInterface.class)
        .getResponse(map);
  }

  /**
   * The open database is disposed and reopened under the user id, e.g. userId 1024 opens a
   * database named "1024", so each account keeps its own local data.
   */
  @Override protected void onSuccess(LoginResponse response) {
    // 切换数据库，使用userId命名
    ActiveAndroid.dispose();
    ActiveAndroid.initialize(new Configuration.Builder(LBApplication.instance).setDatabaseName("" + response.userId.intValue()).create(), false);

    // 把账号记录到sp中
    LBApplication.instance.getSharedPreferences("spf-account", Context.MODE_PRIVATE).edit().putString("account", username).commit();

    // 存储 userId
    AccountStore.getInstance().setUserId(response.userId);

    // 存储 clientId 和 clientSecret
    AccessTokenStore.getInstance().saveClientId(response.clientId);
    // The client id and secret must be saved before the token request below, because
    // AccessTokenRequest reads its credentials from AccessTokenStore.
    AccessTokenStore.getInstance().saveClientSecret(response.clientSecret);

    AccessTokenRequest accessTokenRequest = new AccessTokenRequest();
    // No pending request is attached, so nothing else is executed once the token arrives.
    accessTokenRequest.post();
  }

  @Override protected boolean needAuthorized() {
    return false;
  }

  public static class LoginResponse extends HttpResponse {
    public Integer userId;

    public String clientId;

    public String clientSecret;

    /**
     * Bound to the JSON key "organzations".
     */
    @SerializedName("organzations") public List<Organization> organizations;

    public static class Organization {

      @SerializedName("id") public Integer orgId;

      public Integer orgUserId;

      public String realname;

      public String orgName;

      /**
       * Several fields read JSON keys that differ from their Java names, e.g. catPic fills banner
       * and typeOrgName fills feedTabNameOrg.
       */
      @SerializedName("catPic") public String banner;

      public String logo;

      public Welcome welcome;

      public List<Timeline> timeline;

      /**
       * A primitive int, so a reply without this key leaves it at 0.
       */
      public int isDisabled;

      @SerializedName("typeOrgName") public String feedTabNameOrg;

      @SerializedName("typeMemName") public String feedTabNameUser;

      @Override public String toString() {
        return "Organization{"
            + "orgId="
            + orgId
            + ", orgUserId="
            + orgUserId
            + ", realname='"
            + realname
            + '\''
            + ", orgName='"
            + orgName
            + '\''
            + ", banner='"
            + banner
            + '\''
            + ", logo='"
            + logo
            + '\''
            + ", welcome="
            + welcome
            + ", timeline="
            + timeline
            + ", isDisabled="
            + isDisabled
            + ", feedTabNameOrg='"
            + feedTabNameOrg
            + '\''
            + ", feedTabNameUser='"
            + feedTabNameUser
            + '\''
            + '}';
      }
    }

    public static class Welcome {

      @SerializedName("pic") public String image;

      public String content;

      @SerializedName("btn") public String btnText;
    }

    public static class Timeline {

      public Long updatedTime;

      public String description;
    }
  }

  public interface LoginInterface {

    @FormUrlEncoded @POST("/user/login") public LoginResponse getResponse(
        @FieldMap Map<String, Object> map);
  }
}

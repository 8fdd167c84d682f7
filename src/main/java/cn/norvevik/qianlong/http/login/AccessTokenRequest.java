/*
 * Obtains an OAuth client-credentials token with a GET to /oauth/token, using the client id and
 * Authorization value held by AccessTokenStore, then saves the token with an absolute expiry time.
 * It can carry one pending request. On success that request is executed now that a token is
 * stored. On failure the pending request is given a response with the same error code and message,
 * and a 401 also posts an UnauthorizedEvent.
 */
package cn.norvevik.qianlong.http.login;

import cn.norvevik.qianlong.event.UnauthorizedEvent;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.session.AccessTokenStore;
import cn.norvevik.qianlong.session.AccessTokenStore.AccessToken;

import de.greenrobot.event.EventBus;

import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Query;

public class AccessTokenRequest extends HttpRequest<AccessTokenRequest.AccessTokenResponse> {

  /** 若该字段非空，获取token成功后自动执行该请求 */
  private HttpRequest request;

  public AccessTokenRequest() {

  }

  public AccessTokenRequest(HttpRequest<?> request) {
    this.request = request;
  }

  @Override protected AccessTokenResponse prepareAndExecuteRequest() {
    String userName = AccessTokenStore.getInstance().getClientId();
    String password = AccessTokenStore.getInstance().getBasicAuthHeader();
    return getRestAdapter().create(AccessTokenInterface.class)
        .getAccessTokenResponse(password, "client_credentials", userName, "read write");
  }

  @Override protected void onSuccess(AccessTokenResponse response) {
    // expires_in is in seconds and is turned into an absolute time in milliseconds, e.g. 7200
    // becomes now + 7,200,000 ms.
    AccessToken accessToken = new AccessToken(response.access_token,
        response.expires_in * 1000L + System.currentTimeMillis());
    AccessTokenStore.getInstance().saveToken(accessToken);
    if (request != null) {
      request.execute();
      request = null;
    }
  }

  @Override protected void onFailure(AccessTokenResponse response) {
    // 失败原因为“401”时，发送未授权事件
    if (response.errcode == HttpResponse.Code.UNAUTHORIZED) {
      UnauthorizedEvent event = new UnauthorizedEvent(response.errcode, response.errmsg);
      EventBus.getDefault().post(event);
    }

    if (request != null) {
      // Builds an empty response of the pending request's own type so that the failure runs
      // through that request's normal response handling.
      HttpResponse response1 = request.newResponseInstanceManual();
      response1.errcode = response.errcode;
      response1.errmsg = response.errmsg;
      request.handleResponse(response1);
      request = null;
    }
  }

  /**
   * No stored token is needed, since this request is the one that obtains it.
   */
  @Override protected boolean needAuthorized() {
    return false;
  }

  public static class AccessTokenResponse extends HttpResponse {
    public String token_type;

    public String access_token;

    public Long expires_in;

    public String scope;
  }

  public interface AccessTokenInterface {

    @GET("/oauth/token") AccessTokenResponse getAccessTokenResponse(
        @Header("Authorization") String authorization,
        @Query("grant_type") String grant_type,
        @Query("client_id") String client_id,
        @Query("scope") String scope);
  }
}

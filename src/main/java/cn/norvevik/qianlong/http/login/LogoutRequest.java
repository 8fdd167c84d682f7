/*
 * Tells the server the current user has logged out with a GET to /user/logout, sending the user id
 * from AccountStore and a type of 2.
 */
package cn.norvevik.qianlong.http.login;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.session.AccountStore;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * 通知服务器已退出登陆
 */
public class LogoutRequest extends HttpRequest<LogoutRequest.LogoutResponse> {

  final int type;

  final int userId; // 当前登录者userid

  public LogoutRequest() {
    this.type = 2;
    // The user id is read when the request is built, not when it is sent.
    userId = AccountStore.getInstance().getUserId();
  }

  /**
   * The literal 2 is sent as type, the same value held in the type field.
   */
  @Override protected LogoutResponse prepareAndExecuteRequest() {
    return getRestAdapter().create(LogoutInterface.class)
      .getResponse(userId, 2);
  }

  public static class LogoutResponse extends HttpResponse {

  }

  public interface LogoutInterface {

    @GET("/user/logout") public LogoutResponse getResponse(@Query("userId") int userId,
        @Query("type") int type);
  }
}

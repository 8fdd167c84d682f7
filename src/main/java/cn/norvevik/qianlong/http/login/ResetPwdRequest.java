/*
 * Sets a new password for an account with a form POST to /user/resetpwd, sending username and
 * password as separate form fields without authorization.
 */
package cn.norvevik.qianlong.http.login;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

// 重置密码
public class ResetPwdRequest extends HttpRequest<ResetPwdRequest.ResetPwdResponse> {

  private final String username;
  private final String password;

  public ResetPwdRequest(String account, String password) {
    // All spaces are removed from the account, e.g. "138 0000 0000" becomes "13800000000", the
    // same normalization login and registration apply.
    this.username = account.replaceAll(" " ,"");
    this.password = password;
  }

  @Override protected ResetPwdResponse prepareAndExecuteRequest() {
    return getRestAdapter().create(ResetPwdInterface.class)
        .getResponse(username, password);
  }

  @Override protected boolean needAuthorized() {
    return false;
  }

  public static class ResetPwdResponse extends HttpResponse {
  }

  public interface ResetPwdInterface {

    @FormUrlEncoded @POST("/user/resetpwd") public ResetPwdResponse getResponse(
        @Field("username") String username, @Field("password") String password);
  }
}

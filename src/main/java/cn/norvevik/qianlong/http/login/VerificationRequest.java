/*
 * Requests an authentication code for a mobile number through GET /user/sendauthcode without
 * authorization. The one-argument constructor fixes type to 2, while the two-argument one passes
 * any type through unchanged.
 */
package cn.norvevik.qianlong.http.login;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * 申请验证码，验证身份
 *
 * 注册验证
 */
public class VerificationRequest extends HttpRequest<VerificationRequest.VerificationResponse> {

  private final String mobile;

  private final int type;

  public VerificationRequest(String mobile) {
    this.mobile = mobile.replaceAll(" ",""); // 去掉所有空格
    this.type = 2;
  }

  public VerificationRequest(String mobile, int type) {
    this.mobile = mobile.replaceAll(" ","");
    this.type = type;
  }

  /**
   * The stored, space-stripped mobile and the type are sent as the query parameters mobile and
   * type.
   */
  @Override protected VerificationResponse prepareAndExecuteRequest() {
    return getRestAdapter().create(VerificationInterface.class)
        .getResponse(mobile, type);
  }

  @Override protected boolean needAuthorized() {
    return false;
  }

  public static class VerificationResponse extends HttpResponse {

  }

  public interface VerificationInterface {

    @GET("/user/sendauthcode") public VerificationResponse getResponse(@Query("mobile") String mobile, @Query("type") int type);
  }
}

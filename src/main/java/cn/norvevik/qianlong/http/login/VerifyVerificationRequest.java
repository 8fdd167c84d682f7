/*
 * Checks a received code against a mobile number with GET /user/identifycode, without
 * authorization; the result comes back only through the shared error code and message.
 */
package cn.norvevik.qianlong.http.login;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import retrofit.http.GET;
import retrofit.http.Query;

// 验证验证码
public class VerifyVerificationRequest
    extends HttpRequest<VerifyVerificationRequest.VerifyVerificationResponse> {

  private final String mobile;
  private final String code;

  public VerifyVerificationRequest(String mobile, String code) {
    this.mobile = mobile.replaceAll(" ", "");
    // Only the mobile is stripped of spaces; the code is sent exactly as given.
    this.code = code;
  }

  @Override protected VerifyVerificationResponse prepareAndExecuteRequest() {
    return getRestAdapter().create(VerifyVerificationInterface.class)
        .getResponse(mobile, code);
  }

  @Override protected boolean needAuthorized() {
    return false;
  }

  public static class VerifyVerificationResponse extends HttpResponse {
  }

  public interface VerifyVerificationInterface {

    @GET("/user/identifycode")
    public VerifyVerificationResponse getResponse(@Query("mobile") String mobile,
        @Query("code") String code);
  }
}

/*
 * Asks the server to send an authentication code to a mobile number through GET
 * /user/sendauthcodev25, always with type 1 and without authorization.
 */
package cn.norvevik.qianlong.http.login;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import retrofit.http.GET;
import retrofit.http.Query;

public class VerificationCodeRequest
    extends HttpRequest<VerificationCodeRequest.VerificationCodeResponse> {

  private final String mobile;
  private final int type;

  public VerificationCodeRequest(String mobile) {
    // Spaces are removed, so "138 0000 0000" is sent as "13800000000".
    this.mobile = mobile.replaceAll(" ", "");
    this.type = 1;
  }

  @Override protected VerificationCodeResponse prepareAndExecuteRequest() {
    return getRestAdapter().create(VerificationInterface.class)
        .getResponse(mobile, type);
  }

  @Override protected boolean needAuthorized() {
    return false;
  }

  public static class VerificationCodeResponse extends HttpResponse {

  }

  public interface VerificationInterface {

    @GET("/user/sendauthcodev25") public VerificationCodeResponse getResponse(@Query("mobile") String mobile,
        @Query("type") int type);
  }
}

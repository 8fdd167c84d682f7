/*
 * Checks an invitation code for a mobile number with a GET to /user/identifycodev25, sent without
 * authorization; the reply carries only the shared error code and message.
 */
package cn.norvevik.qianlong.http.login;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * 邀请码验证
 */
public class InvitationVerifyRequest
    extends HttpRequest<InvitationVerifyRequest.InvitationVerifyResponse> {



  final String code;
  final String mobile;

  public InvitationVerifyRequest(String code, String mobile) {
    this.code = code;
    // All spaces are removed from the number, e.g. "138 0000 0000" becomes "13800000000"; a null
    // mobile throws here.
    this.mobile = mobile.replaceAll(" ","");
  }

  @Override protected InvitationVerifyResponse prepareAndExecuteRequest() {
    return getRestAdapter().create(ValidationVerifyInterface.class)
        .getResponse(code, mobile);
  }

  @Override protected boolean needAuthorized() {
    return false;
  }

  public static class InvitationVerifyResponse extends HttpResponse {
  }

  public interface ValidationVerifyInterface {

    @GET("/user/identifycodev25") public InvitationVerifyResponse getResponse(@Query("code") String code,
        @Query("mobile") String mobile);
  }
}

/*
 * Registers a new account with a form POST to /user/registerv25 carrying the space-stripped
 * account, the password and a device id, without authorization; the reply has only the shared
 * error fields.
 */
package cn.norvevik.qianlong.http.login;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.util.DeviceIdGenerator;

import java.util.HashMap;
import java.util.Map;

import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * 注册
 */
public class RegisterRequest extends HttpRequest<RegisterRequest.RegisterResponse> {

  final String username;

  final String password;

  final String uuid;

  public RegisterRequest(String account, String password) {
    // 去掉账号中的所有空格
    this.username = account.replaceAll(" ", "");
    this.password = password;
    // The device id is generated once here at construction, whereas LoginRequest generates it on
    // each execution.
    this.uuid = new DeviceIdGenerator(LBApplication.instance).generate()
        .toString();
  }

  @Override protected RegisterResponse prepareAndExecuteRequest() {
    RegisterInterface ri = getRestAdapter().create(RegisterInterface.class);
    // Each map key becomes a form field name in the encoded body.
    Map<String, Object> map = new HashMap<>();
    map.put("username", username);
    map.put("password", password);
    map.put("uuid", uuid);
    return ri.getResponse(map);
  }

  @Override protected boolean needAuthorized() {
    return false;
  }

  public static class RegisterResponse extends HttpResponse {

  }

  public interface RegisterInterface {

    @FormUrlEncoded @POST("/user/registerv25") RegisterResponse getResponse(
        @FieldMap Map<String, Object> map);
  }
}

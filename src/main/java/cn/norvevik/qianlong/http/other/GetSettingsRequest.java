/*
 * Fetches the current user's push settings from the server and copies the three alert flags into
 * NotificationSettings.
 */
package cn.norvevik.qianlong.http.other;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.NotificationSettings;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Description:  获取推送设置
 */
public class GetSettingsRequest extends HttpRequest<GetSettingsRequest.GetSettingsResponse> {
    @Override
    protected GetSettingsResponse prepareAndExecuteRequest() {
        // The user id goes into the URL path, so the call is made for whoever is logged in when
        // the request runs, not when it is built.
        int userId = AccountStore.getInstance().getUserId();
        return  getRestAdapter().create(GetSettingsInterface.class).getResponse(userId);
    }

    @Override
    protected void onSuccess(GetSettingsResponse response) {
        NotificationSettings notificationSettings = NotificationSettings.getInstance();
        // Keys 1, 2 and 3 match SettingsRequest's TYPE_CHAT_MSG, TYPE_NEW_FEED and TYPE_NEW_REPLY,
        // so a setting saved here is stored under the number that request sends.
        notificationSettings.saveSetting(1, response.msgAlert);
        notificationSettings.saveSetting(2, response.dynamicUpdatedAlert);
        notificationSettings.saveSetting(3, response.dynamicReplyAlert);
    }

    public static class GetSettingsResponse extends HttpResponse {
        public int msgAlert;
        public int dynamicUpdatedAlert;
        public int dynamicReplyAlert;
    }

    public interface GetSettingsInterface {
        @GET("/system/getsetting/{userId}")
        public GetSettingsResponse getResponse(@Path("userId")int userId);
    }

}

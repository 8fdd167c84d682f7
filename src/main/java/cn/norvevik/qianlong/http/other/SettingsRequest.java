/*
 * Sends one push setting change for the current user and organization to the server; the type and
 * enabled values are fixed when the request is constructed.
 */
package cn.norvevik.qianlong.http.other;

import android.util.Log;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.PUT;

/**
 * Description:  消息推送设置
 */
public class SettingsRequest extends HttpRequest<SettingsRequest.SettingsResponse>{
    /**
     * These type numbers match the keys GetSettingsRequest passes to
     * NotificationSettings.saveSetting.
     */
    public static final int TYPE_CHAT_MSG = 1; //聊天消息
    public static final int TYPE_NEW_FEED = 2; //新动态
    public static final int TYPE_NEW_REPLY = 3; //新留言
    /**
     * enabled is sent as an int: 1 for on, 0 for off.
     */
    public static final int ENABLED_YES = 1;
    public static final int ENABLED_NO = 0;
    private final int type;
    private final int enabled;

    public SettingsRequest(int type, int enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    @Override
    protected SettingsResponse prepareAndExecuteRequest() {
        int userId = AccountStore.getInstance().getUserId();
        int orgId = AccountStore.getInstance().getOrgId();
        // userId and orgId are read when the request runs, not when it is constructed.
        return getRestAdapter().create(SettingsInterface.class).getResponse(userId, orgId, type, enabled);
    }

    @Override
    protected void onSuccess(SettingsResponse response) {
        // Success is only logged; this request writes no local setting.
        Log.i("Retrofit", SettingsResponse.class.getSimpleName() +"#onSuccess");
    }

    public static class SettingsResponse extends HttpResponse{}

    public interface SettingsInterface {
        @PUT("/system/push")
        @FormUrlEncoded
        public SettingsResponse getResponse(@Field("userId") int userId, @Field("orgId") int orgId,
                                            @Field("type") int type, @Field("enabled") int enabled);
    }
}

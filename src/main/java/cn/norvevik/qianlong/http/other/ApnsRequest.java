/*
 * Asks the server for upgrade and secretary details for this device and saves them in local
 * session stores. prepareAndExecuteRequest sends a generated device id and the installed version
 * code. onSuccess writes the grade URL, the version info with an upgrade flag, and the secretary's
 * user id. The secretaryMessage list is parsed, but this class never reads it.
 */
package cn.norvevik.qianlong.http.other;

import android.text.TextUtils;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.session.SecretaryStore;
import cn.norvevik.qianlong.session.UpgradeStore;
import cn.norvevik.qianlong.util.DeviceIdGenerator;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Description:   获取版本更新信息
 */
public class ApnsRequest extends HttpRequest<ApnsRequest.ApnsResponse> {
    @Override
    protected ApnsResponse prepareAndExecuteRequest() {
        String uuid = new DeviceIdGenerator(LBApplication.instance).generate().toString();
        int curVer = UpgradeStore.getInstance().getVersionCode();
        // The installed version code sent here as curVer is the same value onSuccess later
        // compares with the server's ver.
        return getRestAdapter().create(ApnsInterface.class).getResponse(2, uuid, curVer);
    }

    @Override
    protected void onSuccess(ApnsResponse response) {

        // An empty or missing grade URL leaves any previously saved one in place.
        if (!TextUtils.isEmpty(response.gradeUrl)) {
            UpgradeStore.getInstance().saveGradeUrl(response.gradeUrl);
        }

        // With no upgrade block, or an empty URL, neither the version info nor the upgrade flag is
        // touched, so the last saved flag stays in effect.
        if (response.upgrade != null && !TextUtils.isEmpty(response.upgrade.url)) {
            // Compare against the installed version code, not the last saved server version.
            int localVersion = UpgradeStore.getInstance().getVersionCode();
            UpgradeStore.getInstance().saveVersionInfo(response.upgrade);
            // Flag an upgrade only when the installed version is known and the server's is newer.
            // For example, installed 5 and server 7 gives true, while installed 0 gives false.
            if (localVersion > 0 && localVersion < response.upgrade.ver) {
                UpgradeStore.getInstance().setNeedUpgrade(true);
            } else {
                UpgradeStore.getInstance().setNeedUpgrade(false);
            }
        }
        // A missing secretary block keeps the previously stored secretary uid.
        if(response.secretary != null){
            SecretaryStore.getInstance().setSecretaryUid(response.secretary.userId);
        }
    }

    public static class ApnsResponse extends HttpResponse {
        public VersionInfo upgrade;
        public String gradeUrl;
        public Secretary secretary;
        public List<SecretaryMsg> secretaryMessage;

        public static class VersionInfo {
            public Integer ver;
            public String url;
            public String remark;
            /**
             * Gson reads this field from the JSON key isForced, so renaming the Java field does
             * not change what is parsed.
             */
            @SerializedName("isForced")
            public Integer isForceUpgrade;
        }

        public static class SecretaryMsg {
            public String message;
            public int type;
        }

        public static class Secretary{
            public Long userId;
            @SerializedName("headerImg")
            public String portrait;
            public String orgname;
        }
    }

    public interface ApnsInterface {
        @GET("/system/apns")
        public ApnsResponse getResponse(@Query("platform") int platform, @Query("uuid") String uuid, @Query("curVer") int curVer);
    }
}

/*
 * Sends a company's live-app details to the server as one form-encoded POST to /user/liveappinfo.
 * The constructor copies the values out of a CompanyLiveApp. The organisation and user ids are
 * read from the AccountStore singleton when the object is built, not when it runs.
 * prepareAndExecuteRequest builds a Retrofit proxy from the base class's adapter and makes a
 * synchronous call, whose reply maps to an empty response type.
 */
package cn.norvevik.qianlong.http.user;

import cn.norvevik.qianlong.entity.CompanyLiveApp;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.session.AccountStore;

import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class SaveLiveAppInfoRequest extends HttpRequest<SaveLiveAppInfoRequest.SaveLiveAppInfoResponce> {
    /**
     * Field initializers run before the constructor body, so both ids capture the account as it is
     * at construction time.
     */
    final int orgId = AccountStore.getInstance().getOrgId();
    final int userId = AccountStore.getInstance().getUserId();
    final String companyName;
    final String logoUrl;
    final String liveappUrl;
    final String liveappList;
    final int    Pv;

    public SaveLiveAppInfoRequest(CompanyLiveApp companyLiveApp) {
        this.companyName = companyLiveApp.company_name;
        this.logoUrl = companyLiveApp.logo_url;
        this.liveappUrl = companyLiveApp.liveapp_url;
        this.liveappList = companyLiveApp.liveapp_list;
        this.Pv = companyLiveApp.pv;

    }

    @Override
    protected SaveLiveAppInfoResponce prepareAndExecuteRequest() {
        RestAdapter adapter = getRestAdapter();
        SaveLiveAppInfoInterface boltRentInterface = adapter.create(SaveLiveAppInfoInterface.class);

        // Arguments are bound by position to the interface's @Field parameters, so this order must
        // match the method signature.
        return boltRentInterface.getResponce(orgId, userId, companyName, logoUrl,
                liveappUrl, liveappList, Pv);
    }

    @Override
    protected void onSuccess(SaveLiveAppInfoResponce response) {
        super.onSuccess(response);
    }

    public static interface SaveLiveAppInfoInterface {
        @FormUrlEncoded
        @POST("/user/liveappinfo")
        SaveLiveAppInfoResponce getResponce(@Field("orgId") int orgId, @Field("userId") int userId,
                                  @Field("companyName") String companyName, @Field("logoUrl") String logoUrl,
                                  @Field("liveappUrl") String liveappUrl,@Field("liveappList") String liveappList,
                                  @Field("Pv") int Pv);
    }


    /**
     * Adds nothing beyond what HttpResponse already parses.
     */
    public static class SaveLiveAppInfoResponce extends HttpResponse {
    }

}

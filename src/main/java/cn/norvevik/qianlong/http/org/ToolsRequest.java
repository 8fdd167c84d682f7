/*
 * Syncs the tool plugins of the account's current organization into the local database.
 * prepareAndExecuteRequest sends any stored timestamp, including 0. onSuccess stamps each plugin
 * with the current org id, saves it, deletes it again when show is 0 and stores the new timestamp,
 * all in the same transaction.
 */
package cn.norvevik.qianlong.http.org;

import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.model.Plugin;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.session.AccountStore;

import com.activeandroid.ActiveAndroid;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class ToolsRequest extends HttpRequest<ToolsRequest.ToolsResponse> {

    private String token;

    @Override
    protected ToolsResponse prepareAndExecuteRequest() {
        AccountStore store = AccountStore.getInstance();
        int orgId = store.getOrgId();
        // The timestamp key is per org, so each org keeps its own sync point.
        token = "ToolsInterface-" + orgId;
        Long ts = Timestamp2.findTs(token);
        Map<String,Object> params = new HashMap();
        if (ts != null) {
            params.put("ts", ts);
        }
        return getRestAdapter().create(ToolsInterface.class).getResponse(orgId, params);
    }

    @Override
    protected void onSuccess(ToolsResponse toolsResponse) {
        List<Plugin> plugs;
        if (toolsResponse.plugs != null) {
            plugs = toolsResponse.plugs;
        } else {
            plugs = Collections.emptyList();
        }
        ActiveAndroid.beginTransaction();
        try {
            for (Plugin plugin : plugs) {
                // The org id is read again at response time rather than taken from the request.
                plugin.topOrgId = AccountStore.getInstance().getOrgId();
                plugin.save();
                // Plugins with show set to 0 are deleted right after the save, so they do not stay
                // in the table.
                if (plugin.show == 0) {
                    plugin.delete();
                }
            }
            Timestamp2.saveTimestamp(toolsResponse.ts, token);
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static interface ToolsInterface {
        @GET("/org/{orgId}/tools")
        public ToolsResponse getResponse(@Path("orgId") int orgId, @QueryMap Map<String, Object> params);
    }

    public static class ToolsResponse extends HttpResponse {

        public Long ts;
        public List<Plugin> plugs;

    }
}

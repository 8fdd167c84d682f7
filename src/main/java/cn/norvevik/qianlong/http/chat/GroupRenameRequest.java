/*
 * Renames a group chat on the server with a form-encoded PUT that carries the current user's id
 * and the new name. onSuccess then writes the same name into the local GroupInfo row and notifies
 * observers of the GroupInfo content URI.
 */
package cn.norvevik.qianlong.http.chat;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.GroupInfo;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Update;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.PUT;
import retrofit.http.Path;

public class GroupRenameRequest extends HttpRequest<GroupRenameRequest.RenameResponse> {

	public GroupRenameRequest(long groupId, String name) {
		this.name = name;
		this.groupId = groupId;
	}

	private final String name;
	private final long groupId;

	@Override
	protected RenameResponse prepareAndExecuteRequest() {

		Integer userId = AccountStore.getInstance().getUserId();
		RenameInterface groupInfoInterface = getRestAdapter()
				.create(RenameInterface.class);
		return groupInfoInterface.getResponse(groupId, userId, name);
	}
	
	@Override
	protected void onSuccess(RenameResponse response) {
		// The row is matched by group id, so a group that is not stored locally updates no rows,
		// yet observers are still notified.
		new Update(GroupInfo.class).set("g_group_name=?", name).where("g_group_id=?", groupId).execute();
		Cache.getContext().getContentResolver().notifyChange(ContentProvider
				.createUri(GroupInfo.class, null), null);
	}

	public interface RenameInterface {
		@FormUrlEncoded
		@PUT("/tempsession/name/{groupId}")
		RenameResponse getResponse(@Path("groupId") long groupId,
				@Field("userId") Integer userId, @Field("name") String name);
	}

	public static class RenameResponse extends HttpResponse {
	};

}

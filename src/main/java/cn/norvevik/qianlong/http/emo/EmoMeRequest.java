/*
 * Syncs the current user's own emoticon packets since a per-user timestamp, then acts on each
 * packet returned. The packets, with resPath prefixed to icon and packetPath, are saved with the
 * new timestamp in one transaction. After that transaction ends, each packet with status 1 has its
 * detail request posted and, if its file is absent locally, a download enqueued. Any other status
 * deletes that packet's DownloadInfo rows.
 */
package cn.norvevik.qianlong.http.emo;

import android.util.Log;

import cn.norvevik.qianlong.DownloadService;
import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.DownloadInfo;
import cn.norvevik.qianlong.model.EmoticonPacket;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.util.StorageUtils;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class EmoMeRequest extends HttpRequest<EmoMeRequest.EmoMeResponse> {

	private String token;

	@Override
	protected EmoMeResponse prepareAndExecuteRequest() {

		final int userId = AccountStore.getInstance().getUserId();
		// The key is per user; for example, user 3 gives "EmoMeInterface-3".
		token = "EmoMeInterface-" + userId;
		Long ts = Timestamp2.findTs(token);
		
		Map<String, Object> map = new HashMap<String, Object>();
		if (ts != null){
			map.put("ts", ts);
		}
		
		EmoMeInterface emoMeInterface = getRestAdapter().create(
				EmoMeInterface.class);
		return emoMeInterface.getResponse(userId, map);
	}

	@Override
	protected void onSuccess(EmoMeResponse response) {
		String resPath = response.resPath;
		List<EmoticonPacket> emoticons = response.emoticons != null ? response.emoticons
				: Collections.<EmoticonPacket> emptyList();
				
		AccountStore.getInstance().getUserId();
		
		ActiveAndroid.beginTransaction();
		try {
			for (EmoticonPacket pi : emoticons) {
				pi.icon = resPath + pi.icon;
				pi.packetPath = resPath + pi.packetPath;

				pi.save();
			}
			// The timestamp commits with the packets, so both are stored or neither is.
			Timestamp2.saveTimestamp(response.ts, token);
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		
		// Only packets in this response are visited; stored packets that the response omits are
		// left untouched.
		for (EmoticonPacket pi : emoticons) {
			if (pi.status == 1){
				new EmoInfoRequest(pi.packetId).post();
				
				File file = new File(StorageUtils.getAnimatesDir(LBApplication.instance),
						pi.packetName);
				// The file is looked up by packetName in the animates directory, so an existing
				// file with that name skips the download.
				if (!file.exists()) {
					DownloadService.enqueueDownload(LBApplication.instance,
							pi.packetId, pi.packetName, pi.packetPath);
				} else {
					Log.i("Retrofit", file.getAbsolutePath() + "已经存在！！");
				}
			} else {
				new Delete().from(DownloadInfo.class).where("ed_packet_id=?", pi.packetId).execute();
			}
		}
		
	}

	public interface EmoMeInterface {
		@GET("/emoticon/my/{userId}")
		EmoMeResponse getResponse(@Path("userId") int userId, @QueryMap Map<String, Object> options);
	}

	public static class EmoMeResponse extends HttpResponse {
		public Long ts;
		public List<EmoticonPacket> emoticons;
		public String resPath;
	};

}

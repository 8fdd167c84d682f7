/*
 * Fetches one emoticon packet's details and its emoticons changed since a timestamp stored per
 * packet and user. prepareAndExecuteRequest builds the token that onSuccess uses to save the new
 * timestamp, so it must run first. onSuccess prefixes resPath onto relative paths, merges the
 * packet into any stored row through updateEmoPacket, and saves each emoticon with the packet's
 * name. All of this happens in one transaction, and the timestamp is written after the transaction
 * ends.
 */
package cn.norvevik.qianlong.http.emo;

import android.text.TextUtils;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.EmoPacket;
import cn.norvevik.qianlong.model.Emoticon;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public class EmoInfoRequest extends HttpRequest<EmoInfoRequest.EmoInfoResponse> {

	public EmoInfoRequest(int packetId) {
		this.packetId = packetId;
	}

	private final int packetId;
	private int userId;
	private String token;

	@Override
	protected EmoInfoResponse prepareAndExecuteRequest() {

		userId = AccountStore.getInstance().getUserId();
		// For example, packet 7 for user 3 gives "EmoInfoInterface-7-3", so each user keeps a
		// separate sync point per packet.
		token = "EmoInfoInterface-"  + packetId + "-" + userId;
		Long ts = Timestamp2.findTs(token);
		
		Map<String, Object> map = new HashMap<String, Object>();
		if (ts!= null){
			map.put("ts", ts);
		}
		
		EmoInfoInterface emoInfoInterface = getRestAdapter().create(
				EmoInfoInterface.class);
		return emoInfoInterface.getResponse(packetId, userId, map);
	}

	@Override
	protected void onSuccess(EmoInfoResponse response) {
		String resPath = response.resPath;
		List<Emoticon> list = response.list != null ? response.list : Collections
				.<Emoticon> emptyList();
				
		EmoPacket emoticon = response.emoticon;
		
		ActiveAndroid.beginTransaction();
		try {
			if (emoticon != null) {
				updateEmoPacket(resPath, emoticon);
			}
			// Without a packet in the response, the name comes from the stored packet.
			EmoPacket packet = emoticon != null ? emoticon : (EmoPacket) new Select().from(EmoPacket.class).where("ep_packet_id=?", packetId).executeSingle();
			
			for (Emoticon e: list){
				// Both paths arrive relative and are stored with resPath prefixed.
				e.previewIcon = resPath + e.previewIcon;
				e.emoticonPath = resPath + e.emoticonPath;
				// An emoticon gets no name when neither the response nor the database holds the
				// packet.
				e.packetName = packet != null ? packet.packetName : null;
				e.save();
			}
			
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		// This runs outside the transaction; an exception in the block propagates before this
		// line, so the old timestamp stays.
		Timestamp2.saveTimestamp(response.ts, token);
	
	}
	
	/**
	 * Sets the request's packet id on the item and prefixes its paths, then upserts it. An
	 * existing row receives only the description and the three thumbnails, and keeps its stored
	 * packetPath and other columns; otherwise the whole item is inserted.
	 */
	private void updateEmoPacket(String resPath, EmoPacket item){
		item.packetId = packetId;
		item.packetPath = resPath  + item.packetPath;
		// An empty or null thumbnail stays as it is instead of becoming the bare resPath.
		if (!TextUtils.isEmpty(item.thumbnail)){
			item.thumbnail = resPath + item.thumbnail;
		}
		if (!TextUtils.isEmpty(item.thumbnail1)){
			item.thumbnail1 = resPath + item.thumbnail1;
		}
		if (!TextUtils.isEmpty(item.thumbnail2)){
			item.thumbnail2 = resPath + item.thumbnail2;
		}
		EmoPacket old = (EmoPacket) new Select().from(EmoPacket.class).where("ep_packet_id=?", item.packetId).executeSingle();
		if (old != null){
			old.description = item.description;
			old.thumbnail = item.thumbnail;
			old.thumbnail1 = item.thumbnail1;
			old.thumbnail2 = item.thumbnail2;
			old.save();
		} else {
			item.save();
		}
	}

	public interface EmoInfoInterface {

		/**
		 * emoticon detail
		 */
		@GET("/emoticon/{packetId}")
		EmoInfoResponse getResponse(@Path("packetId") int packetId,
				@Query("userId") int userId, @QueryMap Map<String, Object> options);

	}

	public static class EmoInfoResponse extends HttpResponse {
		public EmoPacket emoticon;
		public String resPath;
		public List<Emoticon> list;
		public Long ts;
	}

}

/*
 * Syncs the emoticon packet catalogue and the slide images for the current user since a per-user
 * timestamp. onSuccess prefixes resPath onto packet paths and merges each packet into its stored
 * row through updateEmoPacket. It then replaces the whole EmoSlide table with the response's
 * thumbnails and saves the new timestamp. All of this runs in one transaction, so an exception
 * leaves packets, slides and timestamp as they were.
 */
package cn.norvevik.qianlong.http.emo;

import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.model.EmoPacket;
import cn.norvevik.qianlong.model.EmoSlide;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class EmoPacketsRequest extends
		HttpRequest<EmoPacketsRequest.EmoPacketsResponse> {

	private int userId;
	private String token;

	@Override
	protected EmoPacketsResponse prepareAndExecuteRequest() {
		userId = AccountStore.getInstance().getUserId();
		token = "EmoPacketsInterface-" + userId;
		Long ts = Timestamp2.findTs(token);

		Map<String, Object> map = new HashMap<String, Object>();
		if (ts != null) {
			map.put("ts", ts);
		}

		EmoPacketsInterface emoInfoInterface = getRestAdapter().create(
				EmoPacketsInterface.class);
		return emoInfoInterface.getResponse(userId, map);
	}

	@Override
	protected void onSuccess(EmoPacketsResponse response) {
		List<EmoPacket> emoticons = response.emoticons != null ? response.emoticons
				: Collections.<EmoPacket> emptyList();
		String resPath = response.resPath;
		String[] thumbnails = response.thumbnails;
		List<EmoSlide> slides = null;
		if (thumbnails != null) {
			slides = new ArrayList<EmoSlide>();
			for (String s : thumbnails) {
				EmoSlide item = new EmoSlide();
				item.image = s;
				slides.add(item);
			}
		}
		// A null thumbnails array yields an empty list, so the delete below still runs and leaves
		// no slides.
		slides = slides != null ? slides : Collections.<EmoSlide> emptyList();

		ActiveAndroid.beginTransaction();
		try {
			for (EmoPacket item : emoticons) {
				updateEmoPacket(resPath, item);
			}
			
			// Slides are replaced wholesale rather than merged, so three thumbnails leave exactly
			// three rows.
			new Delete().from(EmoSlide.class).execute();
			for (EmoSlide s: slides){
				// The prefix is applied here rather than when the slide is built, so each stored
				// image is resPath plus the relative name.
				s.image = (resPath + s.image);
				s.save();
			}

			Timestamp2.saveTimestamp(response.ts, token);
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Prefixes packetPath, chatIcon and icon with resPath, then upserts by ep_packet_id. An
	 * existing row gets title, subtitle, the three paths, price, status and updatedTime copied in
	 * and keeps its other columns; otherwise the item is inserted as is.
	 */
	private void updateEmoPacket(String resPath, EmoPacket item){
		item.packetPath = resPath + item.packetPath;
		item.chatIcon = resPath + item.chatIcon;
		item.icon = resPath + item.icon;
		EmoPacket old = (EmoPacket) new Select().from(EmoPacket.class).where("ep_packet_id=?", item.packetId).executeSingle();
		if (old != null){
			old.title = item.title;
			old.subtitle = item.subtitle;
			old.packetPath = item.packetPath;
			old.chatIcon = item.chatIcon;
			old.icon = item.icon;
			old.price = item.price;
			old.status = item.status;
			old.updatedTime = item.updatedTime;
			old.save();
		} else {
			item.save();
		}
	}
	
	public interface EmoPacketsInterface {

		/**
		 * 获取表情包列表
		 */
		@GET("/emoticon/list/{userId}")
		EmoPacketsResponse getResponse(@Path("userId") int userId,
				@QueryMap Map<String, Object> options);

	}

	/**
	 * thumbnails holds relative slide image names, and emoticons holds the packets to upsert.
	 */
	public static class EmoPacketsResponse extends HttpResponse {
		public Long ts;
		public String resPath;
		public String[] thumbnails;
		public List<EmoPacket> emoticons;
	}

}

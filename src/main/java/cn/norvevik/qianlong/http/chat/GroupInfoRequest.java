/*
 * Fetches the changes to one group chat's record and membership since a timestamp stored for that
 * group, and writes them to the local database in one transaction. When anything changed, it
 * rebuilds the group's composite avatar. prepareAndExecuteRequest sets the token field, and
 * onSuccess reads that field to store the new timestamp, so the request must be prepared first.
 * compoundPortrait reads up to nine members back through the content resolver and lays them out as
 * Part tiles. It saves the result as a JPEG and points the group record at that file.
 */
package cn.norvevik.qianlong.http.chat;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.GroupInfo;
import cn.norvevik.qianlong.model.GroupMember;
import cn.norvevik.qianlong.model.Timestamp2;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.util.StorageUtils;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Update;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public class GroupInfoRequest extends HttpRequest<GroupInfoRequest.ChatInfoResponse> {

	public GroupInfoRequest(long groupId){
		this.groupId = groupId;
	}
	
	final long groupId; // group id
	/**
	 * Set by prepareAndExecuteRequest and read by onSuccess as the key for the stored timestamp;
	 * it is null until a request has been prepared.
	 */
	String token;
	
	@Override
	protected ChatInfoResponse prepareAndExecuteRequest() {
		
		// The key is per group, so each group keeps its own sync point; for example, group 42
		// gives "ChatInfoInterface-42".
		token = "ChatInfoInterface-" + groupId;
		Map<String, Object> map = new HashMap<String, Object>();
		Long ts = Timestamp2.findTs(token);
		// When no timestamp has been stored yet, the request carries no ts parameter at all.
		if (ts != null){
			map.put("ts", ts);
		}
		
		ChatInfoInterface groupInfoInterface = getRestAdapter().create(
				ChatInfoInterface.class);
		return groupInfoInterface.getResponse(groupId, map);
	}

	@Override
	protected void onSuccess(ChatInfoResponse response) {
		// Null lists become empty lists, so the loops and the change check below work without null
		// tests.
		List<Integer> quitMembers = response.quitMembers != null? response.quitMembers : Collections.<Integer> emptyList();
		List<Integer> members = response.members != null? response.members : Collections.<Integer> emptyList();
		
		ActiveAndroid.beginTransaction();
		try {
			if (response.circle != null){
				response.circle.save();
			}
			// Deletes run before inserts, so an id listed in both quitMembers and members ends up
			// present.
			for (Integer id: quitMembers){
				new Delete().from(GroupMember.class).where("gm_group_id=? and gm_user_id=?", groupId, id).execute();
			}
			for (Integer id: members){
				GroupMember member = new GroupMember();
				member.groupId = groupId;
				member.userId = id;
				member.save();
			}
			// The new timestamp commits with the writes above, so the next request asks only for
			// changes after this response.
			Timestamp2.saveTimestamp(response.ts, token);
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		
		// The avatar is rebuilt only when this response changed something; a response with no
		// circle and two empty lists leaves the stored image as it is.
		if (quitMembers.size() > 0 || members.size() > 0 || response.circle != null){
			compoundPortrait();
		}
	}
	
	// Composes the group image from the portraits of up to nine members
	private void compoundPortrait(){
		// Asks for at most nine rows through the limit parameter on the URI, in ascending _id
		// order.
		Uri uri = GroupMember.CONTENT_MEMBERS_USERS.buildUpon()
				.appendQueryParameter("limit", "0,9").build();
		Cursor cursor = Cache.getContext().getContentResolver().query(uri, 
				GroupMember.PROJECTION_MEMBERS, "gm_group_id=?", new String[] { groupId + "" }, "groupmembers._id ASC");
		List<GroupMember> members = new ArrayList<GroupMember>();
		while (cursor.moveToNext()) {
			GroupMember member = new GroupMember();
			member.fillFromCursor(cursor);
			members.add(member);
		}
		cursor.close();
		
		// Five or more members use a 3x3 grid with 1.5dp gaps, and fewer use a 2x2 grid with 1dp
		// gaps. With 40px tiles and gaps of 3px or 2px, the canvas is 3*40+4*3=132px or
		// 2*40+3*2=86px square.
		int canvasSize;
		int size = DensityUtils.dip2px(LBApplication.instance, 20f);
		int padding;
		if (members.size() > 4){
			padding = DensityUtils.dip2px(LBApplication.instance, 1.5f);
			canvasSize = 3 * size + 4 * padding;
		} else {
			padding = DensityUtils.dip2px(LBApplication.instance, 1f);
			canvasSize = 2 * size + 3 * padding;
		}
		
		int top = padding, left = padding;
		
		// Only the first tile is placed here, and later tiles are chained from it by Part. On the
		// 86px canvas, three members put the first tile at left 23, top 2, and the next two wrap
		// to a second row at left 2 and 44, top 44.
		switch (members.size()) {
			case 1:
				left = padding;
				top = (canvasSize - size) / 2;
				break;
			case 2:
				left = padding;
				top = (canvasSize - size) / 2;
				break;
			case 3:
				left = (canvasSize - size) / 2;
				top = padding;
				break;
	
			// On the 132px canvas, the first tile goes at left 24, top 24, which gives two tiles
			// at 24 and 67, then three on the next row at 3, 46 and 89.
			case 5:
				left = (canvasSize - 2 * size - padding) / 2;
				top = (canvasSize - 2 * size - padding) / 2;
				break;
	
			case 6:
	
				left = padding;
				top = (canvasSize - 2 * size - padding) / 2;
				break;
	
			// Here left is the middle column, 2*3+40=46 on the 132px canvas; chaining alone would
			// put the second tile beside it at 89.
			case 7:
				left = padding * 2 + size;
				top = padding;
				break;
	
			case 8:
				left = (canvasSize - 2 * size - padding) / 2;
				top = padding;
				break;
	
			// Four members, nine members and an empty list all start at the padding corner; with
			// no members, only the gray background is drawn and saved.
			default:
				break;
		}
	
		Bitmap bitmap = Bitmap.createBitmap(canvasSize, canvasSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.parseColor("#DDDDDD"));
	
		Part lastPart = null;
	
		for (int i = 0; i < members.size(); i++) {
	
			GroupMember member = members.get(i);
			if (i == 0) {
				lastPart = new Part(size, top, left, member);
			} else if (i == 1 && members.size() == 7) {
				// The centred first tile has the top row to itself; the other six fill two rows.
				lastPart = new Part(size, lastPart.top + size + padding, padding, member);
			} else {
				// Every later tile follows the previous one, using Part's wrap test.
				lastPart = new Part(canvasSize, size, padding, member, lastPart);
			}
			lastPart.draw(canvas);
		}
	
		// The file name depends only on the group id, so each rebuild overwrites the same JPEG.
		File path = StorageUtils.createFilesDir(LBApplication.instance, "group_profile");
		File file = new File(path, groupId + ".jpg");
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The URI is the same across rebuilds, so both image loader caches are cleared for it;
		// otherwise views could keep showing the old image.
		String imageUri = "file://" + file.getAbsolutePath();
		DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
		MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
		
		// Points the group record at the file and notifies observers of the GroupInfo content URI.
		new Update(GroupInfo.class).set("g_group_image=?", imageUri).where("g_group_id=?", groupId).execute();
		Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(GroupInfo.class, null), null);
	}
	
	/**
	 * One square tile of the avatar: its position, its side length and the member whose portrait
	 * fills it.
	 */
	public static class Part {
		
		// Places this part after the previous one, wrapping to the next row when it does not fit
		public Part(int canvasSize, int size, int padding, GroupMember member, Part lastPart){
			this.size = size;
			this.member = member;
			// The next tile would end at lastPart.left + size + padding + size. With 40px tiles
			// and 3px gaps on 132px, left 89 gives 172, so the tile wraps to left 3 one row lower;
			// left 46 gives 129, so it stays on the row at 89.
			if (lastPart.left + size * 2 + padding > canvasSize){
				left = padding;
				top = lastPart.top + size + padding;
			} else {
				left = lastPart.left + size + padding;
				top = lastPart.top;
			}
		}
		
		public Part(int size, int top, int left, GroupMember member){
			this.size = size;
			this.left = left;
			this.top = top;
			this.member = member;
		}
		
		int size;
		int left;
		int top;
		GroupMember member;
		
		/**
		 * Loads the portrait synchronously at the tile size. If that yields no bitmap, it loads
		 * the bundled default head for the member's gender instead, where gender 0 picks the first
		 * one.
		 */
		public void draw(Canvas canvas) {
			ImageSize targetSize = new ImageSize(size, size);
			Bitmap bitmap = ImageLoader.getInstance().loadImageSync(member.portrait, targetSize);
			
			if (bitmap == null){
				bitmap = ImageLoader.getInstance().loadImageSync("drawable://" 
						+ (member.gender == 0 ? R.drawable.pic_default_head_mal : R.drawable.pic_default_head_female), targetSize); 
			}
			
			int x, y, x2, y2;
			// Center-crops to a square and scales it into the tile; for example, a 60x40 bitmap
			// gives the source rect (10,0,50,40).
			if (bitmap.getWidth() > bitmap.getHeight()){
				x = (bitmap.getWidth() - bitmap.getHeight()) / 2;
				y = 0;
				x2 = x + bitmap.getHeight();
				y2 = bitmap.getHeight();
			} else {
				x = 0;
				y = (bitmap.getHeight() - bitmap.getWidth()) / 2;
				x2 = bitmap.getWidth();
				y2 = y + bitmap.getWidth();
			}
			
			canvas.drawBitmap(bitmap, new Rect(x, y, x2, y2), new RectF(left, top, left + size, top + size), null);
		}
	}

	/**
	 * The options map supplies the optional ts query parameter.
	 */
	public interface ChatInfoInterface {
		@GET("/tempsession/{groupId}")
		ChatInfoResponse getResponse(
				@Path("groupId") long groupId,
				@QueryMap Map<String, Object> options);

	}

	/**
	 * ts is the new sync point, circle is the group record to save, and members and quitMembers
	 * are user ids to add and remove.
	 */
	public static class ChatInfoResponse extends HttpResponse {
		public Long ts;
		public GroupInfo circle;
		public List<Integer> members;
		public List<Integer> quitMembers;
	};


}

/*
 * After a successful join or decline, finds the current org's messages with chat type 1, object
 * type 11 and mark 0, and parses each body as an Invitation. Every message whose gid equals
 * groupId gets mark 9 when joined or 10 when declined, and is saved. Nothing happens when succeed
 * is false.
 */
package cn.norvevik.qianlong.event;

import java.util.List;

import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.util.GsonUtils;

import com.activeandroid.query.Select;

/**
 * 更新加群邀请消息的状态
 * 
 */
public class GroupJoinConfirmEvent {
	 public long groupId;
     public boolean join;
     public boolean succeed;
     
     public GroupJoinConfirmEvent(long groupId, boolean join, boolean succeed) {
    	 this.groupId = groupId;
    	 this.join = join;
    	 this.succeed = succeed;
     }
	 
 	public void updateJoinInvitations() {
 		if(succeed) {
 	 		List<ChatMsg> list = new Select().from(ChatMsg.class).where(
 	 				"msg_chat_type=? and msg_objtype=? and msg_top_org_id=? and msg_mark=?",
 					1, 11,
 					AccountStore.getInstance().getOrgId(), 0)
 					.execute();
 	 		
 	 		for(ChatMsg item : list) {
 	 			MsgObject.Invitation invitation = GsonUtils.fromJson(
 	 					item.data, MsgObject.Invitation.class);
 	 			// Every matching invitation is updated, and marked ones are skipped next time by
 	 			// the mark 0 filter.
 	 			if(invitation.gid == groupId) {
 	 				if(join) {
 	 					item.mark = 9;
 	 				} else {
 	 					item.mark = 10;
 	 				}
 					item.save();
 	 			}
 	 		}
 		}
 	}
}

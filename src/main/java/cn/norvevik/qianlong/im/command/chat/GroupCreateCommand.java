/*
 * Sends a group request (command 80) in one of two modes. createGroup addresses uid 0 with an
 * empty name, while addMembers addresses the group id with its name and sets isAddMembers. Both
 * entry points fill the fields and then post the command through HeartbeatScheduler.
 * handleResponse reads the command-81 reply and keeps the returned gid when rcode is 0. The
 * success and failure hooks post a group-created or a member-added event, depending on the mode.
 */
package cn.norvevik.qianlong.im.command.chat;

import cn.norvevik.qianlong.event.GroupCreatedEvent;
import cn.norvevik.qianlong.event.GroupMemberAddedEvent;
import cn.norvevik.qianlong.im.command.RequestCommand;
import cn.norvevik.qianlong.im.command.Response2;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class GroupCreateCommand extends RequestCommand<GroupCreateCommand.GroupCreateResponse> {
    public final static short CMD = 80;
    public String gname;
    public ArrayList<Integer> uidlst;

    private long gid;
    /**
     * Only addMembers sets this flag, and nothing here clears it; it decides which event the
     * completion hooks post.
     */
    private boolean isAddMembers;

    public void createGroup(ArrayList<Integer> uidlst) {
        setDestUid(0);
        setSrcUid(AccountStore.getInstance().getUserId());
        this.uidlst = uidlst;
        this.gname = "";
        HeartbeatScheduler.getInstance().post(this);
    }

    public void addMembers(ArrayList<Integer> uidlst, long gid, String gname) {
        isAddMembers = true;
        setDestUid(gid);
        setSrcUid(AccountStore.getInstance().getUserId());
        this.uidlst = uidlst;
        this.gname = gname;
        HeartbeatScheduler.getInstance().post(this);
    }

    @Override
    public short getCommandCode() {
        return CMD;
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onSuccess() {
        if (isAddMembers) {
            GroupMemberAddedEvent event = new GroupMemberAddedEvent(true);
            EventBus.getDefault().post(event);
        } else {
            // Only the create path passes on the gid taken from the response; the member-added
            // event reports just the outcome.
            GroupCreatedEvent event = new GroupCreatedEvent();
            event.success = true;
            event.gid = gid;
            EventBus.getDefault().post(event);
        }
    }

    @Override
    protected void onFailure() {
        if (isAddMembers) {
            GroupMemberAddedEvent event = new GroupMemberAddedEvent(false);
            EventBus.getDefault().post(event);
        } else {
            // The failure event for creation leaves gid unset and reports only success false.
            GroupCreatedEvent event = new GroupCreatedEvent();
            event.success = false;
            EventBus.getDefault().post(event);
        }
    }

    @Override
    public void handleResponse(GroupCreateResponse resp) {
        if (resp.rcode == 0) {
            // The gid is stored before succeed() is called, and onSuccess reads it into the
            // created event.
            gid = resp.gid;
            succeed();
        } else {
            fail();
        }
    }

    public static class GroupCreateResponse extends Response2 {
        public final static short CMD = 81;
        public long gid;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }
}

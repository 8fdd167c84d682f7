/*
 * Leaves a group by sending command 88 with the group id as destUid, posted through
 * HeartbeatScheduler. On success it posts a ChatDeleteEvent for that group and then
 * GroupQuitEvent(true). On failure it posts only GroupQuitEvent(false).
 */
package cn.norvevik.qianlong.im.command.chat;

import cn.norvevik.qianlong.event.ChatDeleteEvent;
import cn.norvevik.qianlong.event.GroupQuitEvent;
import cn.norvevik.qianlong.im.command.RequestCommand;
import cn.norvevik.qianlong.im.command.Response2;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import de.greenrobot.event.EventBus;

public class GroupQuitCommand extends RequestCommand<GroupQuitCommand.GroupQuitResponse> {
    public final static short CMD = 88;

    public void leaveGroup(long gid) {
        setDestUid(gid);
        setSrcUid(AccountStore.getInstance().getUserId());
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
        // getDestUid still holds the gid set by leaveGroup, so the delete event names the group
        // that was left. The delete event is posted before the quit event.
        EventBus.getDefault().post(new ChatDeleteEvent(getDestUid(), 2));
        EventBus.getDefault().post(new GroupQuitEvent(true));
    }

    @Override
    protected void onFailure() {
        EventBus.getDefault().post(new GroupQuitEvent(false));
    }

    public static class GroupQuitResponse extends Response2 {
        public final static short CMD = 89;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }
}

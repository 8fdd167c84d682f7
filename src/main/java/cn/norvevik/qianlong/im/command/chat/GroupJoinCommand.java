/*
 * Sends a decision on a group join (command 98) to the given uid, carrying gid and an agree flag.
 * requestJoin sends acceptance and rejectJoin sends rejection. The hooks post
 * GroupJoinConfirmEvent differently for each flag. A rejection is announced as soon as the command
 * starts, while an acceptance is announced only when it succeeds or fails.
 */
package cn.norvevik.qianlong.im.command.chat;

import cn.norvevik.qianlong.event.GroupJoinConfirmEvent;
import cn.norvevik.qianlong.im.command.RequestCommand;
import cn.norvevik.qianlong.im.command.Response2;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import de.greenrobot.event.EventBus;

public class GroupJoinCommand extends RequestCommand<GroupJoinCommand.GroupJoinResponse> {
    public final static short CMD = 98;
    public long gid;
    // 1 = accept, 2 = reject
    public int agree;

    public void requestJoin(long gid, long uid) {
        setDestUid(uid);
        setSrcUid(AccountStore.getInstance().getUserId());
        this.gid = gid;
        agree = 1;
        HeartbeatScheduler.getInstance().post(this);
    }

    public void rejectJoin(long gid, long uid) {
        setDestUid(uid);
        setSrcUid(AccountStore.getInstance().getUserId());
        this.gid = gid;
        agree = 2;
        HeartbeatScheduler.getInstance().post(this);
    }

    @Override
    public short getCommandCode() {
        return CMD;
    }

    @Override
    protected void onStart() {
        // The rejection event, with arguments (gid, false, true), is posted here and is not posted
        // again on success or failure.
        if (agree == 2) {
            EventBus.getDefault().post(new GroupJoinConfirmEvent(gid, false, true));
        }
    }

    @Override
    protected void onSuccess() {
        if (agree == 1) {
            EventBus.getDefault().post(new GroupJoinConfirmEvent(gid, true, true));
        }
    }

    @Override
    protected void onFailure() {
        // A failed acceptance posts (gid, true, false), while a successful one posts (gid, true,
        // true) above.
        if (agree == 1) {
            EventBus.getDefault().post(new GroupJoinConfirmEvent(gid, true, false));
        }
    }

    public static class GroupJoinResponse extends Response2 {
        public final static short CMD = 99;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }
}

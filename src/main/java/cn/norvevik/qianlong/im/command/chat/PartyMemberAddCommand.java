/*
 * Adds users to a party by sending command 90, with the uid list, to the given gid through
 * HeartbeatScheduler. handleResponse treats rcode 0 in the command-91 reply as success and any
 * other code as failure. The hooks then post a PartyMemberAddedEvent whose success flag carries
 * the outcome.
 */
package cn.norvevik.qianlong.im.command.chat;

import cn.norvevik.qianlong.event.PartyMemberAddedEvent;
import cn.norvevik.qianlong.im.command.RequestCommand;
import cn.norvevik.qianlong.im.command.Response2;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class PartyMemberAddCommand extends RequestCommand<PartyMemberAddCommand.PartyMemberAddResponse> {
    public final static short CMD = 90;
    public ArrayList<Integer> uidlst;

    public void addMembers(ArrayList<Integer> uidlst, long gid) {
        setDestUid(gid);
        setSrcUid(AccountStore.getInstance().getUserId());
        this.uidlst = uidlst;
        // The caller's list is stored by reference, not copied.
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
        PartyMemberAddedEvent event = new PartyMemberAddedEvent();
        event.success = true;
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onFailure() {
        PartyMemberAddedEvent event = new PartyMemberAddedEvent();
        event.success = false;
        EventBus.getDefault().post(event);
    }

    @Override
    public void handleResponse(PartyMemberAddResponse resp) {
        // Only rcode decides the outcome. Any nonzero code, such as 1 or -1, leads to fail().
        if (resp.rcode == 0) {
            succeed();
        } else {
            fail();
        }
    }

    public static class PartyMemberAddResponse extends Response2 {
        public final static short CMD = 91;
        public long gid;

        @Override
        public short getCommandCode() {
            return CMD;
        }
    }
}

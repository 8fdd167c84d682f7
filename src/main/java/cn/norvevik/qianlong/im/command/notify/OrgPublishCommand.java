/*
 * Handles a notice that a new feed was published. execute raises one of two unread counters in
 * FeedAdvice, chosen by ext.isOrgPublish. Then, only if notification setting 2 equals 1, it builds
 * a notification that opens MainActivity at fragment index 0 and posts it on the default EventBus.
 * createResponse builds an OrgPublishReply that echoes mid, with the current user as source, the
 * account's org as oid, destination 0 and result code 0.
 */
package cn.norvevik.qianlong.im.command.notify;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.NotificationSettings;
import cn.norvevik.qianlong.im.command.ExecutableCommand;
import cn.norvevik.qianlong.im.command.ResponseCommand;
import cn.norvevik.qianlong.im.session.ChatNotificationHelper;
import cn.norvevik.qianlong.model.FeedAdvice;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.ui.MainActivity;
import de.greenrobot.event.EventBus;

public class OrgPublishCommand extends ExecutableCommand
{

    @Override
    public short getCommandCode()
    {
        return CMD;
    }


    public static final short CMD = 0xf;
    public  String       msg;
    public  Integer      fid;
    /**
     * ext must be set before execute runs: its isOrgPublish flag picks the counter, and a null ext
     * throws NullPointerException at that check.
     */
    public  MsgObject.ExtendArgs ext;
    public  Long                 time;

    /**
     * mid is boxed, so createResponse unboxes it into the reply's long mid, and a null value
     * throws NullPointerException.
     */
    public Long mid;



    @Override
    public void execute()
    {
        // Only zero selects unreadKey(false); any other value, for example 1 or 2, selects
        // unreadKey(true).
        if (ext.isOrgPublish == 0)
        {
            FeedAdvice.incrementCount(FeedAdvice.unreadKey(false));
        }
        else
        {
            FeedAdvice.incrementCount(FeedAdvice.unreadKey(true));
        }


        //  send notification
        if (NotificationSettings.getInstance().getSetting(2) == 1)
        {
            ChatNotificationHelper notificationHelper = new ChatNotificationHelper(LBApplication.instance);

            Bitmap icon = BitmapFactory.decodeResource(LBApplication.instance.getResources(), R.drawable.ic_launcher);
            String title = LBApplication.instance.getResources().getString(R.string.app_name);
            String tickerText = msg;
            String contentText = msg;

            Intent intent = new Intent(LBApplication.instance, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Index 0 tells MainActivity which fragment to show. The flags reuse an existing
            // MainActivity instance and meet the new-task rule for starting an activity from the
            // application context.
            intent.putExtra(MainActivity.fragmentIndexKey, 0);

            Notification notification =
                notificationHelper.buildNotification(LBApplication.instance, icon, title, tickerText, contentText, intent);
            // The built Notification is handed to EventBus subscribers instead of being displayed
            // here.
            EventBus.getDefault().post(notification);
        }

    }

    @Override
    public ResponseCommand createResponse()
    {
        OrgPublishReply reply = new OrgPublishReply();
        reply.setSrcUid(AccountStore.getInstance().getUserId());
        reply.setDestUid(0);
        reply.mid = mid;
        reply.oid = AccountStore.getInstance().getOrgId();
        reply.rcode = 0;
        return reply;

    }




    public static class OrgPublishReply extends ResponseCommand
    {
        public static final short CMD = 0x13;

        public long mid;
        public long oid;

        @Override
        public short getCommandCode()
        {
            return CMD;
        }
    }



}

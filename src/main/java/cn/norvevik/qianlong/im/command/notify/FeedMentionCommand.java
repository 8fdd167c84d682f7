/*
 * Handles a pushed mention in a feed. execute first queues a FetchRelatedMeJob through the
 * application's job manager. Then, only if notification setting 3 equals 1, it shows a system
 * notification whose ticker and body are both msg and whose tap opens the feed detail for fid.
 * createResponse builds a FeedMentionReply that echoes mid and carries the current user and org
 * ids.
 */
package cn.norvevik.qianlong.im.command.notify;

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
import cn.norvevik.qianlong.jobs.FetchRelatedMeJob;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;

public class FeedMentionCommand extends ExecutableCommand
{

    public  String msg;
    public long mid;
    public  int   fid;
    public  long  time;



    @Override
    public short getCommandCode()
    {
        return CMD;
    }

    public static final short CMD = 0x22;


    @Override
    public void execute()
    {
        // The job is queued before the settings check, so the related-me data is refreshed even
        // when this notification is switched off.
        LBApplication.getInstance().getJobManager().addJobInBackground(new FetchRelatedMeJob());


        //  only notify when this notification setting is enabled
        if (NotificationSettings.getInstance().getSetting(3) == 1)
        {
            ChatNotificationHelper notificationHelper = new ChatNotificationHelper(LBApplication.instance);

            Bitmap icon = BitmapFactory.decodeResource(LBApplication.instance.getResources(), R.drawable.ic_launcher);
            String title = LBApplication.instance.getResources().getString(R.string.app_name);
            String tickerText = msg;
            String contentText = msg;

            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
            // CLEAR_TOP combined with SINGLE_TOP clears any activities above an existing feed
            // detail instance and hands that instance the intent instead of creating another.
            Intent intent = FeedDetailActivity.createIntent(LBApplication.instance, fid);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The notification is shown directly here, unlike OrgPublishCommand and
            // RelateToMeCommand, which post the built Notification on the EventBus.
            notificationHelper.showNotification(LBApplication.instance, icon, title, tickerText, contentText, intent);
        }

    }


    @Override
    public ResponseCommand createResponse()
    {
        FeedMentionReply reply = new FeedMentionReply();
        reply.setSrcUid(AccountStore.getInstance().getUserId());
        reply.setDestUid(0);
        reply.mid = mid;
        reply.oid = AccountStore.getInstance().getOrgId();
        reply.rcode = 0;
        return reply;

    }




    public static class FeedMentionReply extends ResponseCommand
    {
        public static final short CMD = 0x23;
        public long mid;
        public long oid;

        @Override
        public short getCommandCode()
        {
            return CMD;
        }
    }


}

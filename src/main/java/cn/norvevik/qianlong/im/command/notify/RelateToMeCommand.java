/*
 * Handles a notice that activity on a feed involves the current user. execute queues three refresh
 * jobs: one for the related-me list and two for the comments and info of feed fid. Then, only if
 * notification setting 3 equals 1, it builds a notification that opens RelateToMeActivity and
 * posts it on the default EventBus. createResponse builds a RelateToMeReply that echoes mid, with
 * the current user as source, the account's org as oid, destination 0 and result code 0.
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
import cn.norvevik.qianlong.jobs.FetchCommentListJob;
import cn.norvevik.qianlong.jobs.FetchFeedInfoJob;
import cn.norvevik.qianlong.jobs.FetchRelatedMeJob;
import cn.norvevik.qianlong.ui.me.RelateToMeActivity;
import de.greenrobot.event.EventBus;

public class RelateToMeCommand extends ExecutableCommand
{

    @Override
    public short getCommandCode()
    {
        return CMD;
    }

    public static final short CMD = 0xe;

    public String msg;
    public long mid;
    public int fid;
    public long time;



    @Override
    public void execute()
    {
        // All three jobs are queued before the settings check, so the data refreshes even with
        // notifications off; the two feed jobs both use fid.
        LBApplication.getInstance().getJobManager().addJobInBackground(new FetchRelatedMeJob());
        LBApplication.getInstance().getJobManager().addJobInBackground(new FetchCommentListJob(fid));
        LBApplication.getInstance().getJobManager().addJobInBackground(new FetchFeedInfoJob(fid, false));

        //  only notify when this notification setting is enabled
        if (NotificationSettings.getInstance().getSetting(3) == 1)
        {
            ChatNotificationHelper notificationHelper = new ChatNotificationHelper(LBApplication.instance);

            Bitmap icon = BitmapFactory.decodeResource(LBApplication.instance.getResources(), R.drawable.ic_launcher);
            String title = LBApplication.instance.getResources().getString(R.string.app_name);
            String tickerText = msg;
            String contentText = msg;

            // NEW_TASK is needed to start an activity from the application context. CLEAR_TOP
            // combined with SINGLE_TOP reuses an existing RelateToMeActivity and clears the
            // activities above it.
            Intent intent = new Intent(LBApplication.instance, RelateToMeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Notification notification =
                notificationHelper.buildNotification(LBApplication.instance, icon, title, tickerText, contentText, intent);
            // The notification is posted for EventBus subscribers rather than shown here, the same
            // path OrgPublishCommand uses.
            EventBus.getDefault().post(notification);
        }

    }


    @Override
    public ResponseCommand createResponse()
    {
        RelateToMeReply reply = new RelateToMeReply();
        reply.setSrcUid(AccountStore.getInstance().getUserId());
        reply.setDestUid(0);
        reply.mid = mid;
        reply.oid = AccountStore.getInstance().getOrgId();
        reply.rcode = 0;
        return reply;

    }




    public static class RelateToMeReply extends ResponseCommand
    {
        public static final short CMD = 0x12;
        public long mid;
        public long oid;

        @Override
        public short getCommandCode()
        {
            return CMD;
        }
    }

}

package cn.norvevik.qianlong.im.session;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.NotificationSettings;
import cn.norvevik.qianlong.ui.MainActivity;
import cn.norvevik.qianlong.util.GsonUtils;

import com.activeandroid.query.Select;

/**
 * Status bar notifications for chat messages and pushed notices. All of them share id 8, which
 * is also what reading or deleting a chat cancels.
 */
public class ChatNotificationHelper {
    public static final int NOTIFICATION_ID = 8;
    private static final String CHANNEL_ID = "chat";

    /**
     * Label string of each message type, indexed by objtype; 0 stands for an unknown type, which
     * a newer client sent.
     */
    private static final int[] TYPE_LABELS = {
            0, R.string.msg_label_text, R.string.msg_label_image, 0, R.string.msg_label_voice,
            R.string.msg_label_supply, R.string.msg_label_demand, R.string.msg_label_party,
            R.string.msg_label_animate, R.string.msg_label_advice, R.string.msg_label_link,
            R.string.msg_label_group_invite, R.string.msg_label_card, R.string.msg_label_greet,
            R.string.msg_label_party_invite
    };

    private final Context context;
    private long currentChatId = -1;
    private int currentChatType = -1;

    public ChatNotificationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The conversation on screen, whose messages are not notified; (-1, -1) when none is open.
     */
    public void setCurrentChat(long chatId, int chatType) {
        currentChatId = chatId;
        currentChatType = chatType;
    }

    /**
     * SessionService debounces the calls by 150 ms, so a burst of messages notifies once, for the
     * last one. Nothing is shown for the open conversation, for one's own messages or while chat
     * alerts (setting 1) are off.
     */
    public void onNewMessage(ChatMsg msg) {
        if ((msg.chatId == currentChatId && msg.chatType == currentChatType)
                || msg.srcuid == AccountStore.getInstance().getUserId()
                || NotificationSettings.getInstance().getSetting(1) != 1) {
            return;
        }
        String text = getMessageTypeLabel(context, msg.objtype);
        if (msg.objtype == 1) {
            MsgObject.Text body = GsonUtils.fromJson(msg.data, MsgObject.Text.class);
            text = body != null && body.txt != null ? body.txt : "";
        }
        User sender = new Select().from(User.class).where(User.COL_USER_ID + "=?", msg.srcuid).executeSingle();
        if (sender != null && sender.realname != null && sender.realname.length() > 0) {
            text = sender.realname + ":" + text;
        }
        // Opens the chat tab of the main screen.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.fragmentIndexKey, 2);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        showNotification(context, icon, context.getString(R.string.app_name), text, text, intent);
    }

    public void postNotification(Notification notification) {
        getManager(context).notify(NOTIFICATION_ID, notification);
    }

    /**
     * Builds the notification without posting it; tapping it starts intent.
     */
    public Notification buildNotification(Context context, Bitmap icon, String title, String ticker,
                                          String text, Intent intent) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return builder.setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setTicker(ticker)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, flags))
                .build();
    }

    public void showNotification(Context context, Bitmap icon, String title, String ticker,
                                 String text, Intent intent) {
        getManager(context).notify(NOTIFICATION_ID, buildNotification(context, icon, title, ticker, text, intent));
    }

    /**
     * The list label of a message type, such as "[图片]" for an image.
     */
    public static String getMessageTypeLabel(Context context, int objtype) {
        int label = objtype > 0 && objtype < TYPE_LABELS.length ? TYPE_LABELS[objtype] : 0;
        return context.getString(label != 0 ? label : R.string.msg_label_unsupported);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

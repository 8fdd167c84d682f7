/*
 * Static helpers behind the feed screens: turning feed type codes and timestamps into display
 * text, binding like, extra and comment controls, updating cached Feed rows, and opening publish,
 * detail and card screens. Tapping a like or extra control checks the local database for the
 * current user's comment of type 1 or 2 and posts or deletes that comment through a request
 * object. Methods that write feed rows call notifyChange on Feed.CONTENT_FEEDS_URI afterwards so
 * observing lists reload. The current user and organisation come from AccountStore, so join checks
 * and the last-feed recalculation in deleteFeed depend on who is signed in.
 */
package cn.norvevik.qianlong.ui.feed.util;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import base.ui.widget.dialog.simple.DialogBuilder;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.UpgradeStore;
import cn.norvevik.qianlong.model.Comment;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.RelativeEntry;
import cn.norvevik.qianlong.model.SuperOrg;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.http.feed.CommentDeleteRequest;
import cn.norvevik.qianlong.http.feed.CommentPostRequest;
import cn.norvevik.qianlong.http.feed.CommentsRequest;
import cn.norvevik.qianlong.http.feed.OrgFeedsRequest;
import cn.norvevik.qianlong.http.feed.UserFeedListRequest;
import cn.norvevik.qianlong.ui.feed.activity.CommonContentPublishActivity;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;
import cn.norvevik.qianlong.ui.feed.activity.PartyContentPublishActivity;
import cn.norvevik.qianlong.ui.feed.view.InteractiveLayout;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.ui.me.MyFeedsFragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jraf.android.backport.switchwidget.YQSwitch;

/**
 * 一些动态服务
 */
public class FeedService {

    private static final String LOG_TAG = "FeedService";

    /**
     * Asks the media scanner, by broadcast, to index the file at uri so it shows up in the
     * device's media collections.
     */
    public static void scanFile(Context context, Uri uri) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Removes the image in two steps: first the MediaStore row whose DATA column equals the file
     * path, then the file itself if it still exists on disk.
     */
    public static void deleteImageFile(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[]{uriToPath(uri)});
        File uriFilePath = new File(uriToPath(uri));
        if (uriFilePath.exists()) uriFilePath.delete();
    }

    private static String uriToPath(final Uri muri) {
        String returnStr = muri.toString();
        return returnStr.replace("file://", "");
    }

    /**
     * Null is mapped to -1 so the switch can unbox it; -1 and every code other than 1 to 5 or 8
     * fall to the default string. Codes 6 and 7 therefore also get the default.
     */
    public static String getFeedTypeName(Context context, Integer type) {
        if (type == null) type = -1;
        String typeName = null;
        switch (type) {
            case 1:
                typeName = context.getString(R.string.feed_type_image_text);
                break;
            case 2:
                typeName = context.getString(R.string.feed_type_liveapp);
                break;
            case 3:
                typeName = context.getString(R.string.feed_type_have);
                break;
            case 4:
                typeName = context.getString(R.string.feed_type_want);
                break;
            case 5:
                typeName = context.getString(R.string.feed_type_news);
                break;
            case 8:
                typeName = context.getString(R.string.feed_type_party);
                break;
            default:
                typeName = context.getString(R.string.feed_image_text);
        }
        return typeName;
    }

    /**
     * Maps codes exactly as getFeedTypeName does; only the default differs, returning the generic
     * R.string.feed instead of the image-text string.
     */
    public static String getFeedTypeLabel(Context context, Integer type) {
        if (type == null) type = -1;
        String label = null;
        switch (type) {
            case 1:
                label = context.getString(R.string.feed_type_image_text);
                break;
            case 2:
                label = context.getString(R.string.feed_type_liveapp);
                break;
            case 3:
                label = context.getString(R.string.feed_type_have);
                break;
            case 4:
                label = context.getString(R.string.feed_type_want);
                break;
            case 5:
                label = context.getString(R.string.feed_type_news);
                break;
            case 8:
                label = context.getString(R.string.feed_type_party);
                break;
            default:
                label = context.getString(R.string.feed);
        }
        return label;
    }

    /**
     * Unlike the two methods above, code 8 maps to R.string.feed_activity, and there is no
     * default, so an unknown code (for example 0 or 6) returns null; callers must handle that.
     */
    public static String getFeedTypeText(Context context, int typeId) {
        String text = null;
        switch (typeId) {
            case 1: {
                text = context.getString(R.string.feed_type_image_text);
                break;
            }
            case 2: {
                text = context.getString(R.string.feed_type_liveapp);
                break;
            }
            case 8: {
                text = context.getString(R.string.feed_activity);
                break;
            }
            case 3: {
                text = context.getString(R.string.feed_type_have);
                break;
            }
            case 4: {
                text = context.getString(R.string.feed_type_want);
                break;
            }
            case 5: {
                text = context.getString(R.string.feed_type_news);
                break;
            }
        }
        return text;
    }

    /**
     * With a null lastId the request is posted without one; a non-null id is passed on for paging.
     */
    public static void requestUserFeeds(Integer lastId) {
        UserFeedListRequest request = new UserFeedListRequest();
        if (lastId != null) request.setLastId(lastId);
        request.post();
    }

    /**
     * Pages are always 20 items; lastId is passed through even when null, so the request decides
     * what a null id means.
     */
    public static void requestOrgFeeds(int orgId, Integer type, Integer lastId) {
        OrgFeedsRequest request = new OrgFeedsRequest(orgId, type);
        request.setPageSize(20);
        request.setLastId(lastId);
        request.post();
    }

    public static String nullToEmpty(String string) {
        // Returns "" for null and the same characters otherwise.
        return "" + (string == null ? "" : string);
    }

    /**
     * Gives -1 as the marker for a missing value so callers can compare against a plain int.
     */
    public static int intOrMinusOne(Integer object) {
        return object == null ? -1 : object;
    }

    public static long longOrMinusOne(Long object) {
        return object == null ? -1 : object;
    }

    /**
     * Builds the confirm dialog aimed at fragment with requestCode, then sets msg as its message
     * along with confirm and cancel labels from resources and shows it.
     */
    public static void showConfirmDialog(Context context, Fragment fragment,
                                         FragmentManager fragmentManager, String msg, int requestCode) {
        DialogBuilder.ConfirmDialog dialog = DialogBuilder.create(context, fragmentManager)
                .setMessage(UpgradeStore.getInstance().getUpgradeRemark())
                .setTitle(R.string.dialog_title)
                .setTargetFragment(fragment, requestCode);
        dialog.setMessage(msg).
                setPositiveButtonText(context.getResources().getString(R.string.confirm)).
                setNegativeButtonText(context.getResources().getString(R.string.cancel)).
                show();
    }


    /**
     * Shows the comment count, then installs one listener for both interactive buttons; each
     * button toggles a comment of a fixed type for this feed: type 1 for support, type 2 for
     * extra.
     */
    public static void bindInteractiveLayout(final Context context, InteractiveLayout interactiveLayout, final Feed feed,
                                             final int eventId) {
        bindCommentCount(interactiveLayout, feed);
        interactiveLayout.setOnInteractiveLayoutOperateListener(new InteractiveLayout.InteractiveOperateListener() {

            @Override
            public void onSupportClick(View view) {
                // A null feed makes the click do nothing: no analytics event and no request.
                if (feed != null) {

                    // eventId picks the analytics event: 6002 for the detail screen, 6001 for the
                    // list; any other id sends no event but still toggles. The id is also
                    // forwarded to the request.
                    if (eventId == 6002) {
                        MobclickAgent.onEvent(context, "feed_detail_zan");
                    } else if (eventId == 6001) {
                        MobclickAgent.onEvent(context, "feed_list_zan");
                    }

                    // A stored type-1 comment means the user has already supported the feed, so
                    // the click deletes it; without one, a new type-1 comment is posted for the
                    // feed's author.
                    Comment comment = CommentQueries.findCommentWithType1(feed.feedId);
                    if (comment == null){
                        new CommentPostRequest(feed.feedId, 1, feed.userId, null, null, eventId).post();}
                    else if (comment != null){
                        new CommentDeleteRequest(comment.commentId, feed.feedId, 1, eventId).post();}
                }
            }

            @Override
            public void onExtraClick(View view) {
                if (feed != null) {

                    if (eventId == 6002) {
                        MobclickAgent.onEvent(context, "feed_detail_hehe");
                    } else if (eventId == 6001) {
                        MobclickAgent.onEvent(context, "feed_list_hehe");
                    }

                    // Same toggle as support, but with comment type 2 and the hehe analytics
                    // events.
                    Comment comment = CommentQueries.findCommentWithType2(feed.feedId);
                    if (comment == null){
                        new CommentPostRequest(feed.feedId, 2, feed.userId, null, null, eventId).post();}
                    else if (comment != null){
                        new CommentDeleteRequest(comment.commentId, feed.feedId, 2, eventId).post();}
                }
            }
        });
    }

    /**
     * A null joined value is written back into the feed as "false" before parsing, so this check
     * also changes the object.
     */
    public static boolean canJoin(Feed feed) {
        feed.joined = feed.joined == null ? "false" : feed.joined;
        boolean joined = Boolean.parseBoolean(feed.joined);
        // Compares the feed author with the signed-in user; authors can never join their own feed.
        boolean isSelf = feed.userId == AccountStore.getInstance().getUserId();
        boolean isExpired = false;
        boolean canJoin = false;
        // Only type 8 feeds also have to be unexpired; for other types, not being the author and
        // not having joined is enough.
        if (feed.type == 8) {
            isExpired = isExpired(feed);
            canJoin = !isSelf && !joined && !isExpired;
        } else {
            canJoin = !isSelf && !joined;
        }
        return canJoin;
    }

    /**
     * Starts from expired so a feed with no endTime counts as expired; otherwise it is expired
     * only when endTime is strictly earlier than now.
     */
    public static boolean isExpired(Feed feed) {
        boolean expired = true;
        if (feed.endTime != null) {
            long current = System.currentTimeMillis();
            expired = feed.endTime < current ? true : false;
        }
        return expired;
    }

    public static void bindCommentCount(InteractiveLayout interactiveLayout, Feed feed) {
        // A null count is shown as 0.
        int commentCount = feed.commentCount == null ? 0 : feed.commentCount;
        interactiveLayout.setCommentCount(commentCount);
    }

    /**
     * Builds a text of the form "start — end\ncity  location  content  ", leaving out each part
     * whose value is missing, zero or empty.
     */
    public static String buildFeedSummary(Feed feed) {
        Locale locale = Locale.getDefault();
        StringBuffer feedInfo = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        int startYear = 0;
        // startYear stays 0 when there is no start time, so the end time is then printed without a
        // year.
        if (feed.startTime != null && feed.startTime > 0) {
            calendar.setTimeInMillis(feed.startTime);
            startYear = calendar.get(Calendar.YEAR);
            SimpleDateFormat useFormatter = new SimpleDateFormat(
                    "yyyy年MM月dd日 HH:mm", locale);
            feedInfo.append(useFormatter.format(calendar.getTime()));
        }
        if (feed.endTime != null && feed.endTime > 0) {
            if (feedInfo.length() > 0) feedInfo.append(" — ");
            calendar.setTimeInMillis(feed.endTime);
            int endYear = calendar.get(Calendar.YEAR);
            // The end time shows its year only when it falls in a later year than the start.
            // Example: start 2019-12-31 and end 2020-01-01 both show years; a start and end in the
            // same year show the year only on the start.
            String useFormat = (startYear > 0 && endYear > startYear) ?
                    "yyyy年MM月dd日 HH:mm" : "MM月dd日 HH:mm";
            SimpleDateFormat useFormatter = new SimpleDateFormat(useFormat, locale);
            // The line break always follows the end time; with no end time, city and the rest run
            // on after the start time with no break.
            feedInfo.append(useFormatter.format(calendar.getTime()) + "\n");
        }

        if (!TextUtils.isEmpty(feed.city)) {
            feedInfo.append(feed.city + "  ");
        }
        if (!TextUtils.isEmpty(feed.location)) {
            feedInfo.append(feed.location + "  ");
        }
        if (!TextUtils.isEmpty(feed.content)) {
            feedInfo.append(feed.content + "  ");
        }
        return feedInfo.toString();
    }

    /**
     * The joined flag is stored as the text "true" or "false", matching the Boolean.parseBoolean
     * read in canJoin.
     */
    public static void updateFeedJoinedState(Context context, Feed feed, boolean isJoined) {
        Log.d(LOG_TAG, "updateFeedOperateState...");
        if (feed != null) {
            // When joining and not yet listed, this grows the list by one slot and writes the
            // current user's id into that slot. feed.joinedUserList must be non-null here. The
            // notify still fires when feed is null.
            if (isJoined && !isUserJoined(feed)) {
                int[] joinedUserList = Arrays.copyOf(feed.joinedUserList, feed.joinedUserList.length + 1);
                joinedUserList[joinedUserList.length - 1] = AccountStore.getInstance().getUserId();
                feed.joinedUserList = joinedUserList;
            }
            feed.joined = String.valueOf(isJoined);
            // Saves the whole Feed model, including the grown joinedUserList, before observers are
            // notified below.
            feed.save();
        }
        context.getContentResolver().notifyChange(Feed.CONTENT_FEEDS_URI, null);
    }

    /**
     * Writes the flag and moves the counter by one in separate SQL updates, then notifies
     * observers and asks the server for fresh comments. Example: a count of 4 becomes 5 when
     * isHehe is true and 3 when it is false.
     */
    public static void updateFeedHeheState(Context context, int feedId, boolean isHehe) {
        Log.d(LOG_TAG, "updateFeedHeheState");
        Log.d(LOG_TAG, "context=" + context);
        // The boolean is stored as the string "true" or "false" to match the text-valued feed_hehe
        // column read elsewhere.
        new Update(Feed.class).set("feed_hehe=?", String.valueOf(isHehe))
                .where("feed_feed_id = ? ", feedId).execute();
        if (isHehe) {
            // The count is changed in SQL from its stored value, so the in-memory Feed objects are
            // not touched and only reload after the notify.
            new Update(Feed.class).set("feed_hehe_count = feed_hehe_count + 1")
                    .where("feed_feed_id = ? ", feedId).execute();
        } else {
            new Update(Feed.class).set("feed_hehe_count = feed_hehe_count - 1")
                    .where("feed_feed_id = ? ", feedId).execute();
        }
        // Notifies only after both updates so a reloading list sees the flag and the count
        // together.
        context.getContentResolver().notifyChange(Feed.CONTENT_FEEDS_URI, null);
        // Fetches the comment list again so the local comments, which the like and extra toggles
        // check, follow the new state.
        new CommentsRequest(feedId).post();
    }

    /**
     * Same pattern as updateFeedHeheState, applied to the feed_zan flag and feed_favor_count.
     */
    public static void updateFeedSupportState(Context context, int feedId, boolean isSupport) {
        Log.d(LOG_TAG, "updateFeedSupportState");
        Log.d(LOG_TAG, "context=" + context);
        new Update(Feed.class).set("feed_zan=?", String.valueOf(isSupport))
                .where("feed_feed_id = ? ", feedId).execute();
        if (isSupport) {
            new Update(Feed.class).set("feed_favor_count = feed_favor_count + 1")
                    .where("feed_feed_id = ? ", feedId).execute();
        } else {
            new Update(Feed.class).set("feed_favor_count = feed_favor_count - 1")
                    .where("feed_feed_id = ? ", feedId).execute();
        }
        context.getContentResolver().notifyChange(Feed.CONTENT_FEEDS_URI, null);
        new CommentsRequest(feedId).post();
    }

    /**
     * Replaces the stored count with the given value; the value is written as a string.
     */
    public static void updateFeedCommentCount(Context context, int feedId, int commentCount) {
        new Update(Feed.class).set("feed_comment_count=?", String.valueOf(commentCount))
                .where("feed_feed_id = ? ", feedId).execute();
        context.getContentResolver().notifyChange(Feed.CONTENT_FEEDS_URI, null);
    }


    /**
     * userId is unboxed by putInt, so it must be non-null; the feed type argument is left out when
     * null. The keys are literal strings that the fragment has to read back unchanged.
     */
    public static MyFeedsFragment createUserFeedFragment(Integer userId, Integer feedType) {
        MyFeedsFragment fragment = new MyFeedsFragment();
        Bundle params = new Bundle();
        params.putInt("cn.norvevik.qianlong.ui.feed.FeedConstants.PARAM_USER_ID", userId);
        if (feedType != null) params.putInt("cn.norvevik.qianlong.ui.feed.FeedConstants.PARAM_FEED_TYPE", feedType);
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * inputMode is passed in the extra that tells the detail screen whether to open the comment
     * input.
     */
    public static void openFeedDetail(Context context, int feedId, boolean inputMode) {
        Intent intent = new Intent(context, FeedDetailActivity.class);
        intent.putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID", feedId);
        intent.putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IS_SHOW_INPUT_MOTHED", inputMode);
        context.startActivity(intent);
    }

    /**
     * Returns 3 when userId is 0, when no cached User row exists, or when the stored level is 0;
     * otherwise the stored level. userId must be non-null because the comparison with 0 unboxes
     * it.
     */
    public static int getUserLevel(Integer userId) {
        int level = 3;

        if (userId != 0) {
            User user = new Select().from(User.class).where("user_user_id = " + userId).executeSingle();
            if (user != null) {
                level = user.level == 0 ? 3 : user.level;
            }
        }

        return level;
    }

    /**
     * Runs deleteFeed inside an ActiveAndroid transaction so the feed row, its RelativeEntry rows
     * and the last-feed marker change together. Any exception is only printed; endTransaction in
     * finally then commits only if setTransactionSuccessful was reached.
     */
    public static void deleteFeedInTransaction(Context context, int feedId) {
        ActiveAndroid.beginTransaction();
        try {
            FeedService.deleteFeed(feedId);
            // This notify is sent before the transaction is committed; the org feed notify comes
            // after setTransactionSuccessful.
            context.getContentResolver().notifyChange(Feed.CONTENT_FEEDS_URI, null);
            ActiveAndroid.setTransactionSuccessful();
            Cache.getContext().getContentResolver().notifyChange(SuperOrg.CONTENT_ORG_FEEDS_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }

    }


    /**
     * 没有事务保证.
     */
    public static void deleteFeed(int feedId) {
        // The row is read before it is deleted because its isLastFeed, type and publish flags are
        // needed afterwards to find a new last feed.
        Feed feed = new Select().from(Feed.class).where("feed_feed_id=" + feedId).executeSingle();
        new Delete().from(Feed.class).where("feed_feed_id=" + feedId).execute();
        //删除关联数据
        new Delete().from(RelativeEntry.class).where("r_feed_id=" + feedId).execute();

        //如果当前的实体为最后一个.删除之后需要更新其他的实体为最后一个.
        if (feed != null && feed.isLastFeed != null && feed.isLastFeed == 1) {
            //查询当前的feed时间
            String rawQuery = "select max(feed_created_time) from feeds where 1=1 and feed_top_org_id = " + AccountStore.getInstance().getOrgId();
            // The query narrows to feeds in the same group as the deleted one. Non-secretary feeds
            // (0) also match the org-publish flag and, for types 3, 4 and 8, the same type; every
            // other type shares one group. Secretary feeds match only on that flag.
            switch (feed.isSecretaryPublish) {
                case 0:
                    rawQuery += " and feed_is_secretary_publish=" + feed.isSecretaryPublish;
                    rawQuery += " and feed_is_org_publish=" + feed.isOrgPublish;
                    if (feed.type == 8 || feed.type ==4 || feed.type == 3) {
                        rawQuery += " and feed_type=" + feed.type;
                    } else {
                        rawQuery += " and feed_type not in (8 , 3 ,4) ";
                    }
                    break;
                default:
                    rawQuery += " and feed_is_secretary_publish=" + feed.isSecretaryPublish;
                    break;
            }
            // max() returns one row; a NULL result, when no feed in the group remains, is read by
            // getLong as 0, so time stays 0 and nothing is marked.
            Cursor cursor = Cache.openDatabase().rawQuery(rawQuery, null);
            long time = 0;
            while (cursor.moveToNext()) {
                time = cursor.getLong(0);
            }
            cursor.close();
            if (time != 0) {
                //更新最后一条的数据为最后的实体.
                Update up = new Update(Feed.class).set("feed_is_last_feed=1").where("feed_created_time=" + time);
                up.execute();
            }
        }
    }

    /**
     * 设置开关按钮的文字
     *
     * @param statusSwitch 动态状态开关视图
     */
    public static void setSwitchTexts(YQSwitch statusSwitch) {
        // Organisation and user type names from the account replace the default on and off labels
        // when they are non-empty.
        String orgTag = AccountStore.getInstance().getFeedOrgTypeName();
        String userTag = AccountStore.getInstance().getFeedUserTypeName();
        String tagOn = TextUtils.isEmpty(orgTag) ? statusSwitch.getContext().getString(R.string.feed_switch_on) : orgTag;
        String tagOff = TextUtils.isEmpty(userTag) ? statusSwitch.getContext().getString(R.string.feed_switch_off) : userTag;
        statusSwitch.setTextOn(tagOn);
        statusSwitch.setTextOff(tagOff);
    }


    /**
     * Logs at error level when an instance is collected; all helpers here are static, so this only
     * fires if something creates a FeedService object.
     */
    @Override
    protected void finalize() throws Throwable {
        Log.e("FeedService", "finalize.....");
        super.finalize();
    }

    /**
     * Notifies observers of all comments through Comment.CONTENT_COMMENTS_URI.
     */
    public static void notifyCommentsChanged(Context context, int feedId) {
        context.getContentResolver().notifyChange(Comment.CONTENT_COMMENTS_URI, null);
    }

    /**
     * The returned listener logs the add-comment analytics event and opens the feed detail with
     * the comment input shown.
     */
    public static InteractiveLayout.CommentClickListener createAddCommentListener(final Context context, final Feed feed) {
        return new InteractiveLayout.CommentClickListener() {
            @Override
            public void onCommentClick(View v) {
                MobclickAgent.onEvent(context,"feed_list_add_comment");
                FeedService.openFeedDetail(context, feed.feedId, true);
            }
        };
    }

    /**
     * Type 8 opens the party publish screen and every other type the common one; the type is
     * passed on as an extra in both cases.
     */
    public static void openPublishActivity(Context context, int feedType) {
        Intent intent = null;
        switch (feedType) {
            case 8:
                intent = new Intent(context, PartyContentPublishActivity.class);
                break;
            default:
                intent = new Intent(context, CommonContentPublishActivity.class);
                break;
        }
        intent.putExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_TYPE", feedType);
        context.startActivity(intent);
    }

    /**
     * Scans joinedUserList for the signed-in user's id; a null or empty list counts as not joined.
     */
    public static boolean isUserJoined(Feed feed) {
        int userId = AccountStore.getInstance().getUserId();
        boolean isJoined = false;
        if (feed.joinedUserList != null && feed.joinedUserList.length > 0) {
            for (int i = 0; i < feed.joinedUserList.length; i++) {
                if (userId == feed.joinedUserList[i]) {
                    isJoined = true;
                    break;
                }
            }

        }
        return isJoined;
    }

    /**
     * 格式化开始时间与结束时间的对接字符串
     *
     * @param startTime 开始时间
     * @param emdTime   结束时间
     * @return 显示的字符串内容
     */
    public static String formatTimeRange(Long startTime, Long emdTime) {
        // Example: start 2021-03-05 09:00 and end the same day 11:30 give "2021.3.5 09:00-
        // -11:30"; an end on another day repeats the full date. A missing or zero end shows only
        // the start, and a missing start returns "".
        StringBuilder builder = new StringBuilder();
        SimpleDateFormat formatFull = new SimpleDateFormat("yyyy.M.d HH:mm");
        SimpleDateFormat formatSmall = new SimpleDateFormat("HH:mm");
        if (startTime != null && startTime > 0) {
            builder.append(formatFull.format(new Date(startTime)));
            Calendar calStart = Calendar.getInstance();
            calStart.setTimeInMillis(startTime);
            if (emdTime != null && emdTime > 0) {
                Calendar calEnd = Calendar.getInstance();
                calEnd.setTimeInMillis(emdTime);
                // Same day means same year, month and day in the default calendar, so the end's
                // date is left out.
                boolean eq = calStart.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR)
                        && calStart.get(Calendar.MONTH) == calEnd.get(Calendar.MONTH)
                        && calStart.get(Calendar.DATE) == calEnd.get(Calendar.DATE);
                if (eq) {
                    builder.append("- -").append(formatSmall.format(new Date(emdTime)));
                } else {
                    builder.append("- -").append(formatFull.format(new Date(emdTime)));
                }
            }
        }
        return builder.toString();
    }

    /**
     * 根据时间差来格式化时间
     *
     * @return 格式化后的时间
     */
    public static String formatRelativeTime(Long timeMillis) {
        // Future times print a full date. For past times the day, hour, minute and second counts
        // are whole units of the same difference, and the first non-zero one, checked from largest
        // to smallest, picks the text.
        String timeStr = "";
        if (timeMillis != null && timeMillis > 0) {
            long currentMillis = System.currentTimeMillis();
            if (timeMillis > currentMillis) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日");
                timeStr = dateFormat.format(new Date(timeMillis));
            } else {
                long diff = currentMillis - timeMillis;
                Calendar newCal = Calendar.getInstance(Locale.getDefault());
                Calendar createCal = Calendar.getInstance(Locale.getDefault());
                createCal.setTimeInMillis(timeMillis);
                // Example: a difference of 2 h 5 min gives day 0, hour 2, min 125, so "2小时前" is
                // shown. Under one second every count is 0 and the result stays "".
                int day = (int) (diff / (24 * 3600 * 1000));
                int hour = (int) (diff / (3600 * 1000));
                int min = (int) (diff / (60 * 1000));
                int sec = (int) (diff / (1000));
                //不在同一年时:相差一年且不超过10天显示天数,否则显示为XXXX年XX月XX日
                if (newCal.get(Calendar.YEAR) != createCal.get(Calendar.YEAR)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日");
                    if (newCal.get(Calendar.YEAR) - createCal.get(Calendar.YEAR) == 1){
                        if (day <= 10) {
                            timeStr = day + "天前";
                        } else {
                            timeStr = dateFormat.format(new Date(timeMillis));
                        }
                    } else {
                        timeStr = dateFormat.format(new Date(timeMillis));
                    }
                } else {
                    // Within the same year, anything older than 30 days prints the full date
                    // instead of a day count.
                    if (day > 30) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日");
                        timeStr = dateFormat.format(new Date(timeMillis));
                    } else if (day > 0) {
                        timeStr = day + "天前";
                    } else if (hour > 0) {
                        timeStr = hour + "小时前";
                    } else if (min > 0) {
                        timeStr = min + "分钟前";
                    } else if (sec > 0) {
                        timeStr = "刚刚";
                    }
                }
            }
        }

        return timeStr;
    }

    /**
     * Deletes only when a local type-1 comment exists and the feed's zan flag reads true; any
     * other combination posts a new type-1 comment, even when a comment exists but zan is false.
     */
    public static void toggleFeedZan(Feed feed, int passEvent) {
        Comment comment = CommentQueries.findCommentWithType1(feed.feedId);
        if (comment != null && Boolean.parseBoolean(feed.zan == null ? "false" : feed.zan)) {
            if (comment != null){
                new CommentDeleteRequest(comment.commentId, feed.feedId, 1, passEvent).post();}
        } else {
            new CommentPostRequest(feed.feedId, 1, feed.userId, null, null, passEvent).post();
        }
    }

    public static View.OnClickListener createCardClickListener(final Integer userId) {
        // Returns null for a missing or non-positive id, so the view gets no click handler and
        // cannot open a card.
        return (userId == null || userId <= 0) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardActivity.start(v.getContext(), userId);
            }
        };
    }

    /**
     * Shows the favor count, marks the view selected and blue when the feed's zan flag is true and
     * grey otherwise, and makes a tap call toggleFeedZan.
     */
    public static void bindFavorCount(TextView favorCount, final Feed feed, final int passEvent) {
        favorCount.setText(String.valueOf(feed.favorCount));
        boolean zan = Boolean.parseBoolean((feed.zan == null ? "false" : feed.zan));
        favorCount.setSelected(zan);
        if (zan) {
            favorCount.setTextColor(favorCount.getResources().getColor(
                    R.color.lb_text_3790ed));
        } else {
            favorCount.setTextColor(favorCount.getResources().getColor(
                    R.color.lb_text_a8a8a8));
        }
        favorCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取反当前的属性.
                toggleFeedZan(feed, passEvent);
            }
        });
    }

    /**
     * A null count shows as 0; a tap opens the feed detail with the comment input requested.
     */
    public static void bindCommentButton(TextView commentCount, final Feed feed) {
        commentCount.setText(String.valueOf(feed.commentCount == null ? 0 : feed.commentCount));
        commentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedDetailActivity.start(v.getContext(), feed.feedId, true);
            }
        });
    }

    /**
     * Shows a small pop-up menu anchored at the top right, just under the action bar, with buttons
     * that open the party and image-text publish screens and then close the menu.
     */
    public static void showAddMenu(final SherlockFragmentActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_action_menu, null);
        final Dialog dialog = new Dialog(activity);
        view.findViewById(R.id.btn_add_party).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartyContentPublishActivity.start(activity);
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_add_image_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonContentPublishActivity.start(activity, 1);
                dialog.dismiss();
            }
        });


        // The title feature has to be requested before setContentView, or the dialog throws when
        // the content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.R.color.transparent));
        // Clearing the dim flag keeps the screen behind the menu at normal brightness.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(view);
        TypedValue typedValue = new TypedValue();
        int actionBarSize = actionBar.getHeight();
        // The theme's actionBarSize attribute, converted to pixels, sets the offset when it
        // resolves; the action bar's measured height is used only when it does not.
        int height = activity.getTheme()
                .resolveAttribute(android.R.attr.actionBarSize, typedValue, true) ?
                TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics())
                : actionBarSize;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        // Moves the menu 24 dp from its current x and pushes it down by the action bar height so
        // it sits under the bar.
        lp.x = lp.x - DensityUtils.dip2px(activity, 24);
        lp.y = height + lp.y;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    public static void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager)context. getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification posted with id 8 by this app; others stay.
        nm.cancel(8);
    }


}

/*
 * Header view for a party feed. setFeed fills the title, description, time range, address and
 * participant count, then looks up to seven joined users in the local ActiveAndroid User table and
 * draws a portrait for each in joinedPortraits. The users list that showJoinedUsers keeps is
 * aligned by index with the portrait children, which lets onChildClick map a tapped portrait back
 * to its user. The count button hands the full joinedUserList, not just the seven shown, to
 * PartyParticipatorListActivity as a comma-separated string.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.feed.activity.PartyParticipatorListActivity;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.ui.me.CardActivity;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.widget.HitChildLinearLayout;

import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PartyInfoView extends FrameLayout implements HitChildLinearLayout.OnChildClickListener {

    private TextView title;
    private TextView desc;
    private TextView time;
    private TextView address;
    private Button countButton;
    private HitChildLinearLayout joinedPortraits;
    private View joinedLayout;

    private Feed feed;
    private List<User> joinedUsers;

    public PartyInfoView(Context context) {
        super(context);
        initView();
    }

    public PartyInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_party_info_at_header, this, true);
        joinedLayout = findViewById(R.id.layout_joined_user);
        title = (TextView) findViewById(R.id.title);
        desc = (TextView) findViewById(R.id.desc);
        time = (TextView) findViewById(R.id.time);
        address = (TextView) findViewById(R.id.address);
        countButton = (Button) findViewById(R.id.count);
        countButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids [4, 9, 12] become "4,9,12," and the trailing comma is then removed to give
                // "4,9,12".
                if (feed != null && feed.joinedUserList != null && feed.joinedUserList.length > 0) {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < feed.joinedUserList.length; i ++) {
                        buffer.append(feed.joinedUserList[i]).append(",");
                    }
                    if (buffer.length() > 1) {//最后一个逗号
                        buffer.deleteCharAt(buffer.length() - 1);
                    }
                    Intent intent = PartyParticipatorListActivity.createIntent(getContext(), buffer.toString());
                    getContext().startActivity(intent);
                }
            }
        });

        joinedPortraits = (HitChildLinearLayout) findViewById(R.id.content);
        joinedPortraits.setOnChildClickListener(this);
    }

    public void setFeed(Feed feed) {
        this.feed = feed;

        if (TextUtils.isEmpty(feed.title)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(feed.title);
        }

        desc.setText(FeedService.nullToEmpty(feed.content));
        time.setText(String.format("%s-%s", formatTime(feed.startTime), formatTime(feed.endTime)));
        address.setText(FeedService.nullToEmpty(feed.location));
        // Shows the size of joinedUserList, which can be larger than the number of portraits
        // drawn.
        countButton.setText("" + feed.joinedUserList.length);
        showJoinedUsers(queryJoinedUsers(feed));
    }

    //query local db
    private List<User> queryJoinedUsers(final Feed feed) {
        int[] userIds = null;
        // Only the first seven ids are queried and shown.
        if (feed.joinedUserList.length > 7) {
            userIds = Arrays.copyOf(feed.joinedUserList, 7);
        } else {
            userIds = feed.joinedUserList;
        }

        List<User> users = null;
        if (userIds != null && userIds.length > 0) {
            // For ids [4, 9] the loop builds "user_user_id in (4,9,"; deleting the last character
            // and adding the closing parenthesis yields "user_user_id in (4,9)". This runs only
            // with at least one id, so the deletion always removes a comma.
            StringBuilder builder = new StringBuilder("user_user_id in (");
            for (int id : userIds) {
                builder.append(id + ",");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append(")");
            users = new Select()
                    .from(User.class)
                    .where(builder.toString())
                    .execute();
        }

        if (users == null) {
            users = Collections.emptyList();
        }
        // More rows than requested ids means the table holds duplicate users. The case is only
        // logged, and the sparse array below keeps one entry per userId.
        if (users.size() > userIds.length) {
            Log.e(PartyInfoView.class.getSimpleName(), "查询结果有重复");
        }

        //将查询到的结果保存在sparse array中
        SparseArray<User> userSparseArray = new SparseArray<>();
        for (User user : users) {
            userSparseArray.append(user.userId, user);
        }

        //按照feed.joinedUserList的顺序取出
        List<User> queryUsers = new ArrayList<>();
        // Iterating userIds rather than the query result restores joinedUserList order, because an
        // SQL IN clause does not keep the order of its values.
        for (int i = 0; i < userIds.length; i ++) {
            if (userSparseArray.get(userIds[i]) != null) {
                queryUsers.add(userSparseArray.get(userIds[i]));
            }
        }
        return queryUsers;
    }

    /**
     * A null timestamp yields an empty string, so a missing start or end still leaves the "-"
     * separator; when both are null the text is just "-". The formatter uses the default locale.
     */
    private String formatTime(Long ts) {
        if (ts == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault());
        return sdf.format(new Date(ts));
    }

    /**
     * Rebuilds the portrait row from scratch on each call so no earlier portraits remain. A null
     * or empty list hides the whole joined section instead.
     */
    private void showJoinedUsers(List<User> users) {
        this.joinedUsers = users;
        if (users != null && users.size() > 0) {
            joinedLayout.setVisibility(VISIBLE);
            joinedPortraits.removeAllViews();
            for (User user : users) {
                PortraitView portraitView = new PortraitView(getContext());
                // Each portrait is a 32dp square with an 8dp right margin, converted to pixels for
                // the current screen density.
                int width = DensityUtils.dip2px(getContext(), 32);
                int height = width;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                layoutParams.setMargins(0, 0, DensityUtils.dip2px(getContext(), 8), 0);
                portraitView.setLayoutParams(layoutParams);
                joinedPortraits.addView(portraitView);

                portraitView.setPortrait(user.portrait, GenderUtils.getPortraitOptions(user.gender));
                portraitView.setCredit(user.credit);
            }
        } else {
            joinedLayout.setVisibility(GONE);
        }
    }

    /**
     * Only users with level 3 open a CardActivity; taps on other portraits do nothing.
     */
    @Override
    public void onChildClick(View v) {
        int index = joinedPortraits.indexOfChild(v);
        if (joinedUsers != null) {
            User user = joinedUsers.get(index);
            if (user.level == 3) {
                CardActivity.start(getContext(), user.userId);
            }
        }
    }
}

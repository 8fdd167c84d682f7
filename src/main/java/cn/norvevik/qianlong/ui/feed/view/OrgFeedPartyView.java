/*
 * OrgFeedView variant for party posts that inflates its own layout and hands the whole Feed to an
 * OrgPartyView on each bind, while the base class binds the shared action bar.
 */
package cn.norvevik.qianlong.ui.feed.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Feed;

public class OrgFeedPartyView extends OrgFeedView {


    private OrgPartyView partyView;

    public OrgFeedPartyView(Context context) {
        super(context);
    }

    public OrgFeedPartyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onInitViews() {
        partyView = (OrgPartyView) findViewById(R.id.party);
    }

    /**
     * Called from OrgFeedView.setFeed after the action bar has been bound for the same feed.
     */
    @Override
    protected void bindFeed(Feed feed) {
        partyView.setFeed(feed);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_org_feed_party;
    }
}

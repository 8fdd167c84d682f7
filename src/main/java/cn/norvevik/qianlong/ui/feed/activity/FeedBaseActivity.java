/*
 * Base screen that sets the layout from getLayoutId and then calls initData, initViews,
 * initListeners and initAfterListeners in that order in onCreate, so subclasses read intent data
 * before building views and find views before wiring listeners.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.os.Bundle;

import cn.norvevik.qianlong.ui.LinkedBeActivity;

public abstract class FeedBaseActivity extends LinkedBeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initData();
        initViews();
        initListeners();
        initAfterListeners();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    abstract protected int getLayoutId();

    /**
     * 初始化一些参数
     */
    protected void initData() {
    }

    protected void initViews() {
    }


    /**
     * initViews之后执行
     */
    protected void initListeners() {
    }

    protected void initAfterListeners() {
    }


    /**
     * 标题
     * @return title
     */
    protected String getTitleText() {
        return "";
    }
}

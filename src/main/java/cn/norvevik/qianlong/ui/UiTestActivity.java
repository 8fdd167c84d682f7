/*
 * Bare activity that only shows the org detail layout, so that layout can be viewed on its own.
 */
package cn.norvevik.qianlong.ui;

import android.os.Bundle;

import cn.norvevik.qianlong.R;

/**
 * 用于测试某个ui
 */
public class UiTestActivity extends LinkedBeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_detail);
    }
}

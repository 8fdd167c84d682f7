// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/** The activity WeChat calls back into after a share; with no WeChat there is nothing to handle. */
public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

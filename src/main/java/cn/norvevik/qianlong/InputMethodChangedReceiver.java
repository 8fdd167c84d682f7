/*
 * Clears the shared OrientationStore when the system broadcasts an input method change; other
 * actions are ignored.
 */
package cn.norvevik.qianlong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.norvevik.qianlong.session.OrientationStore;

public class InputMethodChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_INPUT_METHOD_CHANGED.equals(intent.getAction())){
            OrientationStore.getInstance().clear();
        }
    }
}

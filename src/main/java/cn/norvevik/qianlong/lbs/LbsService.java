/*
 * Runs location lookups as a started service. A start intent with ACTION_LOCATION_REQUEST asks the
 * shared LocationHelper for a fix, and the service stops itself once the helper sends its success
 * or failure local broadcast. The receiver is registered in onCreate and removed in onDestroy, so
 * it listens for the service's whole life.
 */
package cn.norvevik.qianlong.lbs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class LbsService extends Service {

    private static final String TAG = "LbsService";

    private LocalBroadcastManager broadcastManager;
    private LocationHelper locationManager;

    /**
     * Either outcome ends the service, and its onDestroy then stops the location client.
     */
    private BroadcastReceiver lbsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationHelper.ACTION_LOCATION_SUCCESS);
        filter.addAction(LocationHelper.ACTION_LOCATION_FAILURE);
        broadcastManager.registerReceiver(lbsReceiver, filter);

        // The helper's onCreate builds the client on first use, so requestLocation in onStart has
        // a client to start.
        locationManager = LocationHelper.getInstance(this);
        locationManager.onCreate();

        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart");
        // A null intent or any other action leaves the service running without requesting a fix.
        if (intent != null) {
            String action = intent.getAction();
            if (LocationHelper.ACTION_LOCATION_REQUEST.equals(action)) {
                locationManager.requestLocation();
            }
        }
    }

    @Override
    public void onDestroy() {
        locationManager.onDestroy();
        broadcastManager.unregisterReceiver(lbsReceiver);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}

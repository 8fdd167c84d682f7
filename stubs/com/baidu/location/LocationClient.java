// Stand-in for the Baidu location SDK: a small replacement written from the app's callers.
// There is no positioning service here: each fix is built from system properties baidu.location.lat,
// .lng, .city, .province, .district, .addr and .type (161 network fix by default; 63 for a failed one),
// defaulting to central Beijing.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private final Runnable scan = this::deliver;

    public LocationClient(Context context) {}

    public void setLocOption(LocationClientOption option) { this.option = option; }

    public void registerLocationListener(BDLocationListener l) { listeners.add(l); }

    public boolean isStarted() { return started; }

    /** Starts locating: the first fix follows at once, then one every scan span (if at least 1 s). */
    public void start() {
        if (started) return;
        started = true;
        handler.post(scan);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
    }

    /** Asks for a fix now; 0 when one is on its way, 6 when the client is not started. */
    public int requestLocation() {
        if (!started) return 6;
        handler.removeCallbacks(scan);
        handler.post(scan);
        return 0;
    }

    private void deliver() {
        if (!started) return;
        BDLocation loc = new BDLocation();
        loc.locType = Integer.getInteger("baidu.location.type", BDLocation.TypeNetWorkLocation);
        if (loc.locType == BDLocation.TypeGpsLocation || loc.locType == BDLocation.TypeNetWorkLocation) {
            loc.latitude = Double.parseDouble(System.getProperty("baidu.location.lat", "39.915"));
            loc.longitude = Double.parseDouble(System.getProperty("baidu.location.lng", "116.404"));
            loc.city = System.getProperty("baidu.location.city", "北京市");
            if (loc.city.isEmpty()) loc.city = null;
            loc.province = System.getProperty("baidu.location.province", "北京市");
            loc.district = System.getProperty("baidu.location.district", "东城区");
            loc.addrStr = System.getProperty("baidu.location.addr", loc.province + loc.district);
        }
        for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(loc);
        if (started && option.scanSpan >= 1000) handler.postDelayed(scan, option.scanSpan);
    }
}

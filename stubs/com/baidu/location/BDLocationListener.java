// Stand-in for the Baidu location SDK: a small replacement written from the app's callers.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation location);
}

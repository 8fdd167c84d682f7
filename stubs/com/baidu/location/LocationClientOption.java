// Stand-in for the Baidu location SDK: a small replacement written from the app's callers.
package com.baidu.location;

public class LocationClientOption {
    public static final int NetWorkFirst = 2;

    String addrType, coorType;
    int scanSpan, priority;
    boolean disableCache;

    public void setAddrType(String addrType) { this.addrType = addrType; }

    public void setCoorType(String coorType) { this.coorType = coorType; }

    public void setScanSpan(int ms) { scanSpan = ms; }

    public void disableCache(boolean disable) { disableCache = disable; }

    public void setPriority(int priority) { this.priority = priority; }
}

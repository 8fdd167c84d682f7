// Stand-in for the Baidu location SDK: a small replacement written from the app's callers.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    int locType;
    double latitude, longitude;
    String city, district, province, addrStr;

    public int getLocType() { return locType; }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public String getCity() { return city; }

    public String getDistrict() { return district; }

    public String getProvince() { return province; }

    public String getAddrStr() { return addrStr; }
}

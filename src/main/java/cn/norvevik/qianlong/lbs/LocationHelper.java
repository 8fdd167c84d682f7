/*
 * Wraps a Baidu LocationClient in a process-wide singleton that keeps the latest fix in the
 * private "location" preferences and reports the outcome by local broadcast. onCreate must run
 * before requestLocation, which resets the try counter and starts the client. The listener counts
 * each callback and saves coordinates and time for GPS or network fixes. Once a city is known, it
 * saves the address fields, stops the client and sends the success broadcast. If MAX_TRY callbacks
 * pass while the client is still running, it stops the client and sends the failure broadcast
 * instead. The getters read stored values back with fixed defaults.
 */
package cn.norvevik.qianlong.lbs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import cn.norvevik.qianlong.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {

	private static final int MAX_TRY = 5;

	public static final String ACTION_LOCATION_REQUEST = "cn.norvevik.ql.location.REQUEST";
	public static final String ACTION_LOCATION_SUCCESS = "cn.norvevik.ql.location.SUCCESS";
	public static final String ACTION_LOCATION_FAILURE = "cn.norvevik.ql.location.FAILURE";

	public LocationClient mLocationClient = null;

	private Context mContext;

	private static final String OPTION_COOR_TYPE = "bd09ll";
	private static final String OPTION_ADDRESS_TYPE = "all";
	/**
	 * Interval between the client's repeated reports, in milliseconds; repeated reports are what
	 * let the listener collect up to MAX_TRY callbacks per request.
	 */
	private static final int OPTION_SCAN_SPAN = 5000;

	private static LocationHelper instance;
	private SharedPreferences spf;
	private static final String SPF = "location";

	private BDLocationListener mListener = new BDLocationListener() {

		boolean debug = true;

		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.i("定位", "error code:" + location.getLocType());
			// Every callback counts toward MAX_TRY, including ones with an error type or a fix
			// without a city.
			count++;
			if (location.getLocType() == BDLocation.TypeGpsLocation
					|| location.getLocType() == BDLocation.TypeNetWorkLocation) {
				// Coordinates and time are stored for any GPS or network fix, even when the city
				// is null and the attempt goes on.
				saveLatitude(location.getLatitude());
				saveLongitude(location.getLongitude());
				saveLocateTime(System.currentTimeMillis());

				Log.i("定位", "纬度：" + location.getLatitude() + " 经度：" + location.getLongitude());
				String city = location.getCity();
				Log.i("定位结果", "city：" + city + " district：" + location.getDistrict());

				if (city != null) {
					saveProvince(location.getProvince());
					saveCity(city);

					saveDistrict(location.getDistrict());
					saveAddress(location.getAddrStr());

					// Stopping here also makes the isStarted test below fail, so a success on the
					// fifth callback sends no failure broadcast.
					mLocationClient.stop();

					sendSuccessBroadcast();
				} else {
					if (debug) {
						Toast.makeText(
								mContext,
								mContext.getString(
										R.string.debug_locate_toast, count),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			// For example, after five network fixes that all lacked a city, count is 5 and the
			// client is still started, so it is stopped and failure is broadcast; only the next
			// requestLocation resets count.
			if (count >= MAX_TRY && mLocationClient != null && mLocationClient.isStarted()) {
				if (mLocationClient != null && mLocationClient.isStarted()) {
					mLocationClient.stop();
				}
				if (debug) {
					Toast.makeText(
							mContext,
							mContext.getString(
									R.string.debug_locate_max_time_toast,
									MAX_TRY), Toast.LENGTH_LONG).show();
				}

				sendFailureBroadcast();
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	};

	private int count;

	private LocationHelper(Context context) {
		// Holding the application context keeps the singleton from retaining the service or
		// activity that first asked for it.
		mContext = context.getApplicationContext();
		spf = mContext.getSharedPreferences(SPF, Context.MODE_PRIVATE);
	}

	/**
	 * The first caller's context builds the instance, and contexts passed later are ignored.
	 */
	public static LocationHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (LocationHelper.class) {
				if (instance == null) {
					instance = new LocationHelper(context);
				}
			}
		}
		return instance;
	}

	void onCreate() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(mContext);
			LocationClientOption option = new LocationClientOption();
			option.setAddrType(OPTION_ADDRESS_TYPE);
			option.setCoorType(OPTION_COOR_TYPE);
			option.setScanSpan(OPTION_SCAN_SPAN);
			option.disableCache(false);
			option.setPriority(LocationClientOption.NetWorkFirst);
			mLocationClient.setLocOption(option);
			mLocationClient.registerLocationListener(mListener);
		}
	}

	void requestLocation() {
		Log.d(getClass().getSimpleName(), "requestLocation");
		// A request while the client is already running is ignored, and one made before onCreate
		// does nothing because the client is still null.
		if (mLocationClient != null && !mLocationClient.isStarted()) {
			Log.d(getClass().getSimpleName(), "mLocationClient.start()");
			count = 0;
			mLocationClient.start();
			mLocationClient.requestLocation();
		}
	}

	void onDestroy() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}

	public double getLatitude() {
		// Coordinates are stored as strings and parsed back; until the first fix, the default
		// strings are returned.
		return Double.valueOf(spf.getString("latitude", "39.945"));
	}

	protected void sendFailureBroadcast() {
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(
				new Intent(ACTION_LOCATION_FAILURE));
	}

	protected void sendSuccessBroadcast() {
		LocalBroadcastManager instance = LocalBroadcastManager
				.getInstance(mContext);
		Intent intent = new Intent(ACTION_LOCATION_SUCCESS);
		// Extras are read back from preferences, so they carry the values the listener committed
		// just before.
		intent.putExtra("latitude", getLatitude());
		intent.putExtra("longitude", getLongitude());
		intent.putExtra("city", getCity());
		intent.putExtra("province", getProvince());
		intent.putExtra("address", getAddress());
		instance.sendBroadcast(intent);
	}

	private void saveLatitude(double latitude) {
		spf.edit().putString("latitude", latitude + "").commit();
	}

	public double getLongitude() {
		return Double.valueOf(spf.getString("longitude", "116.404"));
	}

	private void saveLongitude(double longitude) {
		spf.edit().putString("longitude", longitude + "").commit();
	}

	public int getLatitudeE6() {
		// Scales to millionths of a degree and truncates toward zero, e.g. 12.5 becomes 12500000.
		return (int) (getLatitude() * 1e6);
	}

	public int getLongitudeE6() {
		return (int) (getLongitude() * 1e6);
	}

	public String getCity() {
		return spf.getString("city", mContext.getString(R.string.locating));
	}

	public void saveCity(String city) {
		spf.edit().putString("city", city).commit();
	}

	public String getDistrict() {
		return spf.getString("district", "");
	}

	public void saveDistrict(String district) {
		spf.edit().putString("district", district).commit();
	}

	public String getProvince() {
		return spf.getString("province", "");
	}

	public void saveProvince(String province) {
		spf.edit().putString("province", province).commit();
	}

	public String getAddress() {
		return spf.getString("address",
				mContext.getString(R.string.can_not_locate));
	}

	private void saveAddress(String address) {
		spf.edit().putString("address", address).commit();
	}

	public int elapsedHour() {
		long locate_time = getLocateTime();
		// A stored time of 0 means no fix has been saved, and this is reported as the largest
		// possible age.
		if (locate_time == 0) {
			return Integer.MAX_VALUE;
		}
		// Integer division drops partial hours, e.g. 5,400,000 ms elapsed gives 1.
		long hour = (System.currentTimeMillis() - locate_time) / 3600000;
		return (int) hour;
	}

	public int elapsedMinite() {
		long locate_time = getLocateTime();
		if (locate_time == 0) {
			return Integer.MAX_VALUE;
		}
		// Same as elapsedHour at minute resolution, e.g. 150,000 ms gives 2.
		long minite = (System.currentTimeMillis() - locate_time) / 60000;
		return (int) minite;
	}

	private void saveLocateTime(long time) {
		spf.edit().putLong("time", time).commit();
	}

	public long getLocateTime() {
		return spf.getLong("time", 0);
	}

	// ==============================手动定位=================================
	public String getLocateCityName() {
		// Falls back to the located city, which in turn falls back to the locating string.
		return spf.getString("location_city", getCity());
	}

	public int getLocateCityId() {
		// Returns -1 while no city id has been set.
		return spf.getInt("location_city_id", -1);
	}

	public void setLocateCityName(String cityName) {
		spf.edit().putString("location_city", cityName).commit();
	}

	public void setLocationCityId(int cityId) {
		spf.edit().putInt("location_city_id", cityId).commit();
	}

	// =====================clear lbs =======================================
	public void clear() {
		// Removes every key, including the manual city and the time, so both elapsed methods
		// return Integer.MAX_VALUE afterwards.
		spf.edit().clear().commit();
	}
}

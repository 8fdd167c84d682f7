package cn.norvevik.qianlong;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "cn.norvevik.qianlong";
	public static final String BUILD_TYPE = "release";
	public static final String APP_NAME = "YunQuan";
	public static final int VERSION_CODE = 26;
	public static final String VERSION_NAME = "2.6.2";
}

/*
 * Shared action and extra keys for intents. Each is prefixed with the application id so it does
 * not clash with other apps' broadcasts.
 */
package cn.norvevik.qianlong;

public class IntentActions {
    public static final String ACTION_FORCE_DOWN = "cn.norvevik.qianlong.action.FORCE_DOWN";
    public static final String ACTION_ACCOUNT_FORBIDDEN = "cn.norvevik.qianlong.action.ACCOUNT_FORBIDDEN";
    public static final String ACTION_INVALID_AUTHORIZATION = "cn.norvevik.qianlong.action.INVALID_AUTHORIZATION";
    public static final String ACTION_EXIT = "cn.norvevik.qianlong.action.EXIT";
    public static final String ACTION_NEW_INVITATION = "cn.norvevik.qianlong.action.NEW_INVITATION";

    /**
     * Keys for values carried as intent extras alongside the actions above.
     */
    public static final String EXTRA_MSG = "cn.norvevik.qianlong.extra.MSG";
    public static final String EXTRA_ORG_NAME = "cn.norvevik.qianlong.extra.ORG_NAME";
    public static final String EXTRA_JSON = "cn.norvevik.qianlong.extra.JSON";
}

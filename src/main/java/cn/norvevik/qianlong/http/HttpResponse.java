/*
 * Base type for server replies, holding the error code and message that each request result
 * carries. Code lists numeric codes, both client-side negatives such as -2 for unreachable and
 * server codes; Msg lists the user-facing texts. getErrMsg links the two by reflection: it finds
 * the Code constant with the given value and returns the Msg constant of the same name. A new code
 * therefore needs a Msg field with an identical name to get its own text.
 */
package cn.norvevik.qianlong.http;

import com.activeandroid.util.Log;

import java.lang.reflect.Field;

/**
 * Http请求返回对象的基类
 * 
 */
public class HttpResponse {

    /**
     * 服务器端的错误信息
     */
    public String errmsg;

    /**
     * 服务器端的错误代码
     */
    public int errcode;

    /**
     * Http请求的错误码，包括服务端返回的错误码，客户端定义的错误码
     */
    public static class Code {

        /** 成功 */
        public static final int SUCC = 0;
        /** 网络不可达 */
        public static final int NETWORK_UNREACHABLE = -2;
        /** Socket超时 */
        public static final int SOCKET_TIMEOUT = -3;
        /** 服务繁忙 */
        public static final int ERROR = -1;
        /** 错误请求 */
        public static final int BAD_REQUEST = 400;
        /** 未授权 */
        public static final int UNAUTHORIZED = 401;
        /** method not allowed */
        public static final int METHOD_NOT_ALLOWED = 402;
        /** argument not valid */
        public static final int ARGUMENT_NOT_VALID = 412;
        /** Missing parameter */
        public static final int MISSING_PARAMETER = 410;
        /** Missing request part */
        public static final int MISSION_REQUEST_PART = 413;
        /** Parameter type errors */
        public static final int PARAMETER_TYPE_ERROR = 411;
        /** The server throws an exception */
        public static final int INTERNAL_ERROR = 500;
        /**
         * invite not creator
         */
        public static final int NOT_CIRCLE_CREATOR = 4000;
        /**
         * invite code not valid
         */
        public static final int INVITATION_CODE_INVALID = 4001;
        /**
         * VERIFICATION_CODE_NOT_VALID
         */
        public static final int VERIFICATION_CODE_INVALID = 4002;
        /**
         * VERIFICATION_CODE_EXPIRED
         */
        public static final int VERIFICATION_CODE_EXPIRED = 4003;
        /**
         * USERNAME_PASSWORD_ERROR
         */
        public static final int USERNAME_PASSWORD_ERROR = 4004;
        /**
         * USERNAME_ALREADY_EXISTS
         */
        public static final int USER_ALREADY_EXIS = 4005;
        /**
         * user already invited
         */
        public static final int USER_ALREADY_INVITED = 4006;
    }

    /**
     * 错误码对应的错误信息
     */
    public static class Msg {
        /**
         * Each name here must match a Code constant for getErrMsg to find it; HttpRequest also
         * writes SUCC directly for empty successful replies.
         */
        public static final String SUCC = "成功";
        public static final String NETWORK_UNREACHABLE = "无法访问服务器,请检查你的网络";
        public static final String SOCKET_TIMEOUT = "网络不给力呀，请稍后重试";
        public static final String ERROR = "服务繁忙，请稍后重试！";
        public static final String USER_ALREADY_EXIS = "用户名已存在";
        public static final String BAD_REQUEST = "错误请求";
        public static final String UNAUTHORIZED = "未授权访问";
        public static final String ARGUMENT_NOT_VALID = "参数验证失败";
        public static final String MISSING_PARAMETER = "缺少参数";
        public static final String MISSION_REQUEST_PART = "缺少请求体";
        public static final String PARAMETER_TYPE_ERROR = "参数类型错误";
        public static final String INTERNAL_ERROR = "服务端内容错误";
        public static final String NOT_CIRCLE_CREATOR = "不是会话创建者";
        public static final String INVITATION_CODE_INVALID = "邀请码无效";
        public static final String USERNAME_PASSWORD_ERROR = "用户名密码错误";
        public static final String METHOD_NOT_ALLOWED = "方法不允许访问";
        public static final String VERIFICATION_CODE_INVALID = "验证码无效";
        public static final String VERIFICATION_CODE_EXPIRED = "验证码过期";
        public static final String USER_ALREADY_INVITED = "用户已被邀请";
    }

    /**
     * Scans Code's fields and returns on the first value match; the codes are distinct, so scan
     * order does not change the result. E.g. 410 matches MISSING_PARAMETER and yields the Msg
     * field of that name.
     */
    public static String getErrMsg(int errCode) {
        Class<Code> c = Code.class;
        Field[] fields = c.getDeclaredFields();
        for (Field field : fields) {
            try {
                // A null target works because the constants are static; a field that cannot be
                // read as an int is printed and skipped.
                if (errCode == field.getInt(null)) {
                    return getErrMsgByCodeName(field.getName());
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
        // Unknown codes, e.g. 999, fall back to the generic busy message.
        Log.w(HttpRequest.TAG, "错误码:" + errCode + " 没有对应的错误消息");
        return Msg.ERROR;
    }

    /**
     * Matches by exact field name, so both classes must use the same spelling, as
     * USER_ALREADY_EXIS does in each.
     */
    private static String getErrMsgByCodeName(String codeFieldName) throws IllegalAccessException,
            IllegalArgumentException {
        Class<Msg> c = Msg.class;
        Field[] fields = c.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(codeFieldName)) {
                // Reads the static String constant; null is accepted as the target for a static
                // field.
                return field.get(null).toString();
            }
        }
        // Reached only if a Code constant has no Msg field of the same name.
        Log.w(HttpRequest.TAG, codeFieldName + " 没有对应的错误消息");
        return Msg.ERROR;
    }

}

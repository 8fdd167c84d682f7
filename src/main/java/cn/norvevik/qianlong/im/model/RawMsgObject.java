package cn.norvevik.qianlong.im.model;

import java.util.HashMap;

/**
 * Uses the same objtyp codes as MsgObject, but data is a flat string map rather than a typed
 * object.
 */
public class RawMsgObject {
    public int objtyp;// 消息类型
    public HashMap<String, String> data;// object 驼峰形式 数据
}

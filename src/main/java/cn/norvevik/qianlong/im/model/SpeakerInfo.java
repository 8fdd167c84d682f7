/*
 * Plain public-field holder for a speaker; clienttype defaults to 2.
 */
package cn.norvevik.qianlong.im.model;

public class SpeakerInfo {

    public int uid;
    public String realname;
    public String portrait;
    public int clienttype = 2;//安卓
    public int orgUserId;

}

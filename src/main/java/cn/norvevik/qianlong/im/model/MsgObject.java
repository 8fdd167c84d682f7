/*
 * Data model for one chat message: objtyp carries one of the TYPE_ codes and data carries the
 * payload, declared as Object. The nested static classes are plain public-field payload shapes
 * with no behaviour. Nothing in this class links a code to a payload class, so that pairing is
 * left to the code that builds or reads a message.
 */
package cn.norvevik.qianlong.im.model;

//消息模块,用data上的值提取对应消息的内容
public class MsgObject {
    /**
     * The only negative code; the other kinds use 1 to 14 with no gaps.
     */
    public static final int TYPE_TIME = -1;// 时间
    public static final int TYPE_TEXT = 1;// 文本
    public static final int TYPE_IMAGE = 2;// 图片
    public static final int TYPE_IMAGE_TEXT = 3;// 图文
    public static final int TYPE_VOICE = 4;// 语音
    public static final int TYPE_HAVE = 5;// 供应
    public static final int TYPE_WANT = 6;// 需求
    public static final int TYPE_PARTY = 7;// 派对
    public static final int TYPE_ANIMATE = 8;// 表情
    public static final int TYPE_ADVICE = 9;// 建议
    public static final int TYPE_URL = 10;// url
    public static final int TYPE_INVITATION = 11;// 入群邀请
    public static final int TYPE_CARD = 12;// 名片
    public static final int TYPE_GREET = 13;// 问侯
    public static final int TYPE_PARTY_INVITATION = 14;// 派对邀请

    /**
     * Not checked against the constants above; any int can be stored.
     */
    public int objtyp;// 消息类型
    /**
     * Needs a cast before use; the class to cast to is not recorded here.
     */
    public Object data;// object 消息 对象

    public static class Time {
        public long time;
    }

    public static class Text {
        /**
         * Defaults to 1 until a creator sets another value.
         */
        public int txttyp = 1;
        public String txt;
    }

    public static class Image {
        public String url;
        public String filepath;
        public String tburl;
        public int w;
        public int h;
    }

    public static class Voice {
        public String url;
        public String filepath;
        public int voilen;
    }

    /**
     * Has the same fields as Supply but is a separate type, so one cannot be assigned to the
     * other.
     */
    public static class Demand {
        public String cont;
        public String txt;
        public String tburl;
        public String tbdesc;
        /**
         * Boxed, so it can be null, unlike the int id in ImageText, which defaults to 0.
         */
        public Integer id;
    }

    public static class Supply {
        public String cont;
        public String txt;
        public String tburl;
        public String tbdesc;
        public Integer id;
    }

    public static class Party {
        public String cont;
        public String txt;
        public String tburl;
        public Integer id;
    }

    public static class Animate {
        public int eid;
        public String title;
        public String path;
        public String tburl;
        public String emourl;
    }

    public static class Advice {
        public int txttyp = 1;
        public String txt;
    }

    public static class Url {
        public String title;
        public String url;
        public String txt;
        public String imgurl;
    }

    public static class Invitation {
        public long gid;
        public String gname;
        public String txt;

    }

    public static class Card {
        public String coname;
        public String cotitle;
        public String portrait;
        public String realname;
        public long uid;
        public long oid;
    }
    public static class Greet {
       public String txt;
        public long uid;
    }

    public static class PartyInvitation {
        public int fid;
        public String title;
        public String txt;
        public String imgurl;
    }

    /**
     * Not a message kind; none of the TYPE_ codes above names it.
     */
    public static class ExtendArgs {//发送时使用的参数
        public int ftyp;
        public int isOrgPublish;//1为官方发布
        public int isSecretaryPublish;//1为秘书发布
    }

    public static class ImageText {
        public String desc;
        public String text;
        public String title;
        public String author;
        public String url;
        public String tburl;
        public String tbdesc;
        public String summary;
        public String texturl;
        public int id;
    }

}

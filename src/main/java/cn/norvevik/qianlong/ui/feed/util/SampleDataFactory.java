/*
 * Builds fixed sample data: an organization tree written to storage, the same tree's lower levels
 * as an in-memory list, lists of feeds and org-feed entries, and one fully filled feed. Each
 * method makes fresh objects from constants and loop counters and shares no state with the others.
 * Only saveOrgTree persists anything, by calling save on each Organization.
 */
package cn.norvevik.qianlong.ui.feed.util;

import android.util.Log;

import cn.norvevik.qianlong.entity.OrgFeed;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.model.Organization;

import java.util.ArrayList;
import java.util.List;

public class SampleDataFactory {

    private final static String[] cityNames = { "成安县",
            "大名县", "涉　县", "鸡泽县", "邱　县", "广平县", "邢台市", "南宫市",
            "沙河市", "邢台县", "柏乡县", "任　县", "隆尧县", "临城县", "广宗县", "临西县",
            "内丘县", "平乡县", "保定市", "涿州市", "定州市", "安国市", "满城县",
            "清苑县", "定兴县", "唐　县", "高阳县", "容城县", "涞源县", "望都县",
            "蠡　县", "顺平县", "博野县", "雄　县", "宣化县",
            "康保县", "沽源县", "怀安县", "怀来县", "崇礼县",
            "尚义县", "蔚　县", "承德县", "兴隆县", "隆化县", "平泉县", "滦平县",
            "沧州市", "河间市", "沧　县", "青　县", "献　县", "东光县", "海兴县",
            "吴桥县", "廊坊市", "霸州市", "三河市", "固安县",
            "永清县" };

    /**
     * Saves 21 organizations with ids 1 to 21: root 1, then four second-level orgs, each followed
     * by its four children. The id counter runs across both loops, so second-level ids are 2, 7,
     * 12 and 17, and each one's children take the next four ids, e.g. 3 to 6 under 2.
     */
    public static void saveOrgTree() {
        int id = 2;
        Organization rootOrgnization = new Organization();
        rootOrgnization.orgId = 1;
        rootOrgnization.name = "一级组织";
        rootOrgnization.parentId = null;
        rootOrgnization.save();
        for (int i = 1; i < 5; i++) {
            Organization secondOrgnization = new Organization();
            secondOrgnization.orgId = id;
            secondOrgnization.name = "二级组织" + i;
            secondOrgnization.parentId = 1;
            secondOrgnization.save();
            Log.d("test", secondOrgnization.toString());
            id++;
            for (int j = 1; j < 5; j++, id++) {
                Organization thirdOrgnization = new Organization();
                thirdOrgnization.orgId = id;
                // Here id - j always equals the parent's id, because id has moved up by j from it.
                // So child 5, with j = 3, gets parent 2 and the name suffix "2 3".
                thirdOrgnization.name = "三级组织" + (id - j) + " " + j;
                thirdOrgnization.parentId = id - j;
                thirdOrgnization.save();
                Log.d("test", thirdOrgnization.toString());
            }
        }
    }

    /**
     * Builds the same 20 second- and third-level organizations as saveOrgTree, in the same order,
     * without the root and without saving. Third-level names join the parent id and j with no
     * space, so parent 2 with j = 1 gives the suffix "21".
     */
    public static ArrayList<Organization> buildOrgList() {
        int id = 2;
        ArrayList<Organization> orgList = new ArrayList<Organization>();
        for (int i = 1; i < 5; i++) {
            Organization secondOrgnization = new Organization();
            secondOrgnization.orgId = id;
            secondOrgnization.name = "二级组织" + i;
            secondOrgnization.parentId = 1;
            orgList.add(secondOrgnization);
            id++;
            for (int j = 1; j < 5; j++, id++) {
                Organization thirdOrgnization = new Organization();
                thirdOrgnization.orgId = id;
                thirdOrgnization.name = "三级组织" + (id - j) + j;
                thirdOrgnization.parentId = id - j;
                orgList.add(thirdOrgnization);
            }
        }

        return orgList;
    }

    /**
     * Returns 100 feeds of type 8, titled with their index 0 to 99, all sharing one name and
     * portrait path.
     */
    public static List<Feed> buildSampleFeeds() {
        ArrayList<Feed> feeds = new ArrayList<Feed>();
        for (int i = 0; i < 100; ++i) {
            Feed feed = new Feed();
            feed = new Feed();
            feed.title = "会话" + i;
            feed.type = 8;
            feed.realname = "张三";
            feed.portrait="group1/M00/00/51/wKgB9lPQKKmrbD4AAABEDyXS7ns604.jpg";
            feeds.add(feed);
        }
        return feeds;
    }

    /**
     * Returns a single feed with id 999 and type 2, all counters at zero, equal created and
     * updated timestamps in milliseconds, and filled link fields.
     */
    public static Feed buildSampleFeed() {
        Feed feed = new Feed();
        feed.feedId=999;
        feed.city = "上海市";
        feed.orgId=34;
        feed.userId=283;
        feed.portrait="http://203.0.113.49:8888/group1/M00/00/45/wKgBMVRQ5nvjFzx7AAFfbEfXGnM706.JPG";
        feed.realname="Demo";
        feed.gender=0;
        feed.type = 2;
        feed.commentCount=0;
        feed.heheCount=0;
        feed.favorCount=0;
        feed.createdTime=1414564551000L;
        feed.updatedTime=1414564551000L;
        feed.state=0;
        feed.content="我顶！！！";
        feed.linkImage="http://img4.imgtn.bdimg.com/it/u=1718931848,2073303158&fm=23&gp=0.jpg";
        feed.linkTitle="32个赞！这才是Android L的两大杀手锏";
        feed.linkDesc="32个赞！这才是Android L的两大杀手锏.32个赞！这才是Android L的两大杀手锏.32个赞！这才是Android L的两大杀手锏.32个赞！这才是Android L的两大杀手锏.32个赞！这才是Android L的两大杀手锏.";
        feed.linkUrl="http://news.mydrivers.com/1/309/309912.htm";
        return feed;
    }

    /**
     * Always returns null.
     */
    public static String getNullText() {
        return null;
    }

    /**
     * Returns ten OrgFeed entries numbered 0 to 9 in name and content, all with last feed type 5
     * and the same two image addresses.
     */
    public static List<OrgFeed> buildSampleEntries() {

        List<OrgFeed> entries = new ArrayList<OrgFeed>();
        for (int i = 0; i < 10; ++i) {
            OrgFeed entry = new OrgFeed();
            entry.orgBackgroundImage="http://pic3.xihuan.me/t0254cd7ab5e954c298.jpg";
            entry.orgIcon="http://image.baidu.com/detail/newindex?col=%E8%AE%BE%E8%AE%A1&tag=%E5%85%A8%E9%83%A8&pn=31&pid=9520639121&aid=&user_id=25434730&setid=-1&sort=0&newsPn=&star=&fr=&from=1";
            entry.lastFeedType=5;
            entry.orgName = "组织" + i;
            entry.lastFeedContent = "我是组织" + i;
            entries.add(entry);
        }
        return entries;
    }

}

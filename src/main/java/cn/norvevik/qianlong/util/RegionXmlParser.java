/*
 * Imports the region list from res/xml/regions.xml into City rows inside one database transaction.
 * XML elements are read in document order: each province is saved first and its new row id is then
 * stamped on the cities that follow it. A parse or save error is logged, and the transaction ends
 * without being marked successful.
 */
package cn.norvevik.qianlong.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.xmlpull.v1.XmlPullParser;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.City;

/**
 * Loads res/xml/regions.xml into the cities table: a province row has pid 0, and each city row has
 * its province's row id as pid. Nothing is done once the table holds rows, so repeated calls are
 * harmless.
 */
public class RegionXmlParser {
    private static final String TAG = "RegionXmlParser";

    public static synchronized void parse(Context context) {
        // The check needs only one row; it is done under the class lock, so concurrent callers
        // cannot import twice.
        if (new Select().from(City.class).executeSingle() != null) {
            return;
        }
        XmlResourceParser parser = context.getResources().getXml(R.xml.regions);
        // Rows commit together, so a failure halfway leaves the table empty and the next call
        // retries the whole import.
        ActiveAndroid.beginTransaction();
        try {
            // Holds the id of the latest province; a city before any province gets pid 0 and looks
            // like a province.
            long provinceId = 0;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                boolean isProvince = "province".equals(parser.getName());
                if (isProvince || "city".equals(parser.getName())) {
                    City city = new City();
                    city.name = parser.getAttributeValue(null, "name");
                    city.pinYin = parser.getAttributeValue(null, "pinyin");
                    city.pid = isProvince ? 0 : provinceId;
                    city.save();
                    if (isProvince) {
                        // The id exists only after save, so saving has to come before reading it.
                        provinceId = city.getId();
                    }
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "parse regions failed", e);
        } finally {
            // Runs on every path; without setTransactionSuccessful it rolls everything back.
            ActiveAndroid.endTransaction();
            parser.close();
        }
    }
}

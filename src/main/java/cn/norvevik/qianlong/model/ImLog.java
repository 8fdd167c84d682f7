/*
 * Defines a stored log entry for the IM_LOG table, plus static helpers that stamp a message with
 * the current time and a level. Every helper forwards to log, so whether any entry reaches the
 * table depends entirely on that one method's body.
 */
package cn.norvevik.qianlong.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "IM_LOG", id = "_id")
public class ImLog extends Model {
    public static final String COL_INFO = "log_info";
    public static final String COL_TIME = "log_time";
    public static final String COL_TYPE = "log_type";

    /**
     * The levels rise in severity from debug at 0 to error at 3.
     */
    public static final int TYPE_D = 0;
    public static final int TYPE_I = 1;
    public static final int TYPE_W = 2;
    public static final int TYPE_E = 3;

    @Column(name = ImLog.COL_INFO)
    public String info;

    @Column(name = ImLog.COL_TIME)
    public long time;

    @Column(name = ImLog.COL_TYPE)
    public int type;

    public static void info(String msg) {
        log(msg, System.currentTimeMillis(), TYPE_I);
    }

    public static void debug(String msg) {
        log(msg, System.currentTimeMillis(), TYPE_D);
    }

    public static void warn(String msg) {
        log(msg, System.currentTimeMillis(), TYPE_W);
    }

    public static void error(String msg) {
        log(msg, System.currentTimeMillis(), TYPE_E);
    }

    // logging is disabled; entries are discarded
    public static void log(String msg, long time, int type) {
    }
}

/*
 * Keeps one Long timestamp per string token in the timestamps table, read with findTs and written
 * with saveTimestamp. token is unique with REPLACE, so saving a second value for a token replaces
 * the first row rather than adding another.
 */
package cn.norvevik.qianlong.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(id = "_id", name = "timestamps")
public class Timestamp2 extends Model {

    public static final String COL_TOKEN = "token";
    public static final String COL_TS = "ts";

    @Column(name = COL_TOKEN, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String token;
    @Column(name = COL_TS)
    public Long ts;

    /**
     * 根据token的标识来查找时间戳
     *
     * @param token token
     * @return 时间戳
     */
    public static Long findTs(String token) {
        // executeSingle returns null when no row matches, so an unknown token gives null.
        Timestamp2 userTime = new Select().from(Timestamp2.class).where(Timestamp2.COL_TOKEN + "=?", token).executeSingle();
        return userTime == null ? null : userTime.ts;
    }

    public static void deleteByToken(String token) {
        Timestamp2 userTime = new Select().from(Timestamp2.class).where(Timestamp2.COL_TOKEN + "=?", token).executeSingle();
        if (userTime != null) {
            userTime.delete();
        }
    }

    /**
     * 保存该标识下的时间戳
     *
     * @param ts    时间戳
     * @param token token
     */
    public static void saveTimestamp(Long ts, String token) {
        // A null ts is ignored, so a stored value cannot be cleared here; deleteByToken removes
        // it.
        if (ts != null) {
            Timestamp2 timestamp = new Timestamp2();
            timestamp.ts = ts;
            timestamp.token = token;
            timestamp.save();
        }
    }
}

/*
 * Persists one string value per setting name in the settings table; because field is unique with
 * REPLACE, saving another Setting with the same field replaces the old row.
 */
package cn.norvevik.qianlong.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(id = "_id", name = "settings")
public class Setting extends Model {

    public static final String COL_FIELD = "setting_field";
    public static final String COL_VALUE = "setting_value";

    @Column(name = COL_FIELD, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String field;

    @Column(name = COL_VALUE)
    public String value;
}

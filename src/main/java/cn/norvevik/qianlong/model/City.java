/*
 * ActiveAndroid mapping of the cities table that stores a city's name, its pinyin form and a pid
 * value, with no methods beyond those inherited from Model.
 */
package cn.norvevik.qianlong.model;

import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 城市
 */
@Table(name = "cities", id = BaseColumns._ID)
public class City extends Model {

	public static final String COL_NAME = "city_name";
	public static final String COL_PID = "city_pid";
	public static final String COL_PINYIN = "city_pinyin";

	@Column(name = COL_NAME)
	public String name;

	@Column(name = COL_PID)
	public long pid;

	@Column(name = COL_PINYIN)
	public String pinYin;

}

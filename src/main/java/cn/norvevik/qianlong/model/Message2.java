/*
 * Maps a stored message, its text and a nullable Long timestamp, onto the ActiveAndroid messages
 * table; it has no behavior of its own.
 */
package cn.norvevik.qianlong.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "messages", id = "_id")
public class Message2 extends Model {
	
	public static final String COL_CONTENT = "messages_content";
	public static final String COL_TIMESTAMP = "messages_timestamp";
	
	@Column(name = COL_CONTENT)
	public String content;

	@Column(name = COL_TIMESTAMP)
	public Long timestamp;
}

/*
 * Copies chat, message, group and group-member rows from an older linkedbe SQLite database into
 * the database passed to execute, but only if that file exists in the app's databases folder.
 * execute clears the stored user id, builds the old file's path, and opens the file only when it
 * is present. It then hands both databases to migrateData, which walks four tables in a fixed
 * order. For each table it reads every row through a cursor and inserts a renamed copy. Chat and
 * message rows also get the org id currently held by AccountStore. getVersion reports 18 and
 * getIsNeedExecute reports false.
 */
package cn.norvevik.qianlong.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.norvevik.qianlong.http.upload.FileNotFoundException;
import cn.norvevik.qianlong.session.AccountStore;

import com.activeandroid.Cache;
import com.activeandroid.Script;

import java.io.File;

// 从旧的 linkedbe 数据库迁移数据
public class LinkedBeMigration extends Script {
    @Override
    public void execute(SQLiteDatabase db) {

        // Logs under the fixed tag Script18, e.g. "execute:18".
        Log.i("Script18", "execute:" + getVersion());

        // The user id is set to -1 before any data is read, whether or not the old file turns out
        // to exist.
        AccountStore.getInstance().setUserId(-1);

        // The parent of getFilesDir is the app's data directory, so this points at
        // databases/linkedbe.db beside the files folder.
        String dbPath = Cache.getContext().getFilesDir().getParent() + "/databases/linkedbe.db";

        File file = null;

        try {
            file = new File(dbPath);

            // With no old file, execute ends here and nothing is copied.
            if (file.exists()) {

                // This is reached only when the file exists, so it opens the existing database
                // rather than creating a new one.
                SQLiteDatabase oldDb = SQLiteDatabase.openOrCreateDatabase(file, null);

                migrateData(oldDb, db);

                // The old database is closed only after all four tables have been copied.
                oldDb.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * oldDb is the old linkedbe source and newDb the target; each row maps bare old column names
     * onto prefixed new ones.
     */
    private void migrateData(SQLiteDatabase oldDb, SQLiteDatabase newDb) {


        // 迁移chats
        Cursor cursor = oldDb.query("chats", null, null, null, null, null, null);

        // Each old chat row becomes one insert; SQLiteDatabase.insert returns -1 for a row it
        // cannot insert instead of throwing, so the loop carries on.
        while (cursor.moveToNext()) {


            ContentValues contentValues = new ContentValues();

            contentValues.put("chat_chat_id", cursor.getLong(cursor.getColumnIndex("chat_id")));
            contentValues.put("chat_chat_type", cursor.getInt(cursor.getColumnIndex("chat_type")));
            contentValues.put("chat_data", cursor.getString(cursor.getColumnIndex("data")));
            contentValues.put("chat_msgid", cursor.getLong(cursor.getColumnIndex("msgid")));
            contentValues.put("chat_objtype", cursor.getInt(cursor.getColumnIndex("objtype")));
            // The org id comes from AccountStore, not from the old row, so every migrated chat
            // gets the same current org.
            contentValues.put("chat_top_org_id", AccountStore.getInstance().getOrgId());
            contentValues.put("chat_srcuid", cursor.getLong(cursor.getColumnIndex("srcuid")));
            contentValues.put("chat_status", cursor.getInt(cursor.getColumnIndex("status")));
            contentValues.put("chat_msgtime", cursor.getLong(cursor.getColumnIndex("msgtime")));

            newDb.insert("chats", "chat_chat_id", contentValues);
        }

        cursor.close();

        // 迁移chatmsgs
        Cursor msgCursor = oldDb.query("chatmsgs", null, " srcuid not in (select user_id from users where level in (1,2)) ", null, null, null, null);

        // The where clause runs inside the old database, so messages whose sender has level 1 or 2
        // in the old users table are not copied.
        while (msgCursor.moveToNext()) {

            ContentValues contentValues = new ContentValues();

            contentValues.put("msg_chat_id", msgCursor.getLong(msgCursor.getColumnIndex("chat_id")));
            contentValues.put("msg_chat_type", msgCursor.getInt(msgCursor.getColumnIndex("chat_type")));
            contentValues.put("msg_data", msgCursor.getString(msgCursor.getColumnIndex("data")));
            contentValues.put("msg_mark", msgCursor.getInt(msgCursor.getColumnIndex("mark")));
            contentValues.put("msg_msgid", msgCursor.getLong(msgCursor.getColumnIndex("msgid")));
            contentValues.put("msg_objtype", msgCursor.getInt(msgCursor.getColumnIndex("objtype")));
            contentValues.put("msg_srcuid", msgCursor.getLong(msgCursor.getColumnIndex("srcuid")));
            contentValues.put("msg_status", msgCursor.getInt(msgCursor.getColumnIndex("status")));
            // The old msgtime column lands in msg_time, whereas chats keep it as chat_msgtime.
            contentValues.put("msg_time", msgCursor.getLong(msgCursor.getColumnIndex("msgtime")));
            // Like chats, each message takes the current org id from AccountStore rather than a
            // value from the old row.
            contentValues.put("msg_top_org_id", AccountStore.getInstance().getOrgId());

            newDb.insert("chatmsgs", "chat_chat_id", contentValues);
        }

        msgCursor.close();


        // 迁移 群表
        Cursor groupCursor = oldDb.query("groupinfo", null, null, null, null, null, null);
        // Groups keep their own org_id from the old row, unlike chats and messages.
        while (groupCursor.moveToNext()) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("g_group_id", groupCursor.getLong(groupCursor.getColumnIndex("group_id")));
            contentValues.put("g_group_image", groupCursor.getString(groupCursor.getColumnIndex("group_image")));
            contentValues.put("g_group_name", groupCursor.getString(groupCursor.getColumnIndex("group_name")));
            contentValues.put("g_group_status", groupCursor.getInt(groupCursor.getColumnIndex("group_status")));
            contentValues.put("g_org_id", groupCursor.getInt(groupCursor.getColumnIndex("org_id")));
            contentValues.put("g_user_id", groupCursor.getInt(groupCursor.getColumnIndex("user_id")));
            contentValues.put("g_created_time", groupCursor.getLong(groupCursor.getColumnIndex("created_time")));
            contentValues.put("g_updated_time", groupCursor.getLong(groupCursor.getColumnIndex("updated_time")));

            newDb.insert("groupinfo", "g_group_id", contentValues);
        }

        groupCursor.close();

        //迁移 群成员
        Cursor memberCursor = oldDb.query("groupmembers", null, null, null, null, null, null);
        // Member rows carry only the group id and the user id.
        while (memberCursor.moveToNext()) {

            ContentValues memberValues = new ContentValues();

            memberValues.put("gm_group_id", memberCursor.getLong(memberCursor.getColumnIndex("group_id")));
            memberValues.put("gm_user_id", memberCursor.getInt(memberCursor.getColumnIndex("user_id")));

            newDb.insert("groupmembers", "gm_group_id", memberValues);
        }

        memberCursor.close();


        // This is logged once, after the last of the four tables is done.
        Log.i(getClass().getSimpleName(), "数据迁移完成....");
    }

    @Override
    public int getVersion() {
        // This matches the Script18 tag logged by execute.
        return 18;
    }

    @Override
    public boolean getIsNeedExecute() {
        // Returns false with no condition.
        return false;
    }
}

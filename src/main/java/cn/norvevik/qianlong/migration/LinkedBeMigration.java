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

        Log.i("Script18", "execute:" + getVersion());

        // The user id is reset before the old-file check, so it happens even when there is nothing
        // to migrate.
        AccountStore.getInstance().setUserId(-1);

        // The old database sits in the databases folder beside the app's files directory, under
        // the same app data directory.
        String dbPath = Cache.getContext().getFilesDir().getParent() + "/databases/linkedbe.db";

        File file = null;

        try {
            file = new File(dbPath);

            // With no old file, no rows are copied and the step ends after the user id reset.
            if (file.exists()) {

                SQLiteDatabase oldDb = SQLiteDatabase.openOrCreateDatabase(file, null);

                migrateData(oldDb, db);

                oldDb.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * db is the old linkedbe source and db1 the target; each row maps bare old column names onto
     * prefixed new ones.
     */
    private void migrateData(SQLiteDatabase db, SQLiteDatabase db1) {


        // 迁移chats
        Cursor cursor = db.query("chats", null, null, null, null, null, null);

        while (cursor.moveToNext()) {


            ContentValues contentValues = new ContentValues();

            contentValues.put("chat_chat_id", cursor.getLong(cursor.getColumnIndex("chat_id")));
            contentValues.put("chat_chat_type", cursor.getInt(cursor.getColumnIndex("chat_type")));
            contentValues.put("chat_data", cursor.getString(cursor.getColumnIndex("data")));
            contentValues.put("chat_msgid", cursor.getLong(cursor.getColumnIndex("msgid")));
            contentValues.put("chat_objtype", cursor.getInt(cursor.getColumnIndex("objtype")));
            // The org id comes from the current account for every row, not from the old data.
            contentValues.put("chat_top_org_id", AccountStore.getInstance().getOrgId());
            contentValues.put("chat_srcuid", cursor.getLong(cursor.getColumnIndex("srcuid")));
            contentValues.put("chat_status", cursor.getInt(cursor.getColumnIndex("status")));
            contentValues.put("chat_msgtime", cursor.getLong(cursor.getColumnIndex("msgtime")));

            // insert returns -1 for a row it cannot write instead of throwing, so the copy goes on
            // with the next row.
            db1.insert("chats", "chat_chat_id", contentValues);
        }

        cursor.close();

        // 迁移chatmsgs
        Cursor cursor1 = db.query("chatmsgs", null, " srcuid not in (select user_id from users where level in (1,2)) ", null, null, null, null);

        while (cursor1.moveToNext()) {

            ContentValues contentValues = new ContentValues();

            contentValues.put("msg_chat_id", cursor1.getLong(cursor1.getColumnIndex("chat_id")));
            contentValues.put("msg_chat_type", cursor1.getInt(cursor1.getColumnIndex("chat_type")));
            contentValues.put("msg_data", cursor1.getString(cursor1.getColumnIndex("data")));
            contentValues.put("msg_mark", cursor1.getInt(cursor1.getColumnIndex("mark")));
            contentValues.put("msg_msgid", cursor1.getLong(cursor1.getColumnIndex("msgid")));
            contentValues.put("msg_objtype", cursor1.getInt(cursor1.getColumnIndex("objtype")));
            contentValues.put("msg_srcuid", cursor1.getLong(cursor1.getColumnIndex("srcuid")));
            contentValues.put("msg_status", cursor1.getInt(cursor1.getColumnIndex("status")));
            // The old msgtime column lands in msg_time here, but in chat_msgtime for chats.
            contentValues.put("msg_time", cursor1.getLong(cursor1.getColumnIndex("msgtime")));
            contentValues.put("msg_top_org_id", AccountStore.getInstance().getOrgId());

            db1.insert("chatmsgs", "chat_chat_id", contentValues);
        }

        cursor1.close();


        // 迁移 群表
        Cursor cursor2 = db.query("groupinfo", null, null, null, null, null, null);
        while (cursor2.moveToNext()) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("g_group_id", cursor2.getLong(cursor2.getColumnIndex("group_id")));
            contentValues.put("g_group_image", cursor2.getString(cursor2.getColumnIndex("group_image")));
            contentValues.put("g_group_name", cursor2.getString(cursor2.getColumnIndex("group_name")));
            contentValues.put("g_group_status", cursor2.getInt(cursor2.getColumnIndex("group_status")));
            contentValues.put("g_org_id", cursor2.getInt(cursor2.getColumnIndex("org_id")));
            contentValues.put("g_user_id", cursor2.getInt(cursor2.getColumnIndex("user_id")));
            contentValues.put("g_created_time", cursor2.getLong(cursor2.getColumnIndex("created_time")));
            contentValues.put("g_updated_time", cursor2.getLong(cursor2.getColumnIndex("updated_time")));

            db1.insert("groupinfo", "g_group_id", contentValues);
        }

        cursor2.close();

        //迁移 群成员
        Cursor cursor3 = db.query("groupmembers", null, null, null, null, null, null);
        while (cursor3.moveToNext()) {

            ContentValues contentValues1 = new ContentValues();

            contentValues1.put("gm_group_id", cursor3.getLong(cursor3.getColumnIndex("group_id")));
            contentValues1.put("gm_user_id", cursor3.getInt(cursor3.getColumnIndex("user_id")));

            db1.insert("groupmembers", "gm_group_id", contentValues1);
        }

        cursor3.close();


        Log.i(getClass().getSimpleName(), "数据迁移完成....");
    }

    @Override
    public int getVersion() {
        return 18;
    }

    @Override
    public boolean getIsNeedExecute() {
        return false;
    }
}

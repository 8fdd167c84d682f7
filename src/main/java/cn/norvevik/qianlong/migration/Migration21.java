/*
 * Makes no database change: execute only logs "execute:21" under tag Script, getVersion returns
 * 21, and getIsNeedExecute returns false.
 */
package cn.norvevik.qianlong.migration;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.activeandroid.Script;

public class Migration21 extends Script {

    @Override
    public void execute(SQLiteDatabase db) {
        Log.i("Script", "execute:" + getVersion());
    }

    @Override
    public int getVersion() {
        return 21;
    }

    @Override
    public boolean getIsNeedExecute() {
        return false;
    }
}

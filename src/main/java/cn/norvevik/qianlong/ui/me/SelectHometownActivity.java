/*
 * Lists rows of the cities table whose pid equals provinceId through one CursorLoader, so the same
 * list shows the provinces first and, once a tap sets provinceId, that province's cities. A city
 * tap posts two MeEditRequests at once, counts their responses in pendingEdits and finishes only
 * when both arrived with errcode 0. provinceId and provinceName are kept across recreation through
 * the saved state.
 */
package cn.norvevik.qianlong.ui.me;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.user.MeEditRequest;
import cn.norvevik.qianlong.model.City;
import cn.norvevik.qianlong.model.User;
import cn.norvevik.qianlong.ui.LinkedBeActivity;

import com.activeandroid.content.ContentProvider;

import de.greenrobot.event.EventBus;

/**
 * Hometown in two steps from the cities table (filled by RegionXmlParser, which EditInfoActivity
 * starts; the loader follows the rows as they arrive): the provinces (pid 0), then the cities of
 * the tapped province. Tapping a city saves user_province and user_city, the two columns the
 * profile shows, and the screen closes once both were accepted. Back on the city list returns to
 * the provinces. Failures are toasted by the EditInfoActivity underneath.
 */
public class SelectHometownActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String STATE_PROVINCE_ID = "province_id";
    private static final String STATE_PROVINCE_NAME = "province_name";

    private SimpleCursorAdapter adapter;
    /** Row id of the chosen province, 0 while the provinces are listed. */
    private long provinceId;
    private String provinceName;
    /**
     * Responses still awaited from the current save: 2 right after posting, 0 otherwise. While it
     * is nonzero city taps are ignored and Back leaves the screen instead of returning to the
     * provinces.
     */
    private int pendingEdits;
    /**
     * Becomes true when either of the two responses fails; cleared at each save.
     */
    private boolean editFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_list);
        setTitle(R.string.hometown_label);
        if (savedInstanceState != null) {
            provinceId = savedInstanceState.getLong(STATE_PROVINCE_ID);
            provinceName = savedInstanceState.getString(STATE_PROVINCE_NAME);
        }
        ListView listView = (ListView) findViewById(R.id.list);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{City.COL_NAME}, new int[]{android.R.id.text1}, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is its cursor moved to the tapped row.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                String name = cursor.getString(cursor.getColumnIndex(City.COL_NAME));
                if (provinceId == 0) {
                    // The province's row id becomes the pid filter; restarting the loader
                    // requeries because onCreateLoader reads this field.
                    provinceId = id;
                    provinceName = name;
                    getSupportLoaderManager().restartLoader(0, null, SelectHometownActivity.this);
                } else if (pendingEdits == 0) {
                    save(name);
                }
            }
        });
        EventBus.getDefault().register(this);
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_PROVINCE_ID, provinceId);
        outState.putString(STATE_PROVINCE_NAME, provinceName);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (provinceId != 0 && pendingEdits == 0) {
            provinceId = 0;
            provinceName = null;
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            super.onBackPressed();
        }
    }

    private void save(String cityName) {
        // Set before posting so both responses are counted.
        pendingEdits = 2;
        editFailed = false;
        showLoadingDialog(R.string.saving);
        new MeEditRequest(User.COL_PROVINCE, provinceName).post();
        new MeEditRequest(User.COL_CITY, cityName).post();
    }

    public void onEventMainThread(MeEditRequest.MeEditResponse response) {
        // Responses arriving while no save is pending are not counted.
        if (pendingEdits == 0) {
            return;
        }
        // Example: first response errcode 0 leaves 1 pending; second with a nonzero errcode sets
        // editFailed, reaches 0, dismisses the dialog and keeps the screen open.
        editFailed |= response.errcode != 0;
        if (--pendingEdits == 0) {
            dismissLoadingDialog();
            if (!editFailed) {
                finish();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns every column, including the _id that SimpleCursorAdapter
        // requires; rows come in _id order.
        return new CursorLoader(this, ContentProvider.createUri(City.class, null), null,
                City.COL_PID + "=?", new String[]{String.valueOf(provinceId)}, "_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves closing the old cursor to the loader that owns it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}

/*
 * Shows stored ImLog rows, highest _id first, through a CursorLoader on ActiveAndroid's content
 * provider. onCreate and the options menu both call loadLogs, which restarts loader 0 with a
 * minimum log type. onCreateLoader filters on that type, and onLoadFinished hands the cursor to
 * bindCursor, which turns it into ImLog objects and refills the adapter. The adapter shows each
 * entry's time and text and colours the text by its type.
 */
package cn.norvevik.qianlong.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ImLog;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Delete;
import com.activeandroid.util.SQLiteUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class IMLogActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks {

	ListView listView;
	ImLogAdapter adapter;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		bindCursor(loader, (Cursor) data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imlog);
		listView = (ListView) findViewById(R.id.list);
		adapter = new ImLogAdapter(this);
		listView.setAdapter(adapter);
		// Starting at type 0 shows every level.
		loadLogs(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("清除IM日志").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Deletes all ImLog rows from the table; the adapter is not cleared here.
						new Delete().from(ImLog.class).execute();
						return true;
					}
				});
		menu.add("暂停IM日志").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Destroying loader 0 stops updates. Because onLoaderReset is empty, the
						// adapter keeps the rows it already shows until continue or a level item
						// restarts the loader.
						getSupportLoaderManager().destroyLoader(0);
						return true;
					}
				});
		menu.add("继续IM日志").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						loadLogs(0);
						return true;
					}
				});
		// The level items pass 0 to 3 in D, I, W, E order, and continue reloads at level 0.
		menu.add("日志级别 D").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						loadLogs(0);
						return true;
					}
				});
		menu.add("日志级别 I").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						loadLogs(1);
						return true;
					}
				});
		menu.add("日志级别 W").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						loadLogs(2);
						return true;
					}
				});
		menu.add("日志级别 E").setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						loadLogs(3);
						return true;
					}
				});
		return true;
	}

	void loadLogs(int type) {
		Bundle args = new Bundle();
		args.putInt("type", type);
		// restartLoader discards any existing loader 0 and its query, so the new type takes effect
		// even while a loader is running.
		getSupportLoaderManager().restartLoader(0, args, IMLogActivity.this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The selection keeps rows at or above the chosen level, e.g. type 2 yields log_type 2 and
		// 3. args is never null here because loadLogs always supplies it.
		return new CursorLoader(this, ContentProvider.createUri(ImLog.class,
				null), null, "log_type>=" + args.getInt("type"), null,
				"_id desc");
	}

	public void bindCursor(Loader<Cursor> loader, Cursor data) {
		List list = SQLiteUtils.processCursor(ImLog.class, data);
		// Notification is switched off for the clear and addAll, so the list view gets a single
		// refresh from the explicit notifyDataSetChanged rather than seeing the intermediate empty
		// state.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		adapter.addAll(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader arg0) {
	}

	class ImLogAdapter extends BaseListAdapter<ImLog> {

		/**
		 * Indexed by ImLog.type, so types must lie in 0 to 3, the same range the menu's levels
		 * use.
		 */
		int[] colors = new int[] { Color.parseColor("#4169E1"),
				Color.parseColor("#228B22"), Color.parseColor("#D2691E"),
				Color.parseColor("#CD2626") };
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy年MM月dd日 HH:mm:ss-SSS");

		public ImLogAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only a missing one is inflated from the two-line
			// platform layout.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						android.R.layout.simple_list_item_2, parent, false);
			}
			TextView text1 = (TextView) convertView
					.findViewById(android.R.id.text1);
			TextView text2 = (TextView) convertView
					.findViewById(android.R.id.text2);

			ImLog item = getItem(position);
			// item.time is read as epoch milliseconds and shown down to the millisecond.
			text1.setText(dateFormat.format(new Date(item.time)));
			text2.setText(item.info);
			text2.setTextColor(colors[item.type]);

			return convertView;
		}
	}
}

/*
 * Lists the device's image folders from MediaStore by grouping image paths under the name of each
 * file's parent directory, and hands a tapped folder's paths to GalleryActivity. initViews calls
 * loadAlbums once and gives the result to AlbumAdapter, which shows each group's first path as a
 * thumbnail with its name and count. onItemClick passes the maximum count and confirm-prompt
 * extras to GalleryActivity under request 8002. On RESULT_OK, onActivityResult copies the
 * selected-images extra into this screen's own result and finishes.
 */
package cn.norvevik.qianlong.ui.feed.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.image.FrescoUtils;
import cn.norvevik.qianlong.util.DensityUtils;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册列表
 */
public class AlbumListActivity extends FeedBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Holds the same key string that pickFromAlbum uses, so both newIntent overloads and direct
     * callers set the value initData reads.
     */
    public static final String ARG_IMAGE_MAX_NUMBER = "cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IMAGE_MAX_NUMBER";
    public static final String ARG_IS_SHOW_CONFIRM_PROMPT = "cn.norvevik.qianlong.ui.feed.activity.AlbumListActivity.ARG_IS_SHOW_CONFIRM_PROMPT";
    public static final String ARG_CONFIRM_PROMPT = "cn.norvevik.qianlong.ui.feed.activity.AlbumListActivity.ARG_CONFIRM_PROMPT";

    private static final String TAG = "AlbumListActivity";

    /**
     * The column order fixes the cursor indexes in loadAlbums: index 0 is the row id and index 1
     * is the file path.
     */
    private static final String[] PROJECTION = {BaseColumns._ID, MediaStore.Images.Media.DATA};
    /**
     * Number of images the gallery may still accept, set in initData before any view is built.
     */
    private int maxImageNumber;

    /**
     * Adds the confirm-prompt extras, which onItemClick reads back from getIntent and passes to
     * GalleryActivity unchanged.
     */
    public static Intent newIntent(Context context, int maxImageNumber,
                                   boolean isShowConfirmPrompt, String confirmPrompt) {
        return new Intent(context, AlbumListActivity.class)
                .putExtra(ARG_IMAGE_MAX_NUMBER, maxImageNumber)
                .putExtra(ARG_IS_SHOW_CONFIRM_PROMPT, isShowConfirmPrompt)
                .putExtra(ARG_CONFIRM_PROMPT, confirmPrompt);
    }

    /**
     * Shorter form without prompt extras, so onItemClick reads false and null for them.
     */
    public static Intent newIntent(Context context, int maxImageNumber) {
        return new Intent(context, AlbumListActivity.class)
                .putExtra(ARG_IMAGE_MAX_NUMBER, maxImageNumber);
    }

    private ListView listView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_album_list;
    }

    @Override
    protected void initData() {
        super.initData();

        // Reads the FeedConstants key, which pickFromAlbum and newIntent set. The value is 0 when
        // the extra is absent, and onItemClick turns 0 into 6.
        maxImageNumber = getIntent().getIntExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_IMAGE_MAX_NUMBER", 0);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The query runs synchronously inside onCreate, through FeedBaseActivity, before the
        // adapter exists.
        List<AlbumItem> albums = loadAlbums();
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new AlbumAdapter(this, albums));
        // The empty view is shown when the query returns no images.
        listView.setEmptyView(findViewById(R.id.empty_view));
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        listView.setOnItemClickListener(this);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.select_images);
    }

    /**
     * Rows arrive with the highest id first, and the LinkedHashMap keeps albums in the order their
     * first row appears. For example, rows /a/Camera/3.jpg, /a/Shot/2.jpg and /a/Camera/1.jpg give
     * Camera with count 2 and paths [3, 1], then Shot with count 1.
     */
    private List<AlbumItem> loadAlbums() {
        Cursor cr = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, null, null, MediaStore.Images.Media._ID + " desc");
        Map<String, AlbumItem> map = new LinkedHashMap<>();

        try {
            while (cr.moveToNext()) {
                long id = cr.getLong(0);
                String path = cr.getString(1);
                String name = getAlbumName(path);

                // Albums are keyed by folder name only, so two directories with the same last
                // segment in different places merge into one item.
                if (!map.containsKey(name)) {
                    AlbumItem item = new AlbumItem();
                    item.name = name;
                    // The id kept is that of the album's first row, which is its highest id.
                    item.id = id;
                    item.count = 1;
                    item.paths.add(path);
                    map.put(name, item);
                } else {
                    AlbumItem item = map.get(name);
                    item.count++;
                    item.paths.add(path);
                }
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cr.close();
        }

        return new ArrayList<>(map.values());
    }

    /**
     * Takes the last directory segment: for /storage/DCIM/Camera/x.jpg, parentPath is
     * /storage/DCIM/Camera and the result is Camera.
     */
    private String getAlbumName(String path) {
        String parentPath = path.substring(0, path.lastIndexOf("/"));
        return parentPath.substring(parentPath.lastIndexOf("/") + 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick=" + position);
        // The cast holds because AlbumItem.paths is always initialised as an ArrayList.
        ArrayList<String> paths = (ArrayList<String>) ((AlbumItem) parent.getItemAtPosition(position)).paths;

        int maxNum = this.maxImageNumber;
        if (maxNum == 0) {
            maxNum = 6;
        }

        boolean isShowConfirmPrompt = getIntent().getBooleanExtra(ARG_IS_SHOW_CONFIRM_PROMPT, false);
        String confirmPrompt = getIntent().getStringExtra(ARG_CONFIRM_PROMPT);
        final Intent intent = GalleryActivity.newIntent(AlbumListActivity.this, maxNum, paths,
                isShowConfirmPrompt, confirmPrompt);
        // Request code 8002 ties this launch to the branch in onActivityResult.
        startActivityForResult(intent, 8002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than RESULT_OK leaves this screen open, so another album can be chosen.
        if (resultCode == RESULT_OK) {
            if (requestCode == 8002) {
                Intent result = new Intent();
                // Passes the gallery's list on under the same key that the publishing screen reads
                // for its request 8001.
                result.putStringArrayListExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_IMAGES", data.getStringArrayListExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_IMAGES"));
                setResult(resultCode, result);
                finish();
            }
        }
    }

    /**
     * Binds each AlbumItem to a recycled row and creates the ViewHolder only when a row is
     * inflated.
     */
    class AlbumAdapter extends BaseListAdapter<AlbumItem> {
        LayoutInflater inflater;

        public AlbumAdapter(Context context, List<AlbumItem> datas) {
            super(context, 0, datas);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_album, parent, false);
                holder = new ViewHolder();
                holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.image);
                // The rounded hierarchy is set once per inflated view, because recycled views keep
                // it.
                FrescoUtils.setRoundedHierarchy(parent.getResources(), holder.imageView);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.countView = (TextView) convertView.findViewById(R.id.count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AlbumItem item = getItem(position);
            List<String> paths = item.paths;
            // The thumbnail is the album's first path, which is its newest image, loaded at the
            // pixel size of 70dp.
            if (paths != null && paths.size() > 0) {
                Uri uri = FrescoUtils.parseUri(paths.get(0));
                int imgSize = DensityUtils.dpToPx(parent.getContext(), 70);
                FrescoUtils.loadImageSized(holder.imageView, uri, imgSize);
            }

            holder.nameView.setText(item.name);
            // image_count is a format string filled with the album's count.
            holder.countView.setText(String.format(getContext().getString(R.string.image_count), item.count));
            return convertView;
        }

        private class ViewHolder {
            SimpleDraweeView imageView;
            TextView nameView;
            TextView countView;
        }
    }

    /**
     * count always equals paths.size(), because loadAlbums increments both together.
     */
    static class AlbumItem {
        String name;
        long id;
        int count;
        List<String> paths = new ArrayList<>();
    }

    /**
     * Serializable lets instances travel as Intent extras, and the package-private constructor
     * limits creation to this package.
     */
    public static class Image implements Serializable {
        private static final long serialVersionUID = 1L;
        public String data;
        public long id;
        public boolean selected;

        Image(String data, long id) {
            this.data = data;
            this.id = id;
        }
    }
}

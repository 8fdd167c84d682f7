/*
 * Shows one emoticon packet by id, with its posters in a slider, its title and description, its
 * emoticon previews and a download button. onCreate posts an info request for the packet and
 * starts three cursor loaders over local tables, one each for the packet, its emoticons and its
 * download record. Each delivery redraws its own part of the screen. The download record and the
 * packet status together decide the button: record status 2 shows the downloading label and wins
 * over the packet status. Record status 4 writes packet status 1 and notifies observers of the
 * packet table, and tapping download hands the packet id, name and path to DownloadService.
 */
package cn.norvevik.qianlong.ui.chat;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norvevik.qianlong.DownloadService;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.DownloadInfo;
import cn.norvevik.qianlong.model.EmoPacket;
import cn.norvevik.qianlong.model.Emoticon;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.http.emo.EmoInfoRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.widget.FlowLayout;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Update;
import com.activeandroid.util.SQLiteUtils;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import cn.norvevik.qianlong.widget.SliderLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class EmoticonDetailActivity extends LinkedBeActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Loader ids; showLoaderResult picks its branch by them.
     */
    private static final int LOADER_PACKET = 1;
    private static final int LOADER_EMOTICONS = 2;
    private static final int LOADER_STATUS = 3;
    /**
     * Taken from the intent extra, -1 when missing; it filters all three queries and goes into the
     * info and download requests.
     */
    int packetId;
    String packetPath;
    /**
     * Replaced each time the packet loader returns a row.
     */
    EmoPacket packet;

    TextView titleView;
    TextView descriptionView;
    TextView costView;
    SliderLayout slider;
    FlowLayout emoticonBox;
    LinearLayout downloadingLayout;
    Button downloadButton;
    Button downloadingButton;
    Button cancelButton;

    String packetName;
    private ImagePagerAdapter imageAdapter;
    /** The status of the packet's download record, 0 while none is read. */
    private int downloadStatus;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showLoaderResult(loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emoticon_detail);

        Intent intent = getIntent();
        packetId = intent.getIntExtra("emoticon_packet_id", -1);
        packetName = intent.getStringExtra("packet_name");
        packetPath = intent.getStringExtra("packet_path");

        slider = (SliderLayout) findViewById(R.id.slider);

        titleView = (TextView) findViewById(R.id.title);
        costView = (TextView) findViewById(R.id.cost);
        descriptionView = (TextView) findViewById(R.id.description);
        emoticonBox = (FlowLayout) findViewById(R.id.emoticon_box);
        downloadButton = (Button) findViewById(R.id.download);
        downloadingLayout = (LinearLayout) findViewById(R.id.ll_downloading);
        downloadingButton = (Button) findViewById(R.id.downloading);
        cancelButton = (Button) findViewById(R.id.cancel);

        // 请求信息
        new EmoInfoRequest(packetId).post();
        // 读取信息
        getSupportLoaderManager().initLoader(LOADER_PACKET, null, this);
        // initLoader reuses loaders already kept by the manager, so a recreated screen gets the
        // existing cursors instead of starting new queries.
        getSupportLoaderManager().initLoader(LOADER_EMOTICONS, null, this);
        getSupportLoaderManager().initLoader(LOADER_STATUS, null, this);
    }

    @Override
    protected void onDestroy() {
        // The null check covers a screen closed before any packet row arrived, when no adapter was
        // built.
        if (imageAdapter != null) {
            imageAdapter.clearImages();
        }
        imageAdapter = null;
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // The first two selections put packetId straight into the SQL text, the status query binds
        // it as an argument, and any other id returns null.
        if (id == LOADER_EMOTICONS) {
            Uri contentUri = ContentProvider.createUri(Emoticon.class, null);
            loader = new CursorLoader(this, contentUri, null, "emoticon_packet_id" + "="
                    + packetId, null, null);
        } else if (id == LOADER_PACKET) {
            Uri contentUri = ContentProvider.createUri(EmoPacket.class, null);
            loader = new CursorLoader(this, contentUri, null, "ep_packet_id" + "="
                    + packetId, null, null);
        }else if (id == LOADER_STATUS) {
            AccountStore.getInstance().getUserId();
            Uri contentUri = ContentProvider.createUri(DownloadInfo.class, null);
            loader = new CursorLoader(this, contentUri, null, "ed_packet_id" + "=?", new String[] {packetId
                    +""}, null);
        }
        return loader;
    }

    public void showLoaderResult(Loader<Cursor> loader, Cursor data) {
        // Rewinds to before the first row so each branch reads from the start, even if the same
        // cursor is delivered again.
        data.moveToPosition(-1);
        if (loader.getId() == LOADER_PACKET) {
            if (data.moveToFirst()) {
                packet = new EmoPacket();
                packet.loadFromCursor(data);
                List<String> posters = new ArrayList<>();
                // Only non-empty thumbnail urls become posters, so the slider holds zero to three
                // pages.
                addIfNotEmpty(posters, packet.thumbnail);
                addIfNotEmpty(posters, packet.thumbnail1);
                addIfNotEmpty(posters, packet.thumbnail2);

                // The adapter and the indicator are set up once; later packet loads swap the url
                // list inside the existing adapter.
                if (imageAdapter == null) {
                    imageAdapter = new ImagePagerAdapter(posters);
                    slider.setAdapter(imageAdapter);
                    slider.setPresetIndicator(SliderLayout.PresetIndicators.Right_Bottom);
                } else {
                    imageAdapter.setImages(posters);
                }

                // The page indicator is visible only with two or more posters.
                if (posters.size() > 1) {
                    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
                } else {
                    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
                }

                setTitle(packet.title);
                titleView.setText(packet.title);
                descriptionView.setText(packet.description);
                // Packet status 0 or 2 offers a download and 1 shows it as downloaded. Any other
                // value, or a download still running, leaves the button unchanged.
                if (downloadStatus != 2) {
                    updateDownloadButton(packet.status);
                }
            }
        } else if (loader.getId() == LOADER_EMOTICONS) {
            // Previews are rebuilt on each delivery, so the old views are removed first.
            emoticonBox.removeAllViews();
            List<Emoticon> emoticons = SQLiteUtils.processCursor(Emoticon.class, data);
            LayoutInflater inflater = getLayoutInflater();
            for (Emoticon icon : emoticons) {
                View iconContainer = inflater.inflate(R.layout.list_item_emoticon, emoticonBox, false);
                TextView iconNameView = (TextView) iconContainer.findViewById(R.id.name);
                iconNameView.setText(icon.title);
                // INVISIBLE keeps the name's layout space while only the image shows.
                iconNameView.setVisibility(View.INVISIBLE);
                ImageView iconImageView = (ImageView) iconContainer.findViewById(R.id.emoticon_preview_icon);
                ImageLoader.getInstance().displayImage(icon.previewIcon, iconImageView);
                emoticonBox.addView(iconContainer);
            }
        }else if(loader.getId() == LOADER_STATUS){
            // Only the first download record is read; with no record, downloadStatus keeps its
            // previous value.
            if(data.moveToFirst()){
                List<DownloadInfo> downloadInfos = SQLiteUtils.processCursor(DownloadInfo.class, data);
                DownloadInfo downloadInfo = downloadInfos.get(0);
                handleDownloadStatus(downloadInfo.status);
            }
        }
    }

    /**
     * setOnClickListener replaces any earlier handler, so repeated packet loads leave one
     * listener; status 1 clears it so the downloaded label does nothing on tap.
     */
    private void updateDownloadButton(int status) {
        if (status == 0 || status == 2) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Name and path come from the intent extras, not from the loaded packet row.
                    DownloadService.enqueueDownload(EmoticonDetailActivity.this, packetId, packetName, packetPath);
                }
            });
            downloadButton.setText(getString(R.string.download_emoticon_packet));
        } else if (status == 1) {
            downloadButton.setOnClickListener(null);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setText(getString(R.string.downloaded));
        }
    }

    private void handleDownloadStatus(int downloadStatus) {
        // Stored so that later packet loads can tell that status 2 must keep the downloading
        // label.
        this.downloadStatus = downloadStatus;
        if (downloadStatus == 2) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setText(R.string.downloading);
            downloadButton.setOnClickListener(null);
        } else if (downloadStatus == 4) {
            AccountStore.getInstance().getUserId();
            new Update(EmoPacket.class).set("ep_status" + "=?", 1).where
                    ("ep_packet_id" + "=?", packetId).execute();
            ContentResolver contentResolver = getContentResolver();
            contentResolver.notifyChange(ContentProvider.createUri(EmoPacket.class, null), null);
        }
    }

    /**
     * Null and empty urls are both skipped by TextUtils.isEmpty.
     */
    private void addIfNotEmpty(List<String> posters, String url) {
        if (!TextUtils.isEmpty(url)) {
            posters.add(url);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * Holds its own copy of the urls, so later changes to the caller's list do not reach the
         * pager.
         */
        private java.util.List<String> images = new java.util.ArrayList<String>();

        public ImagePagerAdapter(java.util.List<String> list) {
            super();
            this.images.addAll(list);
        }

        public void setImages(java.util.List<String> list) {
            images.clear();
            images.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so setImages shows new urls even at unchanged positions.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the ImageView itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page inflates a carousel ImageView, starts loading its url and adds it to the
            // container, from which destroyItem removes it later.
            ImageView v = (ImageView) getLayoutInflater().inflate(R.layout.list_item_carousel, container, false);
            String url = images.get(position);
            ImageLoader.getInstance().displayImage(url, v);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Only empties the list and does not notify the pager.
         */
        public void clearImages() {
            images.clear();
        }
    }
}

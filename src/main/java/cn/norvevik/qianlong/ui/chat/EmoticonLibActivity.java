/*
 * Shows the emoticon library: a slide carousel in the list header, above a list of emoticon
 * packets that each show a download button, a progress bar or a done mark. onCreate posts an
 * EmoPacketsRequest and starts two cursor loaders, and bindCursor routes each result by loader id.
 * LOADER_PACKETS fills the carousel from EmoSlide rows, and LOADER_DOWNLOADS rebuilds the packet
 * list from the packet-download URI. A ContentObserver on DownloadInfo rows tells the download
 * loader that its content changed, so download progress written elsewhere triggers a re-query and
 * a redraw. Tapping a row opens that packet's detail screen.
 */
package cn.norvevik.qianlong.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.norvevik.qianlong.DownloadService;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.DownloadInfo;
import cn.norvevik.qianlong.model.EmoPacket;
import cn.norvevik.qianlong.model.EmoSlide;
import cn.norvevik.qianlong.http.emo.EmoPacketsRequest;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.widget.BaseListAdapter;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.SQLiteUtils;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import cn.norvevik.qianlong.widget.SliderLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class EmoticonLibActivity extends LinkedBeActivity implements
    LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

  /**
   * Pager adapter for the carousel; it copies the slides into its own list, so later changes to
   * the caller's list do not reach it.
   */
  private class CarouselAdapter extends PagerAdapter {

    private List<EmoSlide> banners = new ArrayList<EmoSlide>();

    public CarouselAdapter(List<EmoSlide> banners) {
      this.banners.addAll(banners);
    }

    public void setBanners(List<EmoSlide> banners) {
      this.banners.clear();
      this.banners.addAll(banners);
      notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
      // Returning POSITION_NONE makes the pager drop and re-create every page on
      // notifyDataSetChanged, so setBanners shows the new images even when the count stays the
      // same.
      return POSITION_NONE;
    }

    @Override
    public int getCount() {
      return banners.size();
    }

    @Override
    public boolean isViewFromObject(View paramView, Object paramObject) {
      return paramView == paramObject;
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
      // Each page is a single ImageView. The view itself is returned as the page key, which is
      // what isViewFromObject compares.
      ImageView view = (ImageView) getLayoutInflater()
          .inflate(R.layout.list_item_carousel, parent, false);
      EmoSlide banner = banners.get(position);
      ImageLoader.getInstance().displayImage(banner.image, view);
      parent.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    /**
     * Empties the slides without notifying the pager; onDestroy is the only caller.
     */
    public void clear() {
      banners.clear();
    }
  }

  /**
   * List adapter for packets; it recycles rows through a ViewHolder stored as each row's tag.
   */
  private static class EmoticonLibAdapter extends BaseListAdapter<EmoPacket> {

    private class ViewHolder {
      ImageView icon;
      TextView title;
      TextView subtitle;

      Button downloadButton;
      ImageView downloadedIcon;
      ProgressBar downloadProgress;
    }

    LayoutInflater inflater;

    public EmoticonLibAdapter(Context context) {
      super(context);
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.adapter_emoticon_lib, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) convertView.findViewById(R.id.image);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);

        holder.downloadButton = (Button) convertView.findViewById(R.id.download);
        holder.downloadProgress = (ProgressBar) convertView.findViewById(R.id.download_progress);
        holder.downloadedIcon = (ImageView) convertView.findViewById(R.id.downloaded);
        convertView.setTag(holder);
      }
      ViewHolder holder = (ViewHolder) convertView.getTag();
      final EmoPacket item = getItem(position);
      ImageLoader.getInstance().displayImage(item.icon, holder.icon);
      holder.title.setText(item.title);
      holder.subtitle.setText(item.subtitle);

      // 根据表情包状态和下载状态显示下载按钮、进度条或已下载标记
      switch (item.status) {

        // Status 0 and 2 share one rule: download status 0 or 3 shows the button, 1 or 2 shows
        // progress, and any other value shows the done mark. Status 1 always shows the done mark.
        // A status outside 0 to 2 changes none of the three views, so the row keeps whatever the
        // recycled view last showed.
        case 0: {
          if (item.downloadStatus == 0
              || item.downloadStatus == 3) {
            showDownloadButton(holder, item);
          } else if (item.downloadStatus == 1
              || item.downloadStatus == 2) {
            showDownloadProgress(holder, item);
          } else {
            showDownloaded(holder);
          }
          break;
        }

        case 1: {
          showDownloaded(holder);
          break;
        }

        case 2: {
          if (item.downloadStatus == 0
              || item.downloadStatus == 3) {
            showDownloadButton(holder, item);
          } else if (item.downloadStatus == 1
              || item.downloadStatus == 2) {
            showDownloadProgress(holder, item);
          } else {
            showDownloaded(holder);
          }
          break;
        }

      }

      return convertView;
    }

    private void showDownloaded(ViewHolder holder) {
      holder.downloadButton.setVisibility(View.GONE);
      // The listener is cleared as well as hidden, so a recycled row cannot enqueue a packet it
      // showed earlier.
      holder.downloadButton.setOnClickListener(null);
      holder.downloadProgress.setVisibility(View.GONE);
      holder.downloadedIcon.setVisibility(View.VISIBLE);
    }

    private void showDownloadProgress(ViewHolder holder, final EmoPacket packet) {
      holder.downloadButton.setVisibility(View.GONE);
      holder.downloadButton.setOnClickListener(null);
      holder.downloadProgress.setVisibility(View.VISIBLE);
      holder.downloadedIcon.setVisibility(View.GONE);
      // The bar scales to the packet's byte counts; for example, totalSize 2000 and sizeByte 500
      // fill a quarter of it.
      holder.downloadProgress.setMax(packet.totalSize);
      holder.downloadProgress.setProgress(packet.sizeByte);
    }

    private void showDownloadButton(ViewHolder holder, final EmoPacket packet) {
      holder.downloadButton.setVisibility(View.VISIBLE);
      // A new listener on each bind captures this row's packet, so a recycled view downloads the
      // packet it now shows.
      holder.downloadButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          MobclickAgent.onEvent(getContext(), "chat_detail_emoticon_download");
          // Hands the id, name and path to DownloadService. The row changes state only after the
          // download rows change and the observer makes the download loader reload.
          DownloadService.enqueueDownload(
              getContext(), packet.packetId, packet.packetName, packet.packetPath);
        }
      });
      holder.downloadProgress.setVisibility(View.GONE);
      holder.downloadedIcon.setVisibility(View.GONE);
    }
  }

  private static final int LOADER_PACKETS = 1;
  private static final int LOADER_DOWNLOADS = 2;

  private ListView packetList;
  private EmoticonLibAdapter packetAdapter;
  private View headerView;
  private SliderLayout carousel;
  private TextView emptyHint;
  /**
   * Kept so the ContentObserver can reach the download loader; it stays null until onCreateLoader
   * builds the loader, which is why the observer checks it.
   */
  private Loader<Cursor> downloadLoader;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_emoticon_lib);
    packetList = (ListView) findViewById(R.id.list);
    packetList.setOnItemClickListener(this);

    // Inflated against the list without attaching, then added as a header so it scrolls with the
    // packets. The header shifts every packet's list position up by one.
    headerView = getLayoutInflater().inflate(R.layout.header_carousel, packetList, false);
    carousel = (SliderLayout) headerView.findViewById(R.id.slider);
    packetList.addHeaderView(headerView);

    packetAdapter = new EmoticonLibAdapter(this);
    packetList.setAdapter(packetAdapter);

    emptyHint = (TextView) findViewById(R.id.expect);

    new EmoPacketsRequest().post();
    // restartLoader discards any earlier loader with the same id, so each creation of the activity
    // queries afresh.
    getSupportLoaderManager().restartLoader(LOADER_PACKETS, null, this);
    getSupportLoaderManager().restartLoader(LOADER_DOWNLOADS, null, this);
    // The true argument also watches URIs below the DownloadInfo one. The Handler is made on the
    // thread running onCreate, so onChange is posted to the main thread.
    getContentResolver().registerContentObserver(
        ContentProvider.createUri(DownloadInfo.class, null),
        true,
        downloadObserver = new ContentObserver(new Handler()) {
          @Override
          public void onChange(boolean selfChange) {
            if (downloadLoader != null) {
              downloadLoader.onContentChanged();
            }
          }
        }
        );
  }

  /**
   * Created on the first non-empty slide load and reused after that.
   */
  private CarouselAdapter carouselAdapter;
  private ContentObserver downloadObserver;

  @Override
  protected void onDestroy() {
    // Pairs with the registration in onCreate; without it, the resolver would keep calling into
    // the destroyed activity's loader.
    if (downloadObserver != null) {
      getContentResolver().unregisterContentObserver(downloadObserver);
      downloadObserver = null;
    }
    if (carouselAdapter != null) {
      carouselAdapter.clear();
      carouselAdapter = null;
    }
    super.onDestroy();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The header was added without data, so its position yields null here, and taps on the
    // carousel return early.
    EmoPacket selectedPacket = (EmoPacket) parent.getItemAtPosition(position);
    if (selectedPacket == null) {
      return;
    }
    MobclickAgent.onEvent(this, "chat_detail_emoticon_detail");
    Intent intent = new Intent(this, EmoticonDetailActivity.class);
    intent.putExtra("emoticon_packet_id", selectedPacket.packetId);
    intent.putExtra("packet_name", selectedPacket.packetName);
    intent.putExtra("packet_path", selectedPacket.packetPath);
    startActivity(intent);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    Loader<Cursor> loader = null;
    if (loaderId == LOADER_PACKETS) {
      // Despite its name, the LOADER_PACKETS id loads EmoSlide rows for the carousel.
      loader = new CursorLoader(this, ContentProvider.createUri(EmoSlide.class, null), null, null,
          null, null);
    } else if (loaderId == LOADER_DOWNLOADS) {
      // Kept in downloadLoader as well as returned, so the observer can reach it.
      downloadLoader = new CursorLoader(this, EmoPacket.CONTENT_PACKET_DOWNLOAD_URI,
          EmoPacket.PACKET_DOWNLOAD_PROJECTION,
          null, null, null);
      loader = downloadLoader;
    }
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    bindCursor(loader, cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> arg0) {}

  public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
    // Rewinds before reading, because a loader can hand over a cursor that was already walked to
    // its end; the while loop below depends on starting before row 0.
    cursor.moveToPosition(-1);
    if (loader.getId() == LOADER_PACKETS) {
      List<EmoSlide> items = SQLiteUtils.processCursor(EmoSlide.class, cursor);
      // An empty result leaves the carousel as it was, including any slides already shown.
      if (items.size() != 0) {
        if (carouselAdapter == null) {
          carouselAdapter = new CarouselAdapter(items);
          carousel.setAdapter(carouselAdapter);
          carousel.setPresetIndicator(SliderLayout.PresetIndicators.Right_Bottom);
        } else {
          carouselAdapter.setBanners(items);
        }
        // The indicator shows only with two or more slides; with one slide it is hidden.
        if (items.size() > 1) {
          carousel.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
        } else {
          carousel.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        }
      }
    } else if (loader.getId() == LOADER_DOWNLOADS) {
      List<EmoPacket> items = new ArrayList<EmoPacket>();
      while (cursor.moveToNext()) {
        EmoPacket item = new EmoPacket();
        item.fillFromCursor(cursor);
        items.add(item);
      }
      // 不超过3套时显示提示
      if (items.size() > 3) {
        // For example, three packet rows keep the hint visible, while four hide it.
        emptyHint.setVisibility(View.GONE);
      } else {
        emptyHint.setVisibility(View.VISIBLE);
      }
      // Automatic notification is switched off while the list is cleared and refilled; the
      // explicit notifyDataSetChanged afterwards refreshes the view.
      packetAdapter.setNotifyOnChange(false);
      packetAdapter.clear();
      packetAdapter.addAll(items);
      packetAdapter.notifyDataSetChanged();
    }
  }
}

/*
 * Hosts the chat emoticon panel: a pager whose first page is the built-in emoji grid and whose
 * later pages each show one emoticon packet, kept in step with a horizontal strip of icons. A
 * cursor loader reads packet rows whose em_status is 1. bindPackets turns those rows into the
 * pager adapter and a parallel icon list, so strip index n is always pager page n. The two
 * listeners forward a selection from one side to the other. When the fragment tag is
 * "lacal_emoticon", packets are left out and the cart button is hidden, so only the emoji page
 * remains. A "has new" flag in the activity preferences drives the badge on the cart button.
 */
package cn.norvevik.qianlong.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.EmoticonPacket;
import cn.norvevik.qianlong.widget.BaseListAdapter;
import cn.norvevik.qianlong.widget.LockableHorizontalScrollView;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.SQLiteUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class EmoticonHolderFragment extends Fragment implements
    LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener, View.OnClickListener,
    LockableHorizontalScrollView.OnItemSelectionListener {

  /**
   * One strip entry: a non-zero drawable resource id is used first, otherwise the image at iconUrl
   * is loaded.
   */
  private static class EmoticonItem {
    public String iconUrl;
    public int iconResId;
  }

  private class EmoticonPagerAdapter extends FragmentPagerAdapter {

    public EmoticonPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      if (position == 0) {
        return new EmojiFragment();
      }
      // Page n for n of 1 or more maps to packets[n-1]; for example, with three packets, page 2
      // shows the packet at index 1.
      return EmoticonFragment.newInstance(packets.get(position - 1).packetId);
    }

    @Override
    public int getCount() {
      // One emoji page plus one page per packet, so 3 packets give 4 pages; with the
      // "lacal_emoticon" tag only the emoji page exists. It reads packets, so the pager can only
      // ask for this after bindPackets has set the list.
      return ("lacal_emoticon".equals(tag) ? 0 : packets.size()) + 1;
    }
  }

  public class NavigationAdapter extends BaseListAdapter<EmoticonItem> {

    public LayoutInflater inflater;

    public NavigationAdapter(Context context, List<EmoticonItem> items) {
      super(context, R.layout.adapter_emoticon_navigation, items);
      inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Every call inflates a fresh row, and convertView is not reused.
      convertView = inflater.inflate(R.layout.adapter_emoticon_navigation, parent, false);
      ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
      EmoticonItem item = getItem(position);
      if (item != null) {
        if (item.iconResId != 0) {
          imageView.setImageResource(item.iconResId);
        } else {
          ImageLoader.getInstance().displayImage(item.iconUrl, imageView);
        }
      }
      return convertView;
    }

    @Override
    public int getCount() {
      // Counts the fragment's own emoticonItems, which is the same list bindPackets hands to this
      // adapter.
      return emoticonItems.size();
    }
  }

  private List<EmoticonPacket> packets;
  private ViewPager pager;
  private LockableHorizontalScrollView navigation;
  private String tag;
  private View newFlag;

  /**
   * Rebuilt on each load by bindPackets; its order mirrors the pager pages, with the built-in
   * emoji icon at index 0.
   */
  private ArrayList<EmoticonItem> emoticonItems = new ArrayList<EmoticonItem>();

  @Override
  public void onPageScrolled(int arg0, float arg1, int arg2) {}

  @Override
  public void onPageSelected(int position) {
    // Page index and strip index line up, so the position passes through unchanged.
    navigation.setSelection(position);
  }

  @Override
  public void onPageScrollStateChanged(int state) {}

  @Override
  public void onItemSelected(int position) {
    pager.setCurrentItem(position, true);
  }

  @Override
  public void onClick(View v) {
    // 清除new的标记
    setHasNewEmoticon(false);
    // Reads back the value just written, so the badge is hidden right away.
    setNewFlagVisible(hasNewEmoticon());
    MobclickAgent.onEvent(getActivity(), "chat_detail_emoticon_lib");
    Intent intent = new Intent(getActivity(), EmoticonLibActivity.class);
    startActivity(intent);

  }

  @Override
  public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
    bindPackets(arg0, arg1);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> arg0) {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The tag picks the mode; onCreateView, the pager adapter and bindPackets all compare it with
    // "lacal_emoticon".
    tag = this.getTag();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_emoticon_holder, parent, false);
    pager = (ViewPager) view.findViewById(R.id.viewpager);
    navigation = (LockableHorizontalScrollView) view.findViewById(R.id.lockable);
    navigation.setOnItemSelectionListener(this);
    FrameLayout group = (FrameLayout) view.findViewById(R.id.cart_holder);
    if (("lacal_emoticon").equals(tag)) {
      group.setVisibility(View.GONE);
    }
    newFlag = view.findViewById(R.id.new_flag);
    setNewFlagVisible(hasNewEmoticon());
    ImageView cart = (ImageView) view.findViewById(R.id.cart);
    cart.setOnClickListener(this);
    return view;
  }

  /**
   * hasNew为true表示有新的表情，false表示无新的表情
   */
  public void setHasNewEmoticon(boolean hasNew) {
    // 保存标记
    getActivity()
        .getPreferences(0)
        .edit()
        .putBoolean("has_new_emoticon", hasNew)
        .commit();
  }

  public boolean hasNewEmoticon() {
    // Defaults to true, so the badge shows until the library has been opened once. These are the
    // hosting activity's own preferences, opened with mode 0 (private).
    return getActivity().getPreferences(0).getBoolean("has_new_emoticon", true);
  }

  // 设置new的标记显示状态
  public void setNewFlagVisible(boolean hasNew) {
    newFlag.setVisibility(hasNew ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onDestroyView() {
    pager = null;
    navigation = null;
    super.onDestroyView();
  }

  public void bindPackets(Loader<Cursor> loader, Cursor cursor) {
    packets = SQLiteUtils.processCursor(EmoticonPacket.class, cursor);
    // Cleared first so a repeated load does not append duplicates; the emoji entry is then
    // re-added at index 0.
    emoticonItems.clear();
    EmoticonItem item;
    item = new EmoticonItem();
    item.iconResId = R.drawable.ico_emo;
    emoticonItems.add(item);
    if (!("lacal_emoticon".equals(tag))) {
      for (EmoticonPacket packet : packets) {
        item = new EmoticonItem();
        item.iconUrl = packet.icon;
        emoticonItems.add(item);
      }
    }
    // A new adapter on each load, so the page count follows the current packet list.
    EmoticonPagerAdapter adapter = new EmoticonPagerAdapter(getChildFragmentManager());
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(this);

    NavigationAdapter navAdapter = new NavigationAdapter(getActivity(), emoticonItems);
    navigation.setAdapter(navAdapter);
    navigation.refresh();
    // Moves the strip to whatever page the pager holds after the adapter swap.
    navigation.setSelection(pager.getCurrentItem());
  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    // Loads only packet rows with em_status=1; no projection or sort order is passed.
    return new CursorLoader(getActivity(),
        ContentProvider.createUri(EmoticonPacket.class, null),
        null, "em_status=1", null, null);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Loader 0 is created on first use. If it already exists, for example after the view was
    // rebuilt, it is restarted so that a fresh cursor reaches bindPackets with the new pager and
    // strip.
    if (getLoaderManager().getLoader(0) == null) {
      getLoaderManager().initLoader(0, null, this);
    } else {
      getLoaderManager().restartLoader(0, null, this);
    }
  }
}

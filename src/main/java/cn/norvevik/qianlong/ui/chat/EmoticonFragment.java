/*
 * Shows one emoticon packet as swipeable pages of four-column grids, eight emoticons per page,
 * with a page indicator kept in step. newInstance stores the packet id in the arguments. onCreate
 * reads that id and takes the host activity as the selection listener, and onActivityCreated
 * starts a cursor loader filtered by it. When rows arrive, onLoadFinished turns them into Emoticon
 * objects, computes the page count, builds one grid page per slice through initPages and installs
 * a pager adapter that serves those cached pages. Tapping a cell maps its grid position back into
 * the full list and reports that emoticon to the listener.
 */
package cn.norvevik.qianlong.ui.chat;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.Emoticon;
import cn.norvevik.qianlong.widget.PageControl;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.SQLiteUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class EmoticonFragment extends Fragment implements  LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    private static final int PAGE_SIZE = 8;

    ViewPager viewPager;
    PageControl pageControl;
    /**
     * Page views keyed by page index; initPages builds them, the pager adapter serves them, and
     * onDestroyView clears them.
     */
    private SparseArray<View> pageViews = new SparseArray<View>();
    /**
     * Kept from the last load so that onCreateView can rebuild the pages when the view is created
     * again.
     */
    private int pageCount;
    List<Emoticon> emoticons;
    OnEmoticonSelectedListener listener;
    private int packetId;

    public interface OnEmoticonSelectedListener {
        void onEmoticonSelected(Emoticon emoticon);
    }

    /**
     * Keeps the page indicator on the page the pager shows after each swipe.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
            pageControl.setCurrentPage(i);
        }
    };

    public static EmoticonFragment newInstance(int packetId) {
        EmoticonFragment fragment = new EmoticonFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("emoticon_packet_id", packetId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initPages() {
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        pageViews.clear();
        // Each page gets its own grid adapter over a subList of emoticons; while pageCount is
        // still 0 before the first load, no page is built.
        for (int i=0; i < pageCount; i++) {
            ViewGroup viewGroup = (ViewGroup) mInflater
                    .inflate(R.layout.adapter_grid, viewPager, false);
            GridView gridview = (GridView)viewGroup.findViewById(R.id.gridview);
            gridview.setNumColumns(4);
            gridview.setOnItemClickListener(this);
            EmoticonGridAdapter adapter;
            // The last page takes the remainder: with 19 emoticons, page 2 covers indices 16 to
            // 18, three cells.
            if (i == pageCount -1) {
                adapter = new EmoticonGridAdapter(
                        emoticons.subList(i * PAGE_SIZE, emoticons.size()));
            } else {
                adapter = new EmoticonGridAdapter(
                        emoticons.subList(i * PAGE_SIZE, (i * PAGE_SIZE) + PAGE_SIZE));
            }
            gridview.setAdapter(adapter);
            pageViews.put(i,viewGroup);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Converts a grid position to a list index using the page the pager currently shows.
        // Page 2, position 3 gives 2 * 8 + 3 = 19.
        int index = viewPager.getCurrentItem() * PAGE_SIZE + position;
        // listener is the host activity, cast in onCreate.
        listener.onEmoticonSelected(emoticons.get(index));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Selects only the rows of this fragment's packet, with the id concatenated into the where
        // clause.
        return new CursorLoader(getActivity(), ContentProvider.createUri(Emoticon.class, null), null,
                "emoticon_packet_id=" + packetId, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Rewinds to before the first row so processCursor reads every row, even if the cursor was
        // already moved.
        cursor.moveToPosition(-1);
        emoticons = SQLiteUtils.processCursor(Emoticon.class, cursor);
        // An empty packet leaves the pager and indicator as they were.
        if (emoticons.size() > 0) {
            // Ceiling division: 19 emoticons give 19 / 8 = 2 full pages plus a partial page, so 3;
            // 16 give exactly 2.
            pageCount = emoticons.size() / PAGE_SIZE;
            if (emoticons.size() % PAGE_SIZE != 0) {
                pageCount++;
            }
            initPages();
            EmoticonPagerAdapter emoticonPagerAdapter = new EmoticonPagerAdapter();
            viewPager.setAdapter(emoticonPagerAdapter);
            // The indicator's page count comes from the adapter, which counts the cached page
            // views.
            pageControl.setPageCount(emoticonPagerAdapter.getCount());
            pageControl.setCurrentPage(viewPager.getCurrentItem());
            viewPager.setOnPageChangeListener(pageChangeListener);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a missing argument, which throws, so the fragment must be created through
        // newInstance.
        packetId = getArguments().getInt("emoticon_packet_id", -1);
        if (packetId == -1) {
            throw new IllegalArgumentException("缺失表情包ID");
        }
        // The host activity must implement OnEmoticonSelectedListener, otherwise this cast throws
        // ClassCastException.
        listener = (OnEmoticonSelectedListener)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_emoticon, container, false);
        viewPager = (ViewPager)root.findViewById(R.id.emoticon_viewpager);
        pageControl = (PageControl)root.findViewById(R.id.pagecontrol);
        // On a recreated view this rebuilds pages from emoticons already loaded; the adapter is
        // set only in onLoadFinished.
        initPages();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Drops view references so that nothing outlives the destroyed view; onLoadFinished needs
        // them set again before it touches the pager.
        viewPager = null;
        pageControl = null;
        pageViews.clear();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        Loader loader = loaderManager.getLoader(0);
        // An existing loader is restarted so the new view receives a fresh delivery; on first
        // creation the loader is started with initLoader.
        if (loader != null) {
            loaderManager.restartLoader(0, null, this);
        } else {
            loaderManager.initLoader(0, null, this);
        }
    }

    public class EmoticonPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A cached page is attached only if it has no parent; destroyItem removes nothing, so
            // a page stays attached once shown.
            View view = pageViews.get(position);
            ViewParent parent = view.getParent();
            if (parent == null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key object, as returned by instantiateItem.
            return view == object;
        }
    }

    public class EmoticonGridAdapter extends BaseAdapter {
        private List<Emoticon> items;
		private final int count;
		LayoutInflater inflater;

		public EmoticonGridAdapter(List<Emoticon> items) {
            this.items = items;
            // The count is fixed from the page's slice when the adapter is built.
            this.count = items.size();
            inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_emoticon, parent, false);
            }
            ImageView mImageView = (ImageView)convertView.findViewById(R.id.emoticon_preview_icon);
            TextView mTextView = (TextView)convertView.findViewById(R.id.name);
            // The name label is hidden, though it still receives the title below.
            mTextView.setVisibility(View.INVISIBLE);

            Emoticon emoticon = items.get(position);
            // Universal Image Loader fetches previewIcon into the cell asynchronously.
            ImageLoader.getInstance().displayImage(emoticon.previewIcon, mImageView);
            mTextView.setText(emoticon.title);
			return convertView;
		}
	}
}

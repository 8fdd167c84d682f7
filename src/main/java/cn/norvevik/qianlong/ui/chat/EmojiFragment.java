/*
 * Lays out one fixed-width grid in which the adapter and the click handler share a single index
 * rule: positions below CODES.length are emoticons and the one position after them is backspace.
 * The host activity is looked up at each tap rather than stored, so a host that does not implement
 * EmoticonCallback simply has its taps ignored. Images come from EmoticonUtils.RES_IDS, inserted
 * text from EmoticonUtils.buildEmoticonText for the code at the same index.
 */
package cn.norvevik.qianlong.ui.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.util.EmoticonUtils;

/**
 * The built-in emoticons: page 0 of EmoticonHolderFragment. One grid holds every code of
 * EmoticonUtils followed by a backspace cell. A tap goes to the host activity, which must
 * implement EmoticonCallback (ConversationActivity, FeedDetailActivity).
 */
public class EmojiFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Cells per grid row.
     */
    private static final int COLUMNS = 7;

    public interface EmoticonCallback {
        /**
         * Receives the span that EmoticonUtils.buildEmoticonText built for the tapped code.
         */
        void insertEmoticon(SpannableString spannableString);

        void onBackspace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.adapter_grid, container, false);
        GridView gridView = (GridView) root.findViewById(R.id.gridview);
        gridView.setNumColumns(COLUMNS);
        gridView.setAdapter(new EmojiAdapter(inflater));
        gridView.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Checked on every tap; also false while the fragment is detached and getActivity returns
        // null.
        if (!(getActivity() instanceof EmoticonCallback)) {
            return;
        }
        EmoticonCallback callback = (EmoticonCallback) getActivity();
        // The cell after the last code is the backspace.
        if (position < EmoticonUtils.CODES.length) {
            callback.insertEmoticon(EmoticonUtils.buildEmoticonText(getActivity(), EmoticonUtils.CODES[position]));
        } else {
            callback.onBackspace();
        }
    }

    private static class EmojiAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        EmojiAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // One extra cell for backspace: with 20 codes there are 21 cells and position 20
            // deletes.
            return EmoticonUtils.CODES.length + 1;
        }

        /** The code of the cell; null for the backspace. */
        @Override
        public Object getItem(int position) {
            return position < EmoticonUtils.CODES.length ? EmoticonUtils.CODES[position] : null;
        }

        @Override
        public long getItemId(int position) {
            // Positions never move in this fixed grid, so the position itself serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell and only rebinds its image.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_emoji_item, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            // RES_IDS[i] is the image of CODES[i]; images are bounded by RES_IDS while clicks are
            // bounded by CODES, so the two arrays must keep the same length for each picture to
            // match its action.
            imageView.setImageResource(position < EmoticonUtils.RES_IDS.length
                    ? EmoticonUtils.RES_IDS[position] : android.R.drawable.ic_input_delete);
            return convertView;
        }
    }
}

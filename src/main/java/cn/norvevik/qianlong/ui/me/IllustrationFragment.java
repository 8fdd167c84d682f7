package cn.norvevik.qianlong.ui.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One-time guide overlay: the drawable fills the container the host adds it to (android.R.id.content
 * on the card, R.id.frame on the Me tab). A tap anywhere removes the fragment; the hosts keep the
 * "has_illustration" flag themselves.
 */
public class IllustrationFragment extends Fragment {

    private static final String ARG_DRAWABLE = "cn.norvevik.qianlong.ui.me.IllustrationFragment.ARG_DRAWABLE";

    public static IllustrationFragment newInstance(int drawableRes) {
        IllustrationFragment fragment = new IllustrationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE, drawableRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(getArguments().getInt(ARG_DRAWABLE));
        return imageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set on getView(), the root the fragment manager attached (it may wrap the image), so
        // taps never reach the screen underneath while the guide shows.
        getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    getFragmentManager().beginTransaction().remove(IllustrationFragment.this)
                            .commitAllowingStateLoss();
                }
            }
        });
    }
}

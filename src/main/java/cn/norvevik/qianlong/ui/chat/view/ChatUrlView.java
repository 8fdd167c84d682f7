/*
 * Shows a shared link. bindContent looks up the image, title and text views once and installs a
 * click handler. bindData parses the JSON payload into a Url, fills the title and txt, and loads
 * imgurl through the shared image loader. A tap opens BrowserActivity with the stored url as an
 * extra, so the handler always uses the last bound message.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.ui.browser.BrowserActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class ChatUrlView extends ChatView {
    /**
     * Shared by all link bubbles: the generic default image shows while loading, on failure or for
     * an empty imgurl, and images are cached in memory and on disk.
     */
    static DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
            .showImageForEmptyUri(R.drawable.image_default)
            .showImageOnFail(R.drawable.image_default)
            .showImageOnLoading(R.drawable.image_default).build();


    private ImageView image;
    private TextView title;
    private TextView text;


    public ChatUrlView(Context context) {
        super(context);
    }

    public ChatUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null until bindData runs; the click handler reads url.url from it.
     */
    protected MsgObject.Url url;

    @Override
    protected int getContentLayoutId() {
        return R.layout.view_chat_content_link;
    }

    @Override
    protected void bindContent(FrameLayout rootView) {
        this.image = (ImageView) rootView.findViewById(R.id.image);
        this.title = (TextView) rootView.findViewById(R.id.title);
        this.text = (TextView) rootView.findViewById(R.id.text);

        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), BrowserActivity.class);
                // The key is spelled out literally here, so renaming it where the browser reads it
                // needs the same change here.
                intent.putExtra("cn.norvevik.qianlong.ui.browser.BrowserActivity.extra_url", url.url);
                getContext().startActivity(intent);
            }
        });
    }

    @Override
    protected void bindData(ChatMsg msg) {
        MsgObject.Url url = GsonUtils.fromJson(msg.data, MsgObject.Url.class);
        this.url = url;
        title.setText(url.title);
        text.setText(url.txt);
        // Called on every bind, so a recycled view swaps to the new image and shows the
        // placeholder until it loads.
        ImageLoader.getInstance().displayImage(url.imgurl, image, imageOptions);
    }

}

/*
 * Shows an image message sized for the chat. bindData parses the image, prefers an existing local
 * file over the URL and reads missing dimensions from that file. It then sizes the view so the
 * longer side equals the maximum and no side falls below the minimum, and loads the image with
 * ImageLoader. The same URI drives a click listener on the content container that opens
 * PhotoViewerActivity with that one image.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.im.model.MsgObject;
import cn.norvevik.qianlong.ui.PhotoViewerActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片View
 */
public abstract class ChatImageView extends ChatView {

    /**
     * Shared by every instance: the default image shows while loading, for an empty URI and on
     * failure, with memory and disk caching.
     */
    private static DisplayImageOptions displayOptions = (new DisplayImageOptions.Builder())
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageForEmptyUri(R.drawable.image_default)
            .showImageOnFail(R.drawable.image_default)
            .showImageOnLoading(R.drawable.image_default)
            .build();


    private ImageView imageView;
    /**
     * Kept from bindContent so bindData can set or remove the preview click listener.
     */
    private FrameLayout container;

    public ChatImageView(Context context) {
        super(context);
    }

    public ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.view_chat_content_image;
    }

    @Override
    protected void bindContent(FrameLayout container) {
        this.container = container;
        imageView = (ImageView) container.findViewById(R.id.image);
    }

    @Override
    protected void bindData(ChatMsg chatMsg) {
        boolean hasLocal = false;
        MsgObject.Image image = GsonUtils.fromJson(chatMsg.data, MsgObject.Image.class);

        // Only a non-empty path to an existing file counts as local; if the file is gone, the URL
        // is used.
        if (!TextUtils.isEmpty(image.filepath) && new File(image.filepath).exists()) {
            hasLocal = true;
        }

        if (image.w == 0 && hasLocal) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the file header, which gives width and height without loading the
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.filepath, options);
            image.w = options.outWidth;
            image.h = options.outHeight;
        }

        int imgMaxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.chat_image_max_size);
        int imgMinSize = getContext().getResources().getDimensionPixelSize(R.dimen.chat_image_min_size);

        // scale the longer side to the max size, keeping the aspect ratio
        int imgWidth;
        int imgHeight;
        // With either side unknown, the raw values go straight to the minimum clamp, so 0 by 0
        // ends up as minimum by minimum.
        if (image.w == 0 || image.h == 0) {
            imgWidth = image.w;
            imgHeight = image.h;
        } else if (image.w > image.h) {
            imgWidth = imgMaxWidth;
            imgHeight = image.h * imgMaxWidth / image.w;
        } else {
            imgWidth = image.w * imgMaxWidth / image.h;
            imgHeight = imgMaxWidth;
        }

        // Each side is raised to the minimum on its own, so 300x30 with a 100 minimum becomes
        // 300x100 and the aspect ratio is lost.
        imgWidth = imgWidth >= imgMinSize ? imgWidth : imgMinSize;
        imgHeight = imgHeight >= imgMinSize ? imgHeight : imgMinSize;

        ImageLoader imageLoader = ImageLoader.getInstance();
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = imgWidth;
        layoutParams.height = imgHeight;
        imageView.setLayoutParams(layoutParams);
        String uri;
        if (hasLocal) {
            imageLoader.displayImage("file://" + image.filepath, imageView, displayOptions);
            uri = "file://" + image.filepath;
        } else {
            imageLoader.displayImage(image.url, imageView, displayOptions);
            uri = image.url;
        }

        // An empty URI removes the listener, so no listener for an earlier image stays on the
        // container.
        if (TextUtils.isEmpty(uri)) {
            this.container.setOnClickListener(null);
        } else {
            this.container.setOnClickListener(createPreviewListener(uri));
        }
    }

    private View.OnClickListener createPreviewListener(final String uri) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> list = new ArrayList<>();
                list.add(uri);

                Intent intent = PhotoViewerActivity.createIntent(getContext(),
                        list, 0, false, true);
                getContext().startActivity(intent);
            }
        };
    }
}

/*
 * Shows an animated emoticon from a message. bindContent clears the background and finds the
 * GifImageView. bindData parses the emoticon, tags the view with its URL and asks EmotionManager
 * to download the file. The callback draws the file only if the URL it reports still equals the
 * view's tag, so a view rebound to another emoticon in the meantime is left alone. Subclasses
 * supply only the outer layout and the view type.
 */
package cn.norvevik.qianlong.ui.chat.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.ChatMsg;
import cn.norvevik.qianlong.util.EmotionManager;
import cn.norvevik.qianlong.util.GsonUtils;
import cn.norvevik.qianlong.im.model.MsgObject;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 动态表情view
 */
public abstract class ChatAnimateView extends ChatView {

    private GifImageView animateView;

    public ChatAnimateView(Context context) {
        super(context);
    }

    public ChatAnimateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.view_chat_content_animate;
    }

    @Override
    protected void bindContent(FrameLayout container) {
        clearBackground();
        animateView = (GifImageView) container.findViewById(R.id.animate);
    }

    @Override
    protected void bindData(ChatMsg chatMsg) {
        final MsgObject.Animate animate = GsonUtils.fromJson(chatMsg.data, MsgObject.Animate.class);

        // Clears the previous emoticon so nothing stale shows while the download runs.
        animateView.setImageDrawable(null);
        // The tag must be set before the download starts, because onSuccess compares against it.
        animateView.setTag(animate.emourl);

        EmotionManager.getInstance().download(animate.emourl, animate.path, animate.eid,
                new EmotionManager.DownloadListener() {

                    @Override
                    public void onFailure(String uri) {
                        // A failure is only logged, and the view stays empty.
                        Log.e(getClass().getSimpleName(), "动态表情下载失败：" + uri);
                    }

                    @Override
                    public void onSuccess(String uri, File localFile) {
                        // the view may have been recycled for another emoticon meanwhile
                        if (uri.equals(animateView.getTag())) {
                            try {
                                GifDrawable gifDrawable = new GifDrawable(localFile);
                                animateView.setImageDrawable(gifDrawable);
                            } catch (IOException e) {
                                // If the file can't be read as a GIF, a plain drawable decoded
                                // from the same path is used instead.
                                animateView.setImageDrawable(Drawable.createFromPath(localFile.getPath()));
                            }
                        }
                    }
                }
        );
    }

}

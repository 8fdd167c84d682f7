// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.media;

/** What one platform is to share. */
public abstract class BaseShareContent {
    public String targetUrl, content, title;
    public UMImage image;

    public void setTargetUrl(String url) { targetUrl = url; }

    public void setShareImage(UMImage image) { this.image = image; }

    public void setShareContent(String content) { this.content = content; }

    public void setTitle(String title) { this.title = title; }
}

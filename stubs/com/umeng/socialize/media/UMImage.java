// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.media;

import android.content.Context;

/** An image to share: a URL or a drawable resource. */
public class UMImage {
    public final String url;
    public final int resId;

    public UMImage(Context context, String url) { this.url = url; resId = 0; }

    public UMImage(Context context, int resId) { url = null; this.resId = resId; }
}

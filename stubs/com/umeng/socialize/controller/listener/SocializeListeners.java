// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.controller.listener;

import android.os.Bundle;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.h;
import com.umeng.socialize.exception.SocializeException;

public class SocializeListeners {

    public interface SnsPostListener {
        /** onStart */
        void a();

        /** onComplete; status 200 means shared. */
        void a(SHARE_MEDIA platform, int status, h entity);
    }

    public interface UMAuthListener {
        /** onStart */
        void b(SHARE_MEDIA platform);

        /** onComplete */
        void a(Bundle values, SHARE_MEDIA platform);

        /** onError */
        void a(SocializeException e, SHARE_MEDIA platform);

        /** onCancel */
        void a(SHARE_MEDIA platform);
    }
}

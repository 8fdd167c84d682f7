/*
 * Application object that sets up process-wide services at start: crash reporting, the command
 * registry, two image libraries and a job queue. It also registers itself on the default EventBus.
 * Through EventBus naming rules, its onEvent methods receive requests and session events posted
 * anywhere in the app and pass each back to the event's own handler, on the thread named by the
 * method. A RequestCommand posted while nothing subscribes to it makes this class start the
 * session service and the heartbeat, then post the command again.
 */
package cn.norvevik.qianlong;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.norvevik.qianlong.event.ChatDeleteEvent;
import cn.norvevik.qianlong.event.ChatMsgReadEvent;
import cn.norvevik.qianlong.event.ForceDownEvent;
import cn.norvevik.qianlong.event.GroupJoinConfirmEvent;
import cn.norvevik.qianlong.event.LoginSuccessEvent;
import cn.norvevik.qianlong.event.LogoutEvent;
import cn.norvevik.qianlong.event.SwitchOrgEvent;
import cn.norvevik.qianlong.event.UnauthorizedEvent;
import cn.norvevik.qianlong.event.UserDisableEvent;
import cn.norvevik.qianlong.http.HttpRequest;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.http.feed.LastFeedRequest;
import cn.norvevik.qianlong.http.org.OrgRequest;
import cn.norvevik.qianlong.im.CommandRegistry;
import cn.norvevik.qianlong.im.command.RequestCommand;
import cn.norvevik.qianlong.im.session.HeartbeatScheduler;
import cn.norvevik.qianlong.im.session.SessionService;
import cn.norvevik.qianlong.image.FrescoUtils;
import cn.norvevik.qianlong.image.ImagePipelineConfigs;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;

import io.fabric.sdk.android.Fabric;

public class LBApplication extends Application {
    private static String TAG = LBApplication.class.getSimpleName();
    /**
     * Set in the constructor, so getInstance works as soon as Android creates the Application,
     * before onCreate runs.
     */
    public static LBApplication instance = null;
    private JobManager jobManager;

    public LBApplication() {
        instance = this;
    }

    public static LBApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics starts first so that failures in the setup below get reported.
        Fabric.with(this, new Crashlytics());
        CommandRegistry.getInstance().load(this);
        // Registration finds the onEvent methods below. EventBus picks each delivery thread from
        // the method suffix: none for the posting thread, MainThread, BackgroundThread or Async.
        EventBus.getDefault().register(this);
        initImageLoader();
        Fresco.initialize(this, ImagePipelineConfigs.getConfig(this));
        FrescoUtils.init(this);

        initJobQueue();
    }

    @Override
    public void onTerminate() {
        EventBus.getDefault().unregister(this);
        super.onTerminate();
    }

    private void initImageLoader() {
        DisplayImageOptions opts = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, without alpha. The disk cache
        // keeps at most 100 files, named by the MD5 of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(opts)
                .diskCacheFileCount(100)
                .threadPoolSize(5)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();
        L.writeLogs(false);
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onLowMemory() {
        // Frees the image memory cache and ActiveAndroid's model cache when the system runs low on
        // memory.
        ImageLoader.getInstance().clearMemoryCache();
        ActiveAndroid.clearCache();
        super.onLowMemory();
    }

    private void initJobQueue() {
        // Consumer threads scale from 0 to 3, one per 3 pending jobs, and idle ones exit after 120
        // seconds, so no thread stays alive for an empty queue.
        com.path.android.jobqueue.config.Configuration configuration = new com.path.android.jobqueue.config.Configuration.Builder(this)
                .customLogger(new com.path.android.jobqueue.log.CustomLogger() {
                    private static final String TAG = "JOBS";

                    @Override
                    public boolean isDebugEnabled() {
                        // Always true, so debug messages from the job queue are logged under the
                        // JOBS tag whatever the build type.
                        return true;
                    }

                    @Override
                    public void d(String text, Object... args) {
                        Log.d(TAG, String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        Log.e(TAG, String.format(text, args), t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        Log.e(TAG, String.format(text, args));
                    }
                })
                .minConsumerCount(0)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120)
                .build();

        jobManager = new JobManager(this, configuration);
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    /**
     * Runs on EventBus's async pool. OrgRequest and LastFeedRequest get a thread of their own
     * instead, so this call returns at once and frees the pool thread while they run.
     */
    public void onEventAsync(final HttpRequest<? extends HttpResponse> request) {
        if (request instanceof OrgRequest
                || request instanceof LastFeedRequest) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    request.execute();
                }
            }).start();
        } else {
            request.execute();
        }
    }

    /**
     * Delivered on the main thread; the work itself is done by the event's own handler.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(UnauthorizedEvent event) {
        event.handleUnauthorized(this);
    }

    @SuppressWarnings("unused")
    public void onEvent(LogoutEvent event) {
        event.handleLogout(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ForceDownEvent event) {
        event.handleForceDown(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(UserDisableEvent event) {
        event.handleUserDisable(this);
    }

    /**
     * Delivered off the main thread: in the posting thread if that is a background one, otherwise
     * on EventBus's background thread.
     */
    public void onEventBackgroundThread(final LoginSuccessEvent event) {
        event.handleLoginSuccess(this);
    }

    public void onEventBackgroundThread(ChatMsgReadEvent event) {
        event.markMessagesRead();
    }

    public void onEventBackgroundThread(ChatDeleteEvent event) {
        event.deleteChatData();
    }

    public void onEventBackgroundThread(GroupJoinConfirmEvent event) {
        event.updateJoinInvitations();
    }

    public void onEventMainThread(SwitchOrgEvent event) {
        event.handleSwitchOrg(this);
    }
    
    /**
     * EventBus posts NoSubscriberEvent when an event reaches no subscriber. Only a RequestCommand
     * is acted on here; other unclaimed events are dropped.
     */
    public void onEventBackgroundThread(final NoSubscriberEvent event) {
        if (event.originalEvent instanceof RequestCommand) {
            startService(new Intent(this, SessionService.class));
            HeartbeatScheduler.startHeartbeat(this);

            // re-post the command once the session service is up
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If no subscriber has registered within the 100 ms, this post raises another
                    // NoSubscriberEvent, and the service start and re-post run again.
                    EventBus.getDefault().post(event.originalEvent);
                }
            }, 100);
        }
    }
}

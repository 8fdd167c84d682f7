/*
 * Shows one feed post with its comments. onCreate posts requests to fetch the post and its
 * comments, while two CursorLoaders read the post row and its visible comments, and
 * handleLoadResult builds a header view once and fills the comment adapter from them. The fields
 * replyToCommentId and replyToUserId hold the current reply target: header taps, comment taps and
 * keyboard or emoji-panel callbacks from FeedDetailActivity change or reset it, and sendComment
 * reads it. Network results arrive through onEventMainThread and onEventBackgroundThread methods,
 * some filtered by the code 6002 that getRequestCode returns. The fragment must be hosted by
 * FeedDetailActivity and given a feed id argument, and live images can be added from the camera or
 * an album picker and uploaded in one request.
 */
package cn.norvevik.qianlong.ui.feed.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import b.a.a.a.a.f;
import b.a.a.a.a.i;
import b.a.a.a.a.l;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.event.FeedDeleteEvent;
import cn.norvevik.qianlong.http.feed.CommentDeleteRequest;
import cn.norvevik.qianlong.http.feed.CommentPostRequest;
import cn.norvevik.qianlong.http.feed.CommentsRequest;
import cn.norvevik.qianlong.http.feed.FeedComplainRequest;
import cn.norvevik.qianlong.http.feed.FeedDeleteRequest;
import cn.norvevik.qianlong.http.feed.FeedInfoRequest;
import cn.norvevik.qianlong.http.feed.FeedLiveImagesPostRequest;
import cn.norvevik.qianlong.model.Comment;
import cn.norvevik.qianlong.model.Feed;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.ui.LinkedBeActivity;
import cn.norvevik.qianlong.ui.feed.activity.AlbumListActivity;
import cn.norvevik.qianlong.ui.feed.activity.FeedDetailActivity;
import cn.norvevik.qianlong.ui.feed.adapter.FeedCommentAdapter;
import cn.norvevik.qianlong.ui.feed.util.FeedService;
import cn.norvevik.qianlong.ui.feed.view.FeedHeaderView;
import cn.norvevik.qianlong.ui.feed.view.FeedImageTextHeaderView;
import cn.norvevik.qianlong.ui.feed.view.FeedPartyHeaderView;
import cn.norvevik.qianlong.ui.feed.view.FeedUrlHeaderView;
import cn.norvevik.qianlong.ui.feed.view.InteractiveLayout;
import cn.norvevik.qianlong.ui.share.activity.FeedShareActivity;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.util.PersonInfoFormatter;
import cn.norvevik.qianlong.util.ShareUrls;
import cn.norvevik.qianlong.util.StorageUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好友圈项目详情
 */
public class FeedDetailFragment extends BaseFeedFragment implements
        LoaderManager.LoaderCallbacks, View.OnClickListener,
        AdapterView.OnItemClickListener, f, i,
        FeedDetailActivity.EmojiClickListener, FeedDetailActivity.PanelToggleListener {

    /**
     * Feed id from the fragment arguments; onCreate rejects -1, so after creation it holds the
     * caller's id and keys both loaders and most requests.
     */
    protected int feedId;

    private ListView commentList;

    /**
     * Post read from the cursor of loader 7002; it stays null until that loader returns a row, so
     * the menu, send and delete-event handlers check for null before using it.
     */
    protected Feed feed;

    /**
     * Latest comment list built from loader 7004; besides filling the adapter it decides whether
     * the header divider is shown.
     */
    private List<Comment> comments;
    private FeedCommentAdapter commentAdapter;

    private EditText commentEdit;

    private View sendButton;

    /**
     * Current reply target: a null or zero replyToCommentId makes sendComment post type 0 to
     * replyToUserId, otherwise type 3 as a reply to that comment.
     */
    private Integer replyToCommentId;
    private Integer replyToUserId;

    /**
     * Host activity cast in onCreate; it owns the comment box, send button, keyboard and emoji
     * panel that this fragment drives.
     */
    FeedDetailActivity activity;

    /**
     * Set by onPanelHidden and onEmoIconClick so that the next onKeyboardHidden skips clearing the
     * reply target; onKeyboardHidden resets it after one use.
     */
    private boolean emojiPanelShown;

    /**
     * True from posting a live-image upload until its response arrives; while it holds, onResume
     * shows the loading dialog again.
     */
    private boolean uploadingLiveImages;


    private FeedHeaderView headerView;

    private static final String LOG_TAG = "FeedFragment";
    /**
     * Type of the post that first built the header; the default share title names this type.
     */
    private int feedType;




    /**
     * File Uri the camera writes to; it is saved in the instance state so onActivityResult can
     * still find the file if the fragment is recreated while the camera runs.
     */
    private Uri photoUri;

    /**
     * 删除动态
     */
    private InteractiveLayout.OperateClickListener deleteClickListener = new InteractiveLayout.OperateClickListener() {
        // Installed only for posts owned by the current user, see setHeaderOperateListener.
        @Override
        public void onOperateClick(View v) {
            confirmDeleteFeed();
        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader callbacks are raw-typed, so the data is cast to Cursor; both loaders created
        // here are CursorLoaders.
        handleLoadResult(loader, (Cursor) data);
    }


    @Override
    public void onDialogResult(int requestCode) {
        super.onDialogResult(requestCode);
        // After the base class handles the result, code 9005 also closes the host activity.
        if (requestCode == 9005) {
            getActivity().finish();
        }
    }

    /**
     * Deletion goes through a confirm dialog tagged 9004; a zero id does nothing.
     */
    private void confirmDeleteFeed() {
        if (feedId != 0) {
            String msg = getString(R.string.feed_delete_confirm);
            FeedService.showConfirmDialog(getActivity(),
                    this, getFragmentManager(), msg,
                    9004);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuVisibility(true);
        // photoUri is restored first so a camera result arriving after recreation still has its
        // target file.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
        // The cast requires FeedDetailActivity as host; the id is read under a literal string key,
        // and a missing value falls back to -1.
        activity = (FeedDetailActivity) getActivity();
        feedId = getArguments().getInt("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_FEED_ID",
                -1);
        // A missing id fails creation with an exception instead of showing an empty screen.
        if (feedId == -1) {
            throw new IllegalArgumentException("没有传递feed_id:int");
        } else {
            // 发送拉取好友圈信息请求并拉取评论列表请求
            new FeedInfoRequest(feedId).post();
            new CommentsRequest(feedId).post();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the progress dialog if an upload started before a pause has not yet reported
        // back.
        if (uploadingLiveImages) {
            ((LinkedBeActivity) getActivity())
                    .showLoadingDialog(R.string.uploading_live_images);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, 1, 1, getString(R.string.more))
                .setIcon(R.drawable.ico_feed_more)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Until the post has loaded there is nothing to share, so the tap is
                        // consumed without action.
                        if (feed == null) {
                            return true;
                        }
                        Bundle args = buildShareBundle(feed);
                        // The share screen gets the bundle, the author id and whether the post was
                        // already reported; feed.complain is a string, parsed here and set to
                        // "true" after a successful report.
                        Intent intent = FeedShareActivity.createIntent(
                                getActivity(), args, feedId,
                                feed.userId, Boolean.parseBoolean(feed.complain));
                        startActivityForResult(intent,
                                8006);
                        return true;
                    }
                }).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Picks the description in priority order: the summary for type 8, then non-blank content,
     * then the link description only when a link URL exists, then a fixed app string. For example,
     * a non-8 post with blank content and a link described as "Read" shares "Read".
     */
    protected Bundle buildShareBundle(Feed feed) {
        Bundle args = new Bundle();
        String desc;
        if (feed.type == 8) {
            desc = FeedService.buildFeedSummary(feed);
        } else if (feed.content != null
                && !TextUtils.isEmpty(feed.content.trim())) {
            desc = feed.content;
        } else if (!TextUtils.isEmpty(feed.linkUrl) && feed.linkDesc != null
                && !TextUtils.isEmpty(feed.linkDesc.trim())) {
            desc = feed.linkDesc;
        } else {
            desc = getString(R.string.feed_from_linkedbe);
        }
        args.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_IMAGE", buildShareImage(feed));
        args.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_WEB_TARGET_URL",
                ShareUrls.getFeedShareUrl(getActivity(), feed.feedId));
        args.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_DESC", desc);
        args.putString("cn.norvevik.qianlong.ui.share.message.ShareMsgObject.KEY_TITLE", buildShareTitle(feed));
        return args;
    }

    /**
     * Falls back from the title to the link title to a formatted default; whitespace-only values
     * count as missing.
     */
    private String buildShareTitle(Feed feed) {
        String title = feed.title;
        if (title == null || TextUtils.isEmpty(title.trim())) {
            title = feed.linkTitle;
        }

        if (title == null || TextUtils.isEmpty(title.trim())) {
            // Uses the feedType field, not the given feed's type; the field is 0 until the header
            // has been built.
            title = getString(R.string.default_title_of_feed_share,
                    FeedService.getFeedTypeName(getActivity(), feedType));
        }
        return title;
    }

    /**
     * Takes the first picture when picList exists, otherwise (or when that entry is blank) the
     * link image; the result may be null.
     */
    private String buildShareImage(Feed feed) {
        String image = null;
        if (feed.picList != null) {
            image = feed.picList[0];
        }

        if (image == null || TextUtils.isEmpty(image.trim())) {
            image = feed.linkImage;
        }
        return image;
    }

    @Override
    public void onEventMainThread(CommentPostRequest.CommentPostResponse e) {
        // Only responses tagged with this fragment's code 6002, the same code sendComment posts
        // with, are handled here.
        if (e.requestCode == getRequestCode()) {
            if (e.errcode == 0) {
                String msg = getString(R.string.feed_comment_success);
                // Type 3 is a reply and type 1 has its own message; any other type uses the plain
                // comment text.
                if (e.commentType == 3) {
                    msg = getString(R.string.feed_comment_reply_success);
                } else if (e.commentType == 1) {
                    msg = getString(R.string.response_success);
                }
                CommonUtils.showToast(getActivity(), msg);
                // Only a type 0 post clears the box here; sendComment itself only posts type 0 or
                // 3.
                if (e.commentType == 0) {
                    commentEdit.setText("");
                }
            } else {
                if (e.errmsg != null) {
                    CommonUtils.showToast(getActivity(), e.errmsg);
                } else {
                    String msg = getString(R.string.feed_comment_failure);
                    if (e.commentType == 3) {
                        msg = getString(R.string.feed_comment_reply_failure);
                    } else if (e.commentType == 1) {
                        msg = getString(R.string.response_failure);
                    }
                    CommonUtils.showToast(getActivity(), msg);
                }
            }
            // Runs on success and failure alike: scrolls to the last row and re-enables the send
            // button that sendComment disabled.
            commentList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            commentList.smoothScrollToPosition(commentList.getCount() - 1);
            sendButton.setEnabled(true);
        }
    }

    /**
     * Main-thread half of the delete result: a toast, and on success the screen closes.
     */
    public void onEventMainThread(FeedDeleteRequest.FeedDeleteResponse event) {
        if (event.errcode == 0) {
            CommonUtils.showToast(getActivity(),
                    getString(R.string.feed_delete_success));
            getActivity().finish();
        } else {
            if (event.errmsg != null) {
                CommonUtils.showToast(getActivity(), event.errmsg);
            } else {
                CommonUtils.showToast(getActivity(),
                        getString(R.string.feed_delete_failure));
            }
        }
    }

    /**
     * Background half of the same event: after a success it removes the post from local storage
     * away from the UI thread.
     */
    public void onEventBackgroundThread(
            FeedDeleteRequest.FeedDeleteResponse event) {
        if (event.errcode == 0) {
            FeedService.deleteFeedInTransaction(getActivity(),
                    feedId);
        }
    }


    /**
     * A delete of this post is reported with a dialog, except when the loaded post belongs to the
     * viewer, whose own delete response already closes the screen.
     */
    public void onEventMainThread(FeedDeleteEvent event) {
        if (event.fid == feedId
                && (feed == null || feed.userId != AccountStore.getInstance()
                .getUserId())) {
            showFeedDeletedDialog();
        }
    }

    public void onEventMainThread(
            FeedComplainRequest.FeedComplainResponse event) {
        // Marking the post as reported changes what the share menu passes to FeedShareActivity.
        if (event.errcode == 0) {
            CommonUtils.showImageToast(getActivity(),
                    R.drawable.pic_feed_successful,
                    getString(R.string.feed_complain_success));
            feed.complain = String.valueOf(true);
        } else {
            if (event.errmsg != null) {
                CommonUtils.showToast(getActivity(), event.errmsg);
            } else {
                CommonUtils.showToast(getActivity(),
                        getString(R.string.feed_complain_failure));
            }
        }
    }

    private View.OnClickListener createTakePhotoListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                l.a(getActivity(), getFragmentManager())
                        .b(R.string.select_images)
                        .c(R.array.upload_portrait)
                        .a(FeedDetailFragment.this,
                                6009).c("")
                        .e();

            }
        };
    }

    /**
     * Receives an index: 0 opens the camera and 1 the album picker, each logging its own analytics
     * event; other values do nothing.
     */
    @Override
    public void a(String tag, int which) {
        switch (which) {
            case 0:
                MobclickAgent.onEvent(getActivity(),
                        "feed_take_live_images");
                takePhoto();
                break;
            case 1:
                MobclickAgent.onEvent(getActivity(),
                        "feed_upload_live_images");
                pickAlbumImages();
                break;
        }


    }

    /**
     * Creates an empty PNG file named by the current time in the app's image directory and passes
     * its Uri as the camera output; if creating the file fails, the error is only printed and the
     * camera still gets that Uri.
     */
    protected void takePhoto() {

        MobclickAgent.onEvent(getActivity(),
                "feed_publish_take_photo");
        Intent startCustomCameraIntent = new Intent();

        startCustomCameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        File storageDir = StorageUtils.getImagesDir(getActivity());
        File camerafile = new File(storageDir, "" + System.currentTimeMillis()
                + ".png");
        if (!camerafile.exists()) {
            try {
                camerafile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Stored before launching so the 8003 branch of onActivityResult can read or delete this
        // same file.
        photoUri = Uri.fromFile(camerafile);
        Log.i(LOG_TAG, "fileUri:" + photoUri.toString());
        startCustomCameraIntent.putExtra(
                MediaStore.EXTRA_OUTPUT, photoUri);
        FeedService.scanFile(getActivity(),
                photoUri);
        Log.d(getClass().getSimpleName(), "调用系统照相机");
        startActivityForResult(startCustomCameraIntent,
                8003);
    }

    protected void pickAlbumImages() {
        MobclickAgent.onEvent(getActivity(),
                "feed_publish_take_photo");
        // The picker returns under 8001 with the chosen paths in the selected-images extra.
        Intent albumListIntent = AlbumListActivity.newIntent(getActivity(), 6);
        startActivityForResult(albumListIntent,
                8001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 8001) {
                ArrayList<String> selectedImageList = data
                        .getStringArrayListExtra("cn.norvevik.qianlong.ui.feed.FeedConstants.EXTRA_SELECTED_IMAGES");
                uploadLiveImages(selectedImageList);
            } else if (requestCode == 8003) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(photoUri.toString().replaceAll("file://", ""));
                uploadLiveImages(list);
            }
        } else {
            // A cancelled or failed capture deletes the file that takePhoto created beforehand, so
            // empty files do not build up.
            if (requestCode == 8003) {
                FeedService.deleteImageFile(getActivity(),
                        photoUri);
            }
        }
    }

    /**
     * Sends all paths in one request, keyed liveImage0, liveImage1 and so on in list order; a null
     * or empty list sends nothing and leaves uploadingLiveImages unchanged.
     */
    private void uploadLiveImages(ArrayList<String> selectedImageList) {
        if (selectedImageList != null && selectedImageList.size() > 0) {
            Map<String, File> files = new HashMap<String, File>();
            for (int i = 0; i < selectedImageList.size(); i++) {
                String path = selectedImageList.get(i);
                File src = new File(path);
                files.put("liveImage" + i, src);
            }
            // Set before posting so onResume keeps the progress dialog up until the response
            // handler clears the flag.
            uploadingLiveImages = true;
            new FeedLiveImagesPostRequest(feedId,
                    files).post();
        }
    }

    public void onEventMainThread(
            FeedLiveImagesPostRequest.FeedLiveImagesPostResponse event) {
        // The response is reported only while resumed. The flag is cleared and the progress
        // dismissed in any case (while paused, the dismiss runs on the next resume), so onResume
        // does not show the progress again.
        uploadingLiveImages = false;
        ((LinkedBeActivity) getActivity()).dismissLoadingDialog();
        if (isResumed()) {
            if (event.errcode == 0) {
                CommonUtils.showToast(getActivity(),
                        getString(R.string.live_images_upload_success));
            } else {
                CommonUtils.showToast(getActivity(),
                        getString(R.string.live_images_upload_failure));
            }
        }
    }

    public void onEventBackgroundThread(
            FeedLiveImagesPostRequest.FeedLiveImagesPostResponse event) {
        // A successful upload requests the post info again, but only while the fragment is
        // resumed.
        if (event.errcode == 0) {
            if (isResumed()) {
                new FeedInfoRequest(feedId).post();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only the list lives in the fragment's layout; the comment box and send button are found
        // in the activity in onActivityCreated.
        View root = inflater.inflate(R.layout.fragment_feed_detail, container,
                false);
        commentList = (ListView) root.findViewById(R.id.comment_list);
        return root;
    }

    @Override
    public int getRequestCode() {
        // Tags this fragment's comment and header requests; the comment response handler compares
        // against it.
        return 6002;
    }

    @Override
    public Feed getFeedItem() {
        return feed;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Required for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);

        commentAdapter = new FeedCommentAdapter(getActivity());
        commentList.setOnItemClickListener(this);
        // Looked up in the activity's view tree, so the host layout must contain R.id.edit and
        // R.id.send.
        commentEdit = (EditText) activity.findViewById(R.id.edit);
        sendButton = activity.findViewById(R.id.send);
        sendButton.setOnClickListener(this);
        LoaderManager manager = getLoaderManager();
        // restartLoader rather than initLoader discards any existing loader with these ids and
        // starts fresh queries for this feed.
        manager.restartLoader(
                7002, null, this);
        manager.restartLoader(
                7004, null, this);
        // Registered here and cleared in onDestroyView so the activity does not call back into a
        // fragment whose views are gone.
        activity.setPanelListener(this);
        activity.setEmojiListener(this);
    }

    @Override
    public void onDestroyView() {
        activity.setPanelListener(null);
        activity.setEmojiListener(null);
        super.onDestroyView();
    }

    /**
     * 7002 selects the post row by feed id; 7004 selects this feed's comments in normal state with
     * type 0 or 3, oldest first. Any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case 7002:
                loader = new CursorLoader(
                        getActivity(),
                        Feed.CONTENT_FEEDS_URI,
                        Feed.FEEDS_PROJECTION,
                        "feeds.feed_feed_id = ?",
                        new String[] { String.valueOf(feedId) }, null);
                break;
            case 7004:
                loader = new CursorLoader(
                        getActivity(),
                        Comment.CONTENT_COMMENTS_URI,
                        Comment.COMMENTS_PROJECTION,
                        "comment_feed_id = "
                                + feedId
                                + " and comments.comment_comment_state = "
                                + Comment.STATE_NOMAL
                                + " and comments.comment_comment_type in ( 0, 3) ", null,
                        "comment_created_time asc ");
                break;
        }
        return loader;
    }

    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        boolean shouldShowDivider = false;
        switch (loader.getId()) {
            case 7002:

                // An empty cursor leaves any earlier feed in place, so a missing row does not
                // clear the header.
                if (data.moveToFirst()) {
                    feed = new Feed();
                    feed.fillFromCursor(data);
                }
                if (feed != null) {
                    // Each post load resets the reply target to the author and clears the draft.
                    resetReplyState();

                    if (getActivity() != null) {
                        // The header is built once and its kind is fixed by the first row: a link
                        // URL wins, then type 8 gets a header with a take-photo button, otherwise
                        // an image-and-text header.
                        if (headerView == null) {
                            feedType = feed.type;
                            if (!TextUtils.isEmpty(feed.linkUrl)) {
                                headerView = new FeedUrlHeaderView(
                                        getActivity());
                            } else if (8 == feedType) {
                                headerView = new FeedPartyHeaderView(
                                        getActivity());
                                ((FeedPartyHeaderView) headerView)
                                        .setTakePhotoBtnClickListener(createTakePhotoListener());
                            } else {
                                headerView = new FeedImageTextHeaderView(
                                        getActivity());
                            }
                            // Header and footer are added before the adapter is set below, which
                            // ListView on older Android versions requires.
                            commentList.addHeaderView(headerView);
                            commentList.addFooterView(createFooterView());
                        }
                        if (feed != null) {
                            headerView.setFeed(feed, 6002);
                            // The divider shows only when at least one comment is loaded; the 7004
                            // branch recomputes it because either loader can finish first.
                            shouldShowDivider = (comments == null || comments
                                    .size() <= 0) ? false : true;
                            headerView.setDividerVisible(shouldShowDivider);
                            // Tapping comment on the header targets the author with an empty draft
                            // and opens the keyboard.
                            headerView.setFeedCommentListener(new InteractiveLayout.CommentClickListener() {
                                @Override
                                public void onCommentClick(View v) {
                                    // 回复动态
                                    MobclickAgent.onEvent(
                                            getActivity(),
                                            "feed_detail_add_comment");
                                    commentEdit.setText("");
                                    replyToCommentId = null;
                                    replyToUserId = feed.userId;
                                    commentEdit
                                            .setHint(getString(R.string.chat_talk_hint));
                                    activity.showKeyboard();
                                }
                            });
                            headerView.updateOperateButton(getActivity(), feed,
                                    6002);
                            setHeaderOperateListener(headerView, feed);
                        }
                    }
                }

                break;
            case 7004:
                // Rebuilt from scratch on every load; commentCount skips types 1 and 2 and is
                // stored as the post's comment count.
                comments = new ArrayList<Comment>();
                int commentCount = 0;
                while (data.moveToNext()) {
                    Comment item = new Comment();
                    item.loadFromCursor(data);
                    if (item.commentType != 1
                            && item.commentType != 2) {
                        commentCount += 1;
                    }
                    comments.add(item);
                }

                Log.d(getClass().getSimpleName(), "mComments=" + comments);
                if (headerView != null) {
                    headerView.setDividerVisible(comments == null
                            || comments.size() <= 0 ? false : true);

                }
                if (comments != null) {
                    // Change notifications are held back during clear and addAll so the list
                    // redraws once.
                    commentAdapter.setNotifyOnChange(false);
                    commentAdapter.clear();
                    commentAdapter.addAll(comments);
                    commentAdapter.notifyDataSetChanged();
                }
                FeedService.updateFeedCommentCount(getActivity(),
                        feedId, commentCount);
                break;
        }

        // The adapter is attached only once the header exists, so a comment load that finishes
        // first waits for the post load.
        if (headerView != null && commentList.getAdapter() == null) {
            commentList.setAdapter(commentAdapter);
        }
    }

    private void setHeaderOperateListener(FeedHeaderView view, Feed feed) {
        // The current user's own posts get the delete action; other posts get the listener from
        // createInteractiveListener.
        if (PersonInfoFormatter.isCurrentUser(feed.userId)) {

            view.setFeedOpertateListener(deleteClickListener);
        } else {
            view.setFeedOpertateListener(createInteractiveListener(feed));
        }
    }

    private View createFooterView() {
        return LayoutInflater.from(getActivity()).inflate(
                R.layout.footer_feed_detail, commentList, false);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                sendComment();
                break;
        }
    }

    private void sendComment() {
        MobclickAgent.onEvent(getActivity(),
                "feed_detail_comment_send");
        String content = commentEdit.getText().toString();
        // Blank or whitespace-only text is not sent; the box is emptied instead.
        if (feed != null && !TextUtils.isEmpty(content.trim())) {
            // For example, after tapping another user's comment 42, replyToCommentId is 42 and
            // type 3 is posted; after a reset it is null and type 0 goes to the author.
            int type = replyToCommentId != null && replyToCommentId != 0 ? 3
                    : 0;
            new CommentPostRequest(feedId, type,
                    replyToUserId, replyToCommentId, content,
                    6002).post();
            // Stays disabled until a CommentPostResponse with code 6002 re-enables it, which
            // prevents double posting.
            sendButton.setEnabled(false);

        } else {
            commentEdit.setText("");
        }
    }

    private void resetReplyState() {
        if (feed != null) {
            replyToUserId = feed.userId;
            replyToCommentId = null;
            commentEdit.setText("");
            commentEdit.setHint(R.string.chat_talk_hint);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Header and footer rows carry no data item, so item is null for them; such a tap closes
        // input and resets the target to the author.
        Comment item = (Comment) parent.getItemAtPosition(pos);
        if (item == null) {
            activity.hideKeyboard();
            activity.hideEmoPanel();
            replyToCommentId = null;
            replyToUserId = feed.userId;
            commentEdit.setHint(getString(R.string.chat_talk_hint));
        } else if (!activity.isKeyboardShown() && !activity.emoPanelShown) {
            if (replyToCommentId != null && replyToCommentId.intValue() != item.commentId.intValue()) {
                commentEdit.setText(""); // 如果从一个人回复切换到另外一个人，清空未发送内容
            }
            // On the user's own comment the reply target resets and deletion is offered; on anyone
            // else's comment the keyboard opens to reply to it.
            if (item.fromUserId != null
                    && item.fromUserId == AccountStore.getInstance()
                    .getUserId()) {
                replyToCommentId = null;
                replyToUserId = feed.userId;
                commentEdit.setHint(getString(R.string.chat_talk_hint));
                confirmCommentDelete(item, pos);
            } else {
                MobclickAgent.onEvent(getActivity(),
                        "feed_detail_reply_comment");
                activity.showKeyboard();
                activity.hideEmoPanel();
                replyToCommentId = item.commentId;
                replyToUserId = item.fromUserId;
                commentEdit.setHint(getString(R.string.hint_comment_reply,
                        item.fromUsername));
            }
        } else {
            if (activity.isKeyboardShown()) {
                activity.hideKeyboard();
                // An empty draft left after closing the keyboard also drops the reply target.
                clearEmptyInput();
            }
            if (activity.emoPanelShown) {
                activity.hideEmoPanel();
            }
        }
    }

    private void confirmCommentDelete(final Comment item, final int pos) {
        if (item.fromUserId != null
                && item.fromUserId == AccountStore.getInstance()
                .getUserId()) {
            // pos is the list position counting the header, which deleteComment later resolves
            // through the same list.
            showCommentContextMenu(pos);
        }
    }

    @Override
    public void deleteComment(int position, int dialogCode) {
        // position counts header rows, so the item is read through commentList rather than the
        // adapter.
        Comment item = (Comment) commentList.getItemAtPosition(position);
        CommentDeleteRequest request = new CommentDeleteRequest(
                item.commentId, item.feedId, item.commentType,
                6002);
        request.post();
    }

    /**
     * 清空无效输入内容
     */
    private void clearEmptyInput() {
        if (TextUtils.isEmpty(commentEdit.getText().toString().trim())) {
            resetReplyState();
        }
    }

    @Override
    public void onKeyboardHidden() {
        // Skipped while the flag is set, because onPanelHidden has already cleared empty input or
        // an emoji tap is in progress.
        if (!emojiPanelShown) {
            clearEmptyInput();
        }
        emojiPanelShown = false;
    }

    @Override
    public void onPanelHidden() {
        emojiPanelShown = true;
        clearEmptyInput();
    }

    @Override
    public void onKeyboardShown() {
        // Keeps the newest comment in view when the keyboard takes up screen space.
        commentList.smoothScrollToPosition(commentList.getCount() - 1);
    }

    @Override
    public void onPanelShown() {
        commentList.smoothScrollToPosition(commentList.getCount() - 1);
    }

    @Override
    public void onEmoIconClick() {
        emojiPanelShown = true;
        MobclickAgent.onEvent(getActivity(),
                "feed_detail_icon");
    }


}

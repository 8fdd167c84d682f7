/*
 * Sets up the action bar and status-bar tint, listens for a fixed set of local session broadcasts,
 * and offers toast, error and loading dialog helpers to its subclasses, MainActivity among them.
 * The receiver is registered in onCreate and removed in onDestroy, so broadcasts for exit, forced
 * logout, forbidden accounts, invalid authorization and new invitations can arrive while the
 * activity is paused. The active flag is set in onResume and cleared in onPause. It decides
 * whether a dialog opens at once or is held in a pending field that onResume replays. A shared
 * preference holding the last paused activity's class name decides whether onResume posts an
 * organization member request. The nested dialog fragments end the session by broadcasting the
 * exit action, start an upgrade download, or post an organization switch event.
 */
package cn.norvevik.qianlong.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import b.a.a.a.a.o;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.HttpResponse;
import cn.norvevik.qianlong.session.AccessTokenStore;
import cn.norvevik.qianlong.session.AccountStore;
import cn.norvevik.qianlong.session.UpgradeStore;
import cn.norvevik.qianlong.util.AppManager;
import cn.norvevik.qianlong.util.CommonUtils;
import cn.norvevik.qianlong.util.StorageUtils;
import cn.norvevik.qianlong.event.SwitchOrgEvent;
import cn.norvevik.qianlong.http.org.OrgMemberRequest;
import cn.norvevik.qianlong.ui.login.LoginActivity;
import cn.norvevik.qianlong.ui.settings.service.UpdateService;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class LinkedBeActivity extends SherlockFragmentActivity {
    /**
     * Preference key holding the fully qualified class name of the activity that paused last;
     * onPause writes it, MainActivity's onDestroy clears it to null, and onResume compares it with
     * the current class.
     */
    private static final String TOP_ACTIVITY_NAME_KEY = "top_activity_name";
    /**
     * Simple name of the runtime class, so log lines carry the concrete subclass's name rather
     * than this base class.
     */
    protected final String logTag = getClass().getSimpleName();
    /**
     * The same tag under the name subclasses use; it hides SherlockFragmentActivity's private TAG.
     */
    protected final String TAG = logTag;
    /**
     * Kept so onDestroy can unregister the same receiver instance that onCreate registered.
     */
    private BroadcastReceiver localReceiver;
    /**
     * True only between onResume and onPause; each dialog helper checks it so fragment
     * transactions are committed only while the activity is in the foreground, and isLoginComplete
     * reports it.
     */
    private boolean active;

    /**
     * Requests that arrived while paused, replayed by onResume; each field holds one request, so a
     * second request of the same kind before resuming replaces the first.
     */
    private String pendingForceDownMessage;
    private String pendingForbiddenMessage;
    private boolean pendingAuthInvalid;
    private Bundle pendingInvitationArgs;
    private boolean pendingDismissLoading;


    @Override
    @TargetApi(14)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Home is shown as an up arrow, and onOptionsItemSelected finishes the activity when it is
        // tapped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Activities without a support action bar skip status-bar tinting entirely.
        if (getSupportActionBar() != null) {
            // FLAG_TRANSLUCENT_STATUS exists only from API 19, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setTranslucentStatus(true);
            }

            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.lb_bg_top_bar);
        }

        // Registered here and removed only in onDestroy, so broadcasts still arrive while the
        // activity is paused; the pending fields cover that time.
        localReceiver = createLocalReceiver();
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("cn.norvevik.qianlong.action.EXIT");
        localFilter.addAction("cn.norvevik.qianlong.action.FORCE_DOWN");
        localFilter.addAction("cn.norvevik.qianlong.action.ACCOUNT_FORBIDDEN");
        localFilter.addAction("cn.norvevik.qianlong.action.INVALID_AUTHORIZATION");
        localFilter.addAction("cn.norvevik.qianlong.action.NEW_INVITATION");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localFilter);

        AppManager.addActivity(this);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        android.view.WindowManager.LayoutParams winParams = win.getAttributes();
        // With on, the flag bit is ORed into flags; with off, flags are ANDed with its complement,
        // clearing just that bit and leaving every other window flag as it was.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // Changes to the attributes object take effect only once they are set back on the window.
        win.setAttributes(winParams);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);

        // Only MainActivity clears the stored name, so the next onResume in any activity finds
        // null and takes the request branch.
        if (this instanceof MainActivity) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString(TOP_ACTIVITY_NAME_KEY, null)
                    .commit();
        }

        super.onDestroy();
    }

    private BroadcastReceiver createLocalReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i(logTag, action);
                // Each activity that registered this receiver gets the broadcast, so EXIT finishes
                // all of them that are still alive, not just the sender.
                if (action.equals("cn.norvevik.qianlong.action.EXIT")) {
                    finish();
                } else if (action.equals("cn.norvevik.qianlong.action.FORCE_DOWN")) {
                    String message = intent.getStringExtra("message");
                    showForceDownDialog(message);
                } else if (action.equals("cn.norvevik.qianlong.action.ACCOUNT_FORBIDDEN")) {
                    String message = intent.getStringExtra("message");
                    showForbiddenDialog(message);
                } else if (action.equals("cn.norvevik.qianlong.action.INVALID_AUTHORIZATION")) {
                    // A missing code reads as 0. Only UNAUTHORIZED opens the blocking auth dialog;
                    // any other code goes to showErrorDialog, which drops the message when paused
                    // instead of queueing it.
                    int errorCode = intent.getIntExtra("error_code", 0);
                    String errorMessage = intent.getStringExtra("error_msg");
                    if (errorCode == HttpResponse.Code.UNAUTHORIZED) {
                        checkAllLoaded();
                    } else {
                        showErrorDialog(errorMessage);
                    }
                } else if (action.equals("cn.norvevik.qianlong.action.NEW_INVITATION")) {
                    // The whole extras bundle becomes the dialog's arguments, so the broadcast
                    // must carry the message, organization name and JSON extras that
                    // NewInvitationDialog reads.
                    Bundle args = intent.getExtras();
                    showNewInvitationDialog(args);
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled as a plain finish, with no parent-activity navigation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the foreground flag rather than any login state: true from onResume until onPause.
     */
    public boolean isLoginComplete() {
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must be set before the replays below; otherwise each show method would still see the
        // activity as paused and queue its request again.
        active = true;

        // Runs before the queued dialogs so a loading dialog left from before the pause is gone
        // before they appear.
        if (pendingDismissLoading) {
            pendingDismissLoading = false;
            dismissLoadingDialog();
        }

        // Show the dialogs that were requested while the activity was paused.
        if (pendingForceDownMessage != null) {
            showForceDownDialog(pendingForceDownMessage);
            pendingForceDownMessage = null;
        }

        if (pendingForbiddenMessage != null) {
            showForbiddenDialog(pendingForbiddenMessage);
            pendingForbiddenMessage = null;
        }

        if (pendingAuthInvalid) {
            pendingAuthInvalid = false;
            checkAllLoaded();
        }

        if (pendingInvitationArgs != null) {
            showNewInvitationDialog(pendingInvitationArgs);
            pendingInvitationArgs = null;
        }

        // If this activity paused and resumed with nothing in between, the stored name equals its
        // own and the member request is posted. If another activity paused last, the name differs
        // and is only overwritten. A null name, left after MainActivity is destroyed, also posts
        // the request.
        String topActivity = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(TOP_ACTIVITY_NAME_KEY, null);
        String current = getClass().getName();
        if (topActivity != null && !topActivity.equals(current)) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString(TOP_ACTIVITY_NAME_KEY, current)
                    .commit();

        } else {
            String clientId = AccessTokenStore.getInstance().getClientId();
            String accessToken = AccessTokenStore.getInstance().getToken().getAccessToken();
            // The request is posted only when both a client id and an access token are non-empty.
            if (!TextUtils.isEmpty(clientId)
                    && !TextUtils.isEmpty(accessToken)) {
                OrgMemberRequest request = new OrgMemberRequest(AccountStore.getInstance().getOrgId());
                request.post();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared first, so anything requested from here on is queued rather than shown.
        active = false;

        String current = getClass().getName();
        // commit writes synchronously, so the name is stored before the next activity's onResume
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(TOP_ACTIVITY_NAME_KEY, current)
                .commit();
        super.onPause();
    }

    public void showNetworkErrorToast() {
        // Unlike showGroupInviteToast, this does not check active and shows even while paused.
        Toast toast = new Toast(this);
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.pic_network_cue);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(iv);
        toast.show();
    }

    public void showErrorDialog(String message) {
        // Error messages requested while paused are dropped, not queued.
        if (!active) {
            return;
        }

        // Any loading dialog is closed first so the error is not hidden behind it.
        dismissLoadingDialog();
        // The "errmsg" lookup stops a second error from stacking on one already shown; later
        // messages are dropped until the first is gone.
        DialogFragment exist = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag("errmsg");
        if (exist == null) {
            o.a_2 dialog = o
                    .a(this, getSupportFragmentManager())
                            .b(R.string.information_tips)
                            .a((CharSequence) message)
                    .a("errmsg");
            dialog.d(R.string.comfirm)
                    .c();
        }
    }

    public void showErrorDialog(int messageId) {
        showErrorDialog(getString(messageId));
    }

    public void showMessage(String message) {
        showErrorDialog(message);
    }

    public void showToast(int messageId) {
        CommonUtils.showToast(this, getString(messageId));
    }

    public void showToast(String message) {
        CommonUtils.showToast(this, message);
    }

    public void showGroupInviteToast() {
        if (!active) {
            return;
        }
        Toast toast = new Toast(this);
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.pic_group_invite_cue);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(iv);
        toast.show();
    }

    public void showLoadingDialog(int messageId) {
        showLoadingDialog(getString(messageId));
    }

    public void showProgressDialog(String message) {
        showLoadingDialog(message);
    }

    /**
     * show commits its transaction asynchronously, so right after a show call this can still
     * return false.
     */
    public boolean isLoadingDialogShowing() {
        return getSupportFragmentManager().findFragmentByTag("dialog-loading") != null;
    }

    public void showLoadingDialog(String message) {
        if (!active) {
            return;
        }
        DialogFragment dialogFragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        // A null or empty message falls back to the default wait text, so LoadingDialogFragment
        // always gets a non-empty message.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.please_wait_a_minute);
        }
        args.putString("message", message);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "dialog-loading");
    }


    /**
     * Same as showLoadingDialog except for the cancelable flag; outside touches still never
     * cancel, because LoadingDialogFragment turns that off.
     */
    public void showCancelableLoadingDialog(String message, boolean cancelable) {
        if (!active) {
            return;
        }
        DialogFragment dialogFragment = new LoadingDialogFragment();
        dialogFragment.setCancelable(cancelable);
        Bundle args = new Bundle();
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.please_wait_a_minute);
        }
        args.putString("message", message);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "dialog-loading");
    }

    public void dismissProgressDialog() {
        dismissLoadingDialog();
    }

    public void dismissLoadingDialog() {
        // While paused, the dismiss is queued and carried out on the next resume.
        if (!active) {
            // Only the intent to dismiss is recorded; onResume runs the lookup once the activity
            // is active again.
            pendingDismissLoading = true;
            return;
        }
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag("dialog-loading");
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Shows the non-cancelable auth dialog now or sets pendingAuthInvalid for onResume; repeated
     * calls while paused collapse into a single dialog.
     */
    private void checkAllLoaded() {
        if (active) {
            AuthInvalidDialog dialog = new AuthInvalidDialog();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "authrization-invalid");
        } else {
            pendingAuthInvalid = true;
        }
    }

    private void showForceDownDialog(String message) {
        // The default is applied before the active check, so even a null message leaves a non-null
        // pending value that onResume can detect.
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.force_down_msg);
        }

        if (!active) {
            pendingForceDownMessage = message;

        } else {
            ForceDownDialog dialog = new ForceDownDialog();
            Bundle args = new Bundle();
            args.putString("message", message);
            dialog.setArguments(args);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "force-down");
        }
    }

    private void showNewInvitationDialog(Bundle args) {
        if (!active) {
            // The bundle is stored as given; a later invitation before resume replaces it.
            pendingInvitationArgs = args;

        } else {
            NewInvitationDialog dialog = new NewInvitationDialog();
            dialog.setArguments(args);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "new_invitation");
        }
    }

    private void showForbiddenDialog(String message) {
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.forbidden_msg);
        }

        if (!active) {
            pendingForbiddenMessage = message;

        } else {
            // Non-cancelable; its only button broadcasts EXIT, so the user cannot go on using the
            // app.
            ForbiddenDialog dialog = new ForbiddenDialog();
            Bundle args = new Bundle();
            args.putString("message", message);
            dialog.setArguments(args);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "forbidden");
        }
    }

    protected void showUpgradeDialog(Context context) {
        // A forced upgrade makes the dialog non-cancelable and leaves the need-upgrade flag set;
        // an optional one clears the flag as soon as the prompt is shown, so it is offered once.
        boolean isForceUpgrade = UpgradeStore.getInstance().isForceUpgrade();
        UpgradeDialog upgradeDialog = new UpgradeDialog();
        Log.e(logTag, "isForceUpgrade=" + isForceUpgrade);
        Bundle args = new Bundle();
        args.putBoolean("force-upgrade", isForceUpgrade);
        upgradeDialog.setArguments(args);
        upgradeDialog.setCancelable(!isForceUpgrade);
        upgradeDialog.show(getSupportFragmentManager(), "upgrade");
        if (!isForceUpgrade) {
            UpgradeStore.getInstance().setNeedUpgrade(false);
        }
    }

    public static class UpgradeDialog extends o {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            Bundle args = getArguments();
            boolean isForceUpgrade = args.getBoolean("force-upgrade");
            // Matches setCancelable in showUpgradeDialog: a forced dialog ignores outside touches,
            // while an optional one closes on them.
            if (isForceUpgrade) {
                dialog.setCanceledOnTouchOutside(false);
            } else {
                dialog.setCanceledOnTouchOutside(true);
            }
            return dialog;
        }

        @Override
        protected b.a.a.a.a.b_2.a_2 a(b.a.a.a.a.b_2.a_2 builder) {
            final Bundle args = getArguments();
            final boolean isForceUpgrade = args.getBoolean("force-upgrade");
            builder.a(R.string.upgrade_title);
            builder.b(getString(R.string.upgrade_tip, UpgradeStore.getInstance().getUpgradeRemark()));
            builder.a(R.string.upgrade_now, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = UpgradeStore.getInstance().getUpgradeUrl();
                    // Only URLs ending in .apk start a download; anything else shows a failure
                    // toast and dismisses, even when the upgrade is forced.
                    if (TextUtils.isEmpty(url) || !url.endsWith(".apk")) {
                        CommonUtils.showToast(getActivity(), getString(R.string.download_failure));
                        dismissAllowingStateLoss();
                    } else {
                        Intent intent = new Intent(getActivity(), UpdateService.class);
                        UpdateService.DownloadFile file = new UpdateService.DownloadFile();
                        // File name is the last path segment without its extension
                        String fileName = url.split("/")[url.split("/").length - 1].split("\\.")[0].toLowerCase();
                        file.fileName = fileName;
                        file.fileUrl = UpgradeStore.getInstance().getUpgradeUrl();
                        file.versionCode = UpgradeStore.getInstance().getUpgradeVersion();
                        // The target directory comes from StorageUtils with a trailing slash
                        // added; the service gets the name, URL, version and path through the
                        // single download extra.
                        file.fileSavePath = StorageUtils.getExternalOrCacheDir(LBApplication.instance, "download") + "/";
                        intent.putExtra("cn.norvevik.qianlong.ui.settings.service.EXTRA_DOWNLOAD", file);
                        getActivity().startService(intent);
                        // The flag is cleared only once a download has actually been started.
                        UpgradeStore.getInstance().setNeedUpgrade(false);
                    }
                    // A forced dialog stays open after the download starts; an optional one
                    // closes.
                    if (!isForceUpgrade) {
                        dismissAllowingStateLoss();
                    }
                }
            });

            // Only optional upgrades get the later button, whose click closes the dialog.
            if (!isForceUpgrade) {
                builder.b(R.string.upgrade_next, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isForceUpgrade) {
                            LocalBroadcastManager.getInstance(getActivity())
                                    .sendBroadcast(new Intent("cn.norvevik.qianlong.action.EXIT"));
                        }
                        dismissAllowingStateLoss();
                    }
                });
            }
            return builder;
        }
    }

    public static class ForbiddenDialog extends o {
        @Override
        protected b.a.a.a.a.b_2.a_2 a(b.a.a.a.a.b_2.a_2 builder) {
            builder.a(R.string.information_tips);
            Bundle args = getArguments();
            builder.b(args.getString("message"));
            // Confirming broadcasts EXIT, which finishes each registered activity.
            builder.a(R.string.comfirm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(new Intent("cn.norvevik.qianlong.action.EXIT"));
                }
            });
            return builder;
        }
    }

    public static class NewInvitationDialog extends o {
        @Override
        protected b.a.a.a.a.b_2.a_2 a(b.a.a.a.a.b_2.a_2 builder) {
            Bundle args = getArguments();
            // Both strings come from the invitation broadcast's extras, passed through unchanged
            // by showNewInvitationDialog.
            String message = args.getString("cn.norvevik.qianlong.extra.MSG");
            String orgName = args.getString("cn.norvevik.qianlong.extra.ORG_NAME");
            SpannableString ss = new SpannableString(message);
            // Highlight the organization name inside the message
            int start = message.lastIndexOf(orgName);
            // lastIndexOf picks the final occurrence. In "Join Alpha? Alpha invited you" with
            // organization "Alpha", start is 12 and the span covers 12 to 17. With no occurrence,
            // the text stays plain.
            if (start != -1) {
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lb_text_theme)),
                        start, start + orgName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.b(ss);
            builder.a(R.string.information_tips);
            builder.a(R.string.comfirm_with_space, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Confirming posts the JSON extra to the default EventBus as a SwitchOrgEvent
                    // for its subscribers, then closes the dialog.
                    String data = getArguments().getString("cn.norvevik.qianlong.extra.JSON");
                    SwitchOrgEvent ev = new SwitchOrgEvent(data);
                    de.greenrobot.event.EventBus.getDefault().post(ev);
                    dismissAllowingStateLoss();
                }
            });
            return builder;
        }
    }


    public static class AuthInvalidDialog extends o {
        @Override
        protected b.a.a.a.a.b_2.a_2 a(b.a.a.a.a.b_2.a_2 builder) {
            builder.a(R.string.information_tips)
                    .b(R.string.invalid_authorization)
                    .a(R.string.comfirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // EXIT finishes each registered activity, including the host;
                            // SplashActivity is then started to begin again.
                            LocalBroadcastManager.getInstance(getActivity())
                                    .sendBroadcast(new Intent("cn.norvevik.qianlong.action.EXIT"));
                            Intent intent = new Intent(getActivity(), SplashActivity.class);
                            startActivity(intent);
                        }
                    });
            return builder;
        }

    }


    public static class ForceDownDialog extends o {
        @Override
        protected b.a.a.a.a.b_2.a_2 a(b.a.a.a.a.b_2.a_2 builder) {
            builder.a(R.string.information_tips);
            Bundle args = getArguments();
            builder.b(args.getString("message"));
            // Exit only broadcasts EXIT, closing the registered activities.
            builder.b(R.string.exit, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(new Intent("cn.norvevik.qianlong.action.EXIT"));
                }
            });
            // Relogin also broadcasts EXIT, then opens LoginActivity in its place.
            builder.a(R.string.relogin, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocalBroadcastManager.getInstance(getActivity())
                            .sendBroadcast(new Intent("cn.norvevik.qianlong.action.EXIT"));

                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            });
            return builder;
        }
    }

    public static class LoadingDialogFragment extends DialogFragment {
        @android.support.annotation.NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Styled with LB_Dialog over the login background; outside touches never cancel it.
            Dialog dialog = new Dialog(getActivity(), R.style.LB_Dialog);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.pic_login_bg);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_loading, container, false);
            Bundle args = getArguments();
            // Reads the "message" argument that both loading helpers always put.
            String message = args.getString("message");
            TextView messageText = (TextView) v.findViewById(R.id.message);
            messageText.setText(message);
            return v;
        }
    }
}

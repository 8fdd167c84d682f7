// Stand-in for a simple-dialogs library (DialogCallback): a small replacement written from the app's callers.
package thirdparty.android.lib.dialogs.simple;

/** Button callback of {@link DialogBuilder} dialogs, with the confirm action id. */
public interface DialogCallback {
    void onPositiveButtonClicked(int actionId);

    void onNegativeButtonClicked(int actionId);

    void onNeutralButtonClicked(int actionId);
}

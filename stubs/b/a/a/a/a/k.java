// Stand-in for the obfuscated styled-dialogs library: a small replacement written from the app's callers.
package b.a.a.a.a;

/** Button listener of {@link o}: positive, negative, neutral, each with the request code. */
public interface k {
    void d(int requestCode);

    /** What the dialog calls for the positive button; callers that override it reach d(int) through super. */
    default void onDialogResult(int requestCode) { d(requestCode); }

    void e(int requestCode);

    void f(int requestCode);
}

// Stand-in for the obfuscated styled-dialogs library: a small replacement written from the app's callers.
package b.a.a.a.a;

/** Listener of {@link l}: the chosen item's text and index. */
public interface i {
    void a(String value, int index);
}

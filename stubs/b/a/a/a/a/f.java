// Stand-in for the obfuscated styled-dialogs library: a small replacement written from the app's callers.
package b.a.a.a.a;

/** Listener of {@link d}. Callers implement it under either name; each default forwards to the other. */
public interface f {
    default void a(int position, int which) { deleteComment(position, which); }

    default void deleteComment(int position, int which) { a(position, which); }
}

// Stand-in for the obfuscated styled-dialogs library: a small replacement written from the app's callers.
package b.a.a.a.a;

import java.util.Date;

/** Listener of {@link e}: positive and negative button with the picked date. */
public interface h {
    void a(int requestCode, Date date);

    void b(int requestCode, Date date);
}

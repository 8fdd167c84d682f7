// Stand-in for Fabric (io.fabric.sdk.android): a small replacement written from the app's callers.
// Kits are accepted and nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /** A kit handed to with(). */
    public abstract static class Kit {
    }

    public static void with(Context context, Kit... kits) {}
}

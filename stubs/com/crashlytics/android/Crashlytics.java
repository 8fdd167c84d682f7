// Stand-in for Crashlytics: a small replacement written from the app's callers. It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
}

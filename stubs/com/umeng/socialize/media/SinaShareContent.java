// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}

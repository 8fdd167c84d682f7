// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.bean;

/** The share result entity (obfuscated SocializeEntity) handed to SnsPostListener. */
public class h {
}

// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
    public SocializeException(String message) { super(message); }
}

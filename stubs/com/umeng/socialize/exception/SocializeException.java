// Stand-in for the Umeng social share SDK: a small replacement written from the app's callers.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
    private final int code;

    public SocializeException(int code, String message) { super(message); this.code = code; }

    public int getErrorCode() { return code; }
}

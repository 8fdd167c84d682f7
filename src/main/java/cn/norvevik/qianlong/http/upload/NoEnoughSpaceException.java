/*
 * Unchecked exception raised when there is too little disk space to write a compressed image.
 */
package cn.norvevik.qianlong.http.upload;

public class NoEnoughSpaceException extends RuntimeException {
    public NoEnoughSpaceException(String msg) {
	super(msg);
    }
}

/*
 * Unchecked exception for a missing upload file; each constructor only forwards its message and
 * cause to RuntimeException.
 */
package cn.norvevik.qianlong.http.upload;

public class FileNotFoundException extends RuntimeException {
    public FileNotFoundException() {
	super();
    }

    public FileNotFoundException(String msg) {
	super(msg);
    }

    public FileNotFoundException(Throwable e) {
	super(e);
    }

    public FileNotFoundException(String msg, Throwable e) {
	super(msg, e);
    }
}

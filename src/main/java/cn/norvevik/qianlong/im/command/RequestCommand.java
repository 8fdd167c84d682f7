/*
 * Base for outgoing requests whose result arrives as a Response2. start, succeed and fail forward
 * to the subclass hooks, and handleResponse picks success only when rcode is 0.
 */
package cn.norvevik.qianlong.im.command;

/**
 * 所有的请求命令都继承于该类
 */
public abstract class RequestCommand<T extends Response2> extends BaseCommand {
    /**
     * Set once by markSending and never cleared in this class.
     */
    boolean sending;

    public void start() {
        onStart();
    }

    public void succeed() {
        onSuccess();
    }

    protected abstract void onStart();

    protected abstract void onSuccess();

    protected abstract void onFailure();

    public void markSending() {
        this.sending = true;
    }

    public boolean isSending() {
        return sending;
    }

    public void fail() {
        onFailure();
    }

    /**
     * 对响应命令的处理
     *
     * @param response 响应命令
     */
    public void handleResponse(T response) {
        // Example: rcode 3 leads to onFailure; only 0 counts as success.
        if (response.rcode == 0) {
            succeed();
        } else {
            fail();
        }
    }
}

/*
 * Wraps a Retrofit network failure with a client error code and message that execute copies into
 * the response: unreachable (-2) by default, or timeout (-3) when the cause is a
 * SocketTimeoutException.
 */
package cn.norvevik.qianlong.http;

import java.net.SocketTimeoutException;

import retrofit.RetrofitError;

/**
 * 网络不给力,到不了服务器的错误,包括不能访问服务器本身与超时错误
 * 
 */
public class NetworkException extends RuntimeException {

    public int code = HttpResponse.Code.NETWORK_UNREACHABLE;

    public String msg = HttpResponse.Msg.NETWORK_UNREACHABLE;

    public NetworkException(RetrofitError cause) {
        super(cause);
        Throwable throwable = cause.getCause();
        if (throwable != null) {
            // 如果是由于超时产生的异常
            if (throwable instanceof SocketTimeoutException) {
                this.code = HttpResponse.Code.SOCKET_TIMEOUT;
                this.msg = HttpResponse.Msg.SOCKET_TIMEOUT;
            }
        }
    }

}

/*
 * Carries the HTTP status of a failed Retrofit call so request code can branch on it, for example
 * on 401.
 */
package cn.norvevik.qianlong.http;

import retrofit.RetrofitError;

/**
 * Http请求的错误(不包括找不到主机等错误)，http状态码非200触发
 * 
 */
public class HttpException extends RuntimeException {

    public String msg;

    public int status;

    public HttpException(RetrofitError error, int status) {
        super(error);
        this.status = status;
    }

}

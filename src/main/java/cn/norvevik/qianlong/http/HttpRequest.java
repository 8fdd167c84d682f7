/*
 * Runs one Retrofit call per request object and turns the outcome into a response that goes to
 * onSuccess or onFailure and is then posted on the EventBus. execute first checks the shared
 * AccessTokenStore. It hands itself to AccessTokenRequest when authorization is needed and the
 * token is invalid, or when the server answers 401. Subclasses build their call in
 * prepareAndExecuteRequest with getRestAdapter, whose error handler turns Retrofit errors into
 * HttpException or NetworkException so execute can catch them. Failed calls get a response object
 * built by reflection from the subclass's type argument.
 */
package cn.norvevik.qianlong.http;

import android.text.TextUtils;
import android.util.Log;

import cn.norvevik.qianlong.LBApplication;
import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.http.login.AccessTokenRequest;
import cn.norvevik.qianlong.session.AccessTokenStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import de.greenrobot.event.EventBus;

import java.lang.reflect.ParameterizedType;
import java.util.concurrent.TimeUnit;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public abstract class HttpRequest<T extends HttpResponse> {

    // 序列化时排除 private(2) 与 static(8) 修饰的字段
    protected static final Gson GSON = new GsonBuilder().excludeFieldsWithModifiers(new int[]{2, 8}).setPrettyPrinting().create();

    /**
     * Read once when the class loads, so LBApplication must already have its instance by then.
     */
    protected static final String ENDPOINT = LBApplication.getInstance().getString(R.string.server_endpoint);

    /**
     * Used only as the connect timeout in generateOkHttpClient.
     */
    private static final long TIME_OUT_SECONDS = 10;

    protected static final String TAG = "Retrofit";

    /**
     * Set only by setShouldNetworkErrorThrown; when true, execute rethrows NetworkException after
     * filling a response, so handleResponse is never reached for that request.
     */
    private boolean shouldNetworkErrorThrown;

    /**
     * 子类实现此方法来进行具体是哪一个http请求
     * 
     * @return Http请求的结果
     */
    protected abstract T prepareAndExecuteRequest();

    /**
     * 是否需要验证授权
     * 
     * @return true for need
     */
    protected boolean needAuthorized() {
        return true;
    }

    /**
     * 将此请求使用 EventBus 发出
     */
    public void post() {
        // Posts the request object itself; execute is not called here.
        EventBus.getDefault().post(this);
    }

    /**
     * 执行请求
     */
    public void execute() {

        String clientId = AccessTokenStore.getInstance().getClientId();

        String clientSecretHeader = AccessTokenStore.getInstance().getClientSecret();

        // Authorization is attempted only when the subclass asks for it and both client
        // credentials are stored; with an empty id or secret the token is not checked.
        boolean needAuthorized = needAuthorized() && !TextUtils.isEmpty(clientId) &&
                !TextUtils.isEmpty(clientSecretHeader);

        // AccessTokenRequest receives this request, and execute itself posts no response on this
        // path.
        if (needAuthorized && !AccessTokenStore.getInstance().getToken().isValid()) {
            // 如果accessToken过期
            new AccessTokenRequest(this).execute();
        } else {
            T response = null;
            try {
                response = prepareAndExecuteRequest();

            } catch (HttpException e) {
                // The fallback response already holds ERROR and its message, so a non-401 HTTP
                // error ends in onFailure with the generic busy text.
                response = newResponseInstanceManual();
                // A 401 takes the token refresh path and returns before any response is handled.
                if (e.status == HttpResponse.Code.UNAUTHORIZED) {
                    new AccessTokenRequest(this).execute();
                    return;
                }

            } catch (NetworkException e) {
                // Keeps the code and message chosen in NetworkException, e.g. SOCKET_TIMEOUT (-3)
                // for a timeout.
                response = newResponseInstanceManual();
                response.errmsg = e.msg;
                response.errcode = e.code;
                // When rethrown, onFailure and the EventBus post are skipped.
                if (shouldNetworkErrorThrown) {
                    throw e;
                }
            }
            if (response == null) {
                // 请求没有返回对象也没有异常时视为成功
                response = newResponseInstanceManual();
                response.errcode = HttpResponse.Code.SUCC;
                response.errmsg = HttpResponse.Msg.SUCC;
            }
            handleResponse(response);
        }
    }

    /**
     * 设置此请求的网络异常时需要在执行请求时抛出错误,默认为不抛出
     * 
     * @return 自身对象
     */
    public HttpRequest setShouldNetworkErrorThrown() {
        shouldNetworkErrorThrown = true;
        return this;
    }

    /**
     * 处理请求响应，不同异常的情况后的流程
     * 
     * @param response 网络请求的基础返回对象
     */
    public void handleResponse(T response) {
        // Only errcode 0 counts as success; any other value, including HTTP statuses and negative
        // client codes, goes to onFailure.
        if (response.errcode == HttpResponse.Code.SUCC) {
            onSuccess(response);
        } else {
            /**
             * 关于错误提示的描述，如果服务器没有返回对应的错误信息提示则根据错误码进行获取
             */
            if (TextUtils.isEmpty(response.errmsg)) {
                Log.w(TAG, "服务器没有返回对应的错误消息提示:code-" + response.errcode);
                // E.g. errcode 4002 with no message gets the verification-code-invalid text
                // through HttpResponse.getErrMsg.
                response.errmsg = HttpResponse.getErrMsg(response.errcode);
            }
            onFailure(response);
        }
        // Posted after the callback in both outcomes, so listeners see any changes onSuccess or
        // onFailure made.
        EventBus.getDefault().post(response);
    }

    /**
     * 获取RestAdapter
     */
    protected RestAdapter getRestAdapter() {
        // A new adapter, client and error handler are built on every call.
        RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder().setErrorHandler(createErrorHandler())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(generateOkHttpClient()).setConverter(new GsonConverter(GSON)).setEndpoint(ENDPOINT);
        // This checks only needAuthorized(), not the stored client credentials that execute also
        // requires.
        if (needAuthorized()) {
            restAdapterBuilder.setRequestInterceptor(createRequestInterceptor());
        }
        return restAdapterBuilder.build();
    }

    /**
     * 请求成功时调用的方法
     * 
     * @param response response
     */
    protected void onSuccess(T response) {
        return;
    }

    /**
     * 请求失败时调用的方法
     * 
     * @param response response
     */
    protected void onFailure(T response) {
        return;
    }

    /**
     * 生成请求使用的 OkHttpClient 及相应配置
     * 
     * @return OkClient
     */
    protected OkClient generateOkHttpClient() {
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(TIME_OUT_SECONDS, TimeUnit.SECONDS);
        return new OkClient(httpClient);
    }

    /**
     * 错误处理
     */
    protected ErrorHandler createErrorHandler() {

        return new ErrorHandler() {

            @Override
            public Throwable handleError(RetrofitError cause) {

                // Conversion and unexpected errors are returned as the original RetrofitError,
                // which execute does not catch, so they propagate to its caller.
                Throwable rootThrowable = cause;

                RetrofitError.Kind kind = cause.getKind();

                if (kind == RetrofitError.Kind.CONVERSION) {
                    Log.e(TAG, "CONVERSION ERROR");
                } else if (kind == RetrofitError.Kind.HTTP) {
                    Log.e(TAG, "HTTP ERROR");
                    Response response = cause.getResponse();
                    // execute reads this status to detect 401.
                    rootThrowable = new HttpException(cause, response.getStatus());
                } else if (kind == RetrofitError.Kind.NETWORK) {
                    Log.e(TAG, "NETWORK ERROR");
                    // Whether this is a timeout or an unreachable server is decided inside
                    // NetworkException from the error's cause.
                    rootThrowable = new NetworkException(cause);
                } else {
                    Log.e(TAG, "UNEXPECTED ERROR");
                }
                return rootThrowable;

            }
        };
    }

    /**
     * 此方法内部生成是为了自动生成正确的返回对象，令请求发生正确的异常，
     * 使用时本类的子类请用public static型以令此方法可以发现类型
     * 
     * @return T的实例
     */
    public T newResponseInstanceManual() {

        // Reads T from the direct superclass's type argument, so the concrete class must extend
        // HttpRequest<X> directly with a concrete X; newInstance also needs an accessible
        // no-argument constructor.
        @SuppressWarnings("unchecked")
        Class<T> typeClazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        T instance = null;
        try {
            instance = typeClazz.newInstance();
            // 模拟数据均默认服务器繁忙
            instance.errcode = HttpResponse.Code.ERROR;
            instance.errmsg = HttpResponse.Msg.ERROR;
        } catch (Exception e) {
            Log.e(TAG, "创建实例时发生错误，请确保你的" + typeClazz.getName() + "为公开的静态内部类");
        }
        return instance;
    }

    /**
     * 创建用于验证的具体拦截器固定到一个基类中实现，子类也可以使用自己实现的拦截器
     * 
     * @return RequestInterceptor
     */
    protected RequestInterceptor createRequestInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade request) {
                // The token is read from the store on each request, so a token refreshed after the
                // adapter was built is still sent.
                request.addHeader("Authorization", "Bearer " + AccessTokenStore.getInstance().getToken().getAccessToken());
            }
        };
    }
}

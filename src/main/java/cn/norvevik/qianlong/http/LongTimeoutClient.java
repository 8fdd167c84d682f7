package cn.norvevik.qianlong.http;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.client.OkClient;

/**
 * The client for uploads: generous connect, read and write timeouts, where the normal client sets
 * only a 10 s connect timeout.
 */
public class LongTimeoutClient extends OkClient {
    private static final long CONNECT_TIMEOUT_SECONDS = 30;
    private static final long READ_WRITE_TIMEOUT_SECONDS = 120;

    public LongTimeoutClient() {
        super(createClient());
    }

    private static OkHttpClient createClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setReadTimeout(READ_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setWriteTimeout(READ_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return client;
    }
}

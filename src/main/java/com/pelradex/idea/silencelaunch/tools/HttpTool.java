/*
 * Sends asynchronous HTTP requests through the OkHttpClient held by each instance and hands the
 * outcome to an InnerCallBack subclass. The public post call builds a form-encoded POST with an
 * empty body and enqueues it. InnerCallBack turns OkHttp's failure or response into a call to
 * stateOnTrue with the body text or to stateOnFalse with a short message.
 */
package com.pelradex.idea.silencelaunch.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpTool {

    private OkHttpClient client;

    public HttpTool() {
        this.client = getOkHttpClient();
    }

    private OkHttpClient getOkHttpClient() {
        // 使用默认的证书与主机名校验
        return new OkHttpClient();
    }

    /**
     * Passes null body and headers, so the request carries an empty form body and OkHttp's default
     * headers.
     */
    public void post(String url, InnerCallBack callBack) {
        defaultPost(url, null, null, callBack);
    }

    private void defaultGet(String url, Headers headers, InnerCallBack callBack) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .get();
        if (headers != null) {
            builder.headers(headers);
        }
        Request request = builder.build();
        client.newCall(request).enqueue(callBack);
    }

    private void defaultPost(String url, HashMap<String, String> body, Headers headers, InnerCallBack callBack) {
        RequestBody formBody = getBody(body);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(formBody);
        if (headers != null) {
            builder.headers(headers);
        }
        Request request = builder.build();
        client.newCall(request).enqueue(callBack);
    }

    /**
     * Appends each entry as key=value plus '&' in the HashMap's iteration order, without encoding:
     * {a=1} gives "a=1&", and a null map gives an empty body.
     */
    private RequestBody getBody(HashMap<String, String> body) {
        StringBuilder sb = new StringBuilder();
        if (body != null) {
            for (String key : body.keySet()) {
                sb.append(key).append("=").append(body.get(key)).append("&");
            }
        }
        return RequestBody.create(sb.toString(), MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"));
    }

    /**
     * OkHttp invokes these methods on its own dispatcher thread after enqueue, so stateOnTrue and
     * stateOnFalse run off the calling thread.
     */
    public static abstract class InnerCallBack implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            stateOnFalse("网络错误");
            e.printStackTrace();
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Non-2xx statuses close the body unread and go to stateOnFalse.
            if (response.isSuccessful()) {
                try {
                    // string() reads the whole body and closes it; a read error goes to
                    // stateOnFalse instead.
                    String html = Objects.requireNonNull(response.body()).string();
                    stateOnTrue(html);
                } catch (IOException e) {
                    stateOnFalse("无法检索返回数据");
                }
            } else {
                response.close();
                stateOnFalse("服务端不可用");
            }
        }

        public abstract void stateOnTrue(String msg);

        public abstract void stateOnFalse(String msg);

    }

}

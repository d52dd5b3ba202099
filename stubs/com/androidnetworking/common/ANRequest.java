// Stand-in for Fast Android Networking's request and POST builder: an asynchronous OkHttp form POST
// whose JSON reply (or error) is delivered on the main thread. System property backend.url, when set,
// replaces scheme, host and port of every URL.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Request request;

    ANRequest(Request request) {
        this.request = request;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(new ANError(e.toString(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body().string();
                    // A non-2xx reply puts its status and body only in the error message; the
                    // library exposes them as the error's code and body.
                    if (!response.isSuccessful()) {
                        fail(new ANError("HTTP " + response.code() + ": " + body, null));
                        return;
                    }
                    final JSONObject json = new JSONObject(body);
                    main.post(new Runnable() {
                        public void run() {
                            listener.onResponse(json);
                        }
                    });
                } catch (Exception e) {
                    fail(new ANError(e.toString(), e));
                } finally {
                    response.close();
                }
            }

            private void fail(final ANError error) {
                main.post(new Runnable() {
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
        });
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();
        private Object tag;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value == null ? "" : value);
            return this;
        }

        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The priority is ignored here, whereas the library uses it to order queued requests.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            HttpUrl target = HttpUrl.get(url);
            String backend = System.getProperty("backend.url");
            if (backend != null && !backend.isEmpty()) {
                HttpUrl base = HttpUrl.get(backend);
                target = target.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
            }
            // The tag is only stored on the OkHttp request, with no cancelling by tag as the
            // library offers.
            return new ANRequest(new Request.Builder().url(target).tag(tag).post(form.build()).build());
        }
    }
}

/*
 * OkHttp interceptor that reads the application's current getCallId value on every request, and
 * when that value is non-null and the request has no Authorization header, sends a copy of the
 * request with a Bearer header; otherwise the request goes on unchanged.
 */
package app.network;

import android.content.Context;

import androidx.annotation.NonNull;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The authenticated client's interceptor: adds the access token that the application holds since
 * login as a bearer token to each request that carries no Authorization of its own.
 */
public class ContextInterceptor implements Interceptor {

    private final Context context;

    public ContextInterceptor(Context context) {
        // Only the application context is kept, so the interceptor holds no screen alive; it is
        // also what the instanceof check below expects.
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        String accessToken = context instanceof ZaltaRoApplication ? ((ZaltaRoApplication) context).getCallId() : null;
        // A header the caller set itself always wins; OkHttp looks header names up
        // case-insensitively.
        if (accessToken != null && request.header("Authorization") == null) {
            // Requests are immutable, so a modified copy is built and passed on.
            request = request.newBuilder().header("Authorization", "Bearer " + accessToken).build();
        }
        return chain.proceed(request);
    }
}

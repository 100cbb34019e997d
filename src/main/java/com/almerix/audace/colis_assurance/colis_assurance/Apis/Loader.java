package com.almerix.audace.colis_assurance.colis_assurance.Apis;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.almerix.audace.colis_assurance.colis_assurance.backend.RequestWrapper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Appels HTTP asynchrones. Toute réponse HTTP, quel que soit son code, va à onSuccess ; seule une
 * erreur de transport va à onFailure. Les rappels arrivent sur le thread principal.
 */
public final class Loader {

    private static final OkHttpClient client = new OkHttpClient();

    public interface ApiCallback {
        void onSuccess(int code, String body);

        void onFailure(IOException e);
    }

    /**
     * POST du JSON donné tel quel.
     */
    public static void loadJson(String json, String url, String token, ApiCallback cb) {
        RequestWrapper wrapper = new RequestWrapper();
        wrapper.url = url;
        wrapper.token = token;
        // RequestWrapper ne porte pas de chaîne JSON brute : le corps est posé sur sa requête.
        Request request = wrapper.getRequest().newBuilder()
                .post(RequestWrapper.buildRequestBody(json))
                .build();
        enqueue(request, cb);
    }

    public static void loadGet(String url, String token, ApiCallback cb) {
        RequestWrapper wrapper = new RequestWrapper();
        wrapper.url = url;
        wrapper.method = RequestWrapper.METHOD_GET;
        wrapper.token = token;
        enqueue(wrapper.getRequest(), cb);
    }

    private static void enqueue(Request request, ApiCallback cb) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                post(() -> cb.onFailure(e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Une coupure pendant la lecture du corps est une erreur de transport.
                try (Response r = response) {
                    final int code = r.code();
                    final String body = r.body().string();
                    post(() -> cb.onSuccess(code, body));
                } catch (IOException e) {
                    post(() -> cb.onFailure(e));
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

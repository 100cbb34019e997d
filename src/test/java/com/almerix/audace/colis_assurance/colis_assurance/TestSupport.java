package com.almerix.audace.colis_assurance.colis_assurance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.helpers.SharedPreferencesHelper;
import com.almerix.audace.colis_assurance.colis_assurance.stub.Backend;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** What the tests share: one backend per JVM (started before Apis is first used) and the main looper. */
public final class TestSupport {
    private TestSupport() {}

    public static Backend backend() {
        return Backend.start();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds (the backend answers on OkHttp's threads), 10 s at most. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * A user of the backend with that premium_state and caution, with the session stored on the
     * device the way the OTP screen stores it (role: ordinaire, livreur_filleule, super, ...).
     */
    public static SharedPreferencesHelper logIn(String phone, int premiumState, String role, long caution) {
        String token = backend().seedUser(phone, premiumState, caution);
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesHelper session = new SharedPreferencesHelper(context);
        session.setToken(token);
        session.setPhone(phone);
        session.setRole(role);
        session.setCurrentCaution(caution);
        return session;
    }

    /** Stores a delivery through package as the app does (the begin code goes to the sender); returns its id. */
    public static int storeDelivery(String token, String json) {
        AtomicInteger id = new AtomicInteger();
        Apis.storeLivraison(json, token, new BackendCallBack() {
            @Override
            public void onSuccess(int code, String body) {
                try {
                    id.set(new JSONObject(body).getJSONObject("data").getJSONObject("livraison").getInt("id"));
                } catch (JSONException e) {
                    throw new AssertionError(code + " " + body, e);
                }
            }

            @Override
            public void onFailure(String error) {
                throw new AssertionError(error);
            }
        });
        await(() -> id.get() != 0);
        return id.get();
    }
}

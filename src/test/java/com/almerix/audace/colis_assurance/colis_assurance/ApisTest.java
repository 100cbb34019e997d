/*
 * Exercises the HTTP client layer against the stub backend and against a throwaway JDK HttpServer.
 * Each request gets its own Answer callback. The test polls that Answer until a status code or a
 * failure appears, because every call returns before its result arrives. The OTP test chains three
 * requests: send a code, try a wrong code, then send the code read back from the stub. The Loader
 * test checks that a non-2xx status still reaches onSuccess with its UTF-8 body, that the
 * Authorization header carries "Bearer " plus the token only when one is given, and that a refused
 * connection reaches onFailure on the main looper.
 */
package com.almerix.audace.colis_assurance.colis_assurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.almerix.audace.colis_assurance.colis_assurance.Apis.Apis;
import com.almerix.audace.colis_assurance.colis_assurance.Apis.Loader;
import com.almerix.audace.colis_assurance.colis_assurance.backend.BackendCallBack;
import com.almerix.audace.colis_assurance.colis_assurance.stub.Backend;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Apis + Loader (HTTP) against the stub backend, and Loader's answers, headers and transport errors. */
@RunWith(RobolectricTestRunner.class)
public class ApisTest {
    private Backend backend;

    @Before
    public void setUp() {
        // Reassigned before every test; the OTP test later asks this stub which code it sent to
        // the phone.
        backend = TestSupport.backend();
    }

    /** One answer, as Apis (BackendCallBack) or Loader (ApiCallback) gives it. */
    private static class Answer implements BackendCallBack, Loader.ApiCallback {
        /**
         * These fields stay null until a callback fires. await() polls for code or failure
         * becoming non-null, and volatile makes writes from the callback thread visible to the
         * polling thread.
         */
        volatile Integer code;
        volatile String body;
        volatile Object failure;
        volatile boolean onMainThread;

        @Override
        public void onSuccess(int code, String body) {
            // The looper check and the body are written before code. So once await() sees code
            // set, onMainThread and body are already visible.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            this.body = body;
            this.code = code;
        }

        @Override
        public void onFailure(String message) {
            // String.valueOf turns a null message into "null", so failure still becomes non-null
            // and await() ends.
            failure = String.valueOf(message);
        }

        @Override
        public void onFailure(IOException e) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            failure = e;
        }

        Answer await() {
            TestSupport.await(() -> code != null || failure != null);
            return this;
        }
    }

    @Test
    public void otpLoginWithTheCodeTheServerSent() throws Exception {
        String phone = "+22602020201";
        Answer sent = new Answer();
        Apis.sendCodeOtp(phone, null, sent);
        assertEquals(Integer.valueOf(200), sent.await().code);
        String code = backend.lastCodeSentTo(phone);

        // no session yet: the OTP screen passes the stored token, "" (SharedPreferencesHelper), or null
        Answer wrong = new Answer();
        // Picks a code sure to differ from the real one: if the stub sent "000000", "111111" is
        // tried instead. The stub must answer 400.
        Apis.checkOtpCode(phone, 0, 0, code.equals("000000") ? "111111" : "000000", 1, 0, null, null, wrong);
        assertEquals(Integer.valueOf(400), wrong.await().code);

        Answer ok = new Answer();
        // An empty-string token here and null above cover both forms the OTP screen may pass; both
        // calls must behave the same.
        Apis.checkOtpCode(phone, 0, 0, code, 1, 0, "", null, ok);
        assertEquals(Integer.valueOf(200), ok.await().code);
        JSONObject user = new JSONObject(ok.body);
        assertFalse(user.getString("token").isEmpty());
        assertEquals(1, user.getInt("premium_state"));
    }

    @Test
    public void loaderGivesEveryStatusToOnSuccessAndTransportErrorsToOnFailure() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port, which is read back through getAddress() when
        // building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Records the method, the Authorization header (the text "null" when absent) and the
            // body, so the final list shows exactly what each Loader call sent.
            seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Authorization") + " " + in);
            byte[] out = "{\"message\":\"désactivé\"}".getBytes(StandardCharsets.UTF_8);
            // Every request gets 405 with a non-ASCII JSON body. This proves that non-2xx statuses
            // and accented UTF-8 text arrive at onSuccess unchanged.
            ex.sendResponseHeaders(405, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
            Answer post = new Answer();
            Loader.loadJson("{\"a\":1}", url, null, post);
            post.await();
            assertEquals(Integer.valueOf(405), post.code);
            assertEquals("{\"message\":\"désactivé\"}", post.body);
            // onSuccess ran on the main looper, so UI code can use the answer directly.
            assertTrue(post.onMainThread);
            Answer get = new Answer();
            Loader.loadGet(url, "jeton", get);
            assertEquals(Integer.valueOf(405), get.await().code);
            // The GET sends no body, hence the trailing space; its token arrives prefixed with
            // "Bearer ".
            assertEquals(Arrays.asList("POST null {\"a\":1}", "GET Bearer jeton "), seen);
        } finally {
            // Stops with no grace delay, inside finally so a failed assertion does not leave the
            // port bound.
            server.stop(0);
        }

        int closed;
        // Binds a free port and closes it at once. Nothing listens there afterwards, so the GET
        // below is refused and must surface as an IOException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Answer refused = new Answer();
        Loader.loadGet("http://127.0.0.1:" + closed + "/", null, refused);
        assertTrue(refused.await().failure instanceof IOException);
        assertTrue(refused.onMainThread);
    }
}

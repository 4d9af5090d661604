/*
 * Checks that requests signed by RequestSigner are accepted by a local BackendServer, whose base
 * URL becomes the custom host before each test; the server is stopped after. The test first lets
 * ServerApi sync the time and polls LocalStorage until the answer is stored. It then signs a
 * hand-built parameter map containing awkward characters and posts it through the app's HTTP
 * client. The answer must carry code 0 and echo the city back unchanged.
 */
package com.zentafen.m.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.collection.ArrayMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentafen.m.model.LocalStorage;
import com.zentafen.m.model.LocalTimeInfo;
import com.zentafen.m.network.api.ServerApi;
import com.zhy.http.okhttp.IOkHttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Response;
import server.BackendServer;

/** The request signature, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        NetworkConfig.setEnv(NetworkConfig.ENV_CUSTOM);
        NetworkConfig.setCustomHost(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theServerTakesWhatTheAppSigns() throws Exception {
        // The answer arrives asynchronously, so the loop idles the main looper and sleeps 20 ms
        // per pass for up to 10 s.
        ServerApi.getInstance().syncBeijingTime();
        long end = System.currentTimeMillis() + 10000;
        while (LocalStorage.getInstance().getBeijingTime() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        LocalTimeInfo time = LocalStorage.getInstance().getBeijingTime();
        assertNotNull(time);
        // city_local_time is in seconds; it must lie within 120 s of now / 1000.
        assertTrue(Math.abs(time.city_local_time - System.currentTimeMillis() / 1000) < 120);

        ArrayMap<String, String> params = RequestSigner.getCommonParams(false);
        // Space, &, = and non-ASCII text must all survive form encoding; the echoed city_name
        // shows that signing and encoding agree.
        params.put("city", "上海 & 浦东=1");
        // The signature is computed before SIGN_PARAM is put in the map, so it is not part of its
        // own input.
        params.put(RequestSigner.SIGN_PARAM, RequestSigner.sign(params));
        JsonObject answer = post(NetworkConfig.getBaseUrl() + ServerApi.PATH_BEIJING_TIME, params);
        assertEquals(0, answer.get("code").getAsInt());
        assertEquals("上海 & 浦东=1", answer.getAsJsonObject("data").get("city_name").getAsString());
    }

    /** Through the app's own HTTP stack (okhttputils on MainApplication's client). */
    private static JsonObject post(String url, ArrayMap<String, String> params) throws Exception {
        // try-with-resources closes the response after the body is read once.
        try (Response response = IOkHttpUtils.post().url(url).params(params).build().getCall().execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }
}

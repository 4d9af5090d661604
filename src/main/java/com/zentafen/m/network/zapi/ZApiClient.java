/*
 * Builds signed GET calls without sending them. Each public method gathers its own parameters, and
 * call merges them over the common ones. It then signs the merged map and wraps the url,
 * parameters and data type in a ZCall. The request goes out only when the ZCall is enqueued.
 */
package com.zentafen.m.network.zapi;

import androidx.collection.ArrayMap;

import com.zentafen.m.feature.home.tab.TabConfig;
import com.zentafen.m.feature.mine.model.BadgeList;
import com.zentafen.m.feature.mine.model.MineData;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.network.RequestSigner;

import java.lang.reflect.Type;

/**
 * The z-API: page configuration and user page data, GETs on {@link NetworkConfig#getBaseUrl()}
 * signed like every request ({@link RequestSigner}). Each method prepares a {@link ZCall}.
 */
public class ZApiClient {

    public static final String PATH_HOME_BOTTOM_TABS = "/zapi/home/bottomTabs";
    public static final String PATH_MINE_SUMMARY = "/zapi/mine/summary";
    public static final String PATH_MINE_DATA = "/zapi/mine/data";
    public static final String PATH_MINE_BADGES = "/zapi/mine/badges";

    /**
     * Created eagerly; the instance holds no state.
     */
    private static final ZApiClient INSTANCE = new ZApiClient();

    public static ZApiClient api() {
        return INSTANCE;
    }

    private ZApiClient() {
    }

    /**
     * The bottom tab config, when the server has one newer than version (the client's, "" for
     * none); data null otherwise.
     */
    public ZCall<TabConfig> getHomeBottomTabs(String platform, String channel, String version) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("platform", platform);
        params.put("channel", channel);
        // An empty version string is sent as is; only null values are dropped in call.
        params.put("version", version);
        return call(PATH_HOME_BOTTOM_TABS, params, TabConfig.class);
    }

    /** userId and token are null when logged out. */
    public ZCall<MineData> getMineSummary(String userId, String token) {
        // A null userId or token is dropped in call, so logged-out requests send neither
        // parameter.
        return call(PATH_MINE_SUMMARY, userParams(userId, token), MineData.class);
    }

    public ZCall<MineData> getMineData(String userId, String token) {
        return call(PATH_MINE_DATA, userParams(userId, token), MineData.class);
    }

    public ZCall<BadgeList> getBadges(String userId, String token) {
        return call(PATH_MINE_BADGES, userParams(userId, token), BadgeList.class);
    }

    private static ArrayMap<String, String> userParams(String userId, String token) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("user_id", userId);
        params.put("token", token);
        return params;
    }

    private static <T> ZCall<T> call(String path, ArrayMap<String, String> params, Type dataType) {
        // Per-call parameters are put over the common ones, so a shared name takes the per-call
        // value.
        ArrayMap<String, String> all = RequestSigner.getCommonParams(false);
        for (int i = 0; i < params.size(); i++) {
            // Skipping null values keeps them out of both the request and the signature.
            if (params.valueAt(i) != null) {
                all.put(params.keyAt(i), params.valueAt(i));
            }
        }
        // The signature is computed over the complete map before SIGN_PARAM is added, so it covers
        // every parameter sent except itself. Anything added after this line would be sent
        // unsigned.
        all.put(RequestSigner.SIGN_PARAM, RequestSigner.sign(all));
        // The base url is read when the call is built, not when it is enqueued.
        return new ZCall<>(NetworkConfig.getBaseUrl() + path, all, dataType);
    }
}

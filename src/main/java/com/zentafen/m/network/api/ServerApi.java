/*
 * Turns each API method into a signed form POST. The method gathers its own fields with params and
 * putAll, one of three post overloads picks an adapter by the callback's interface, and the core
 * post merges the common parameters, signs them and sends the request. The adapter turns the
 * OkHttp response into the callback's view of it: the whole parsed body (ResponseAdapter), only
 * the data of a successful Response (DataAdapter), or the parsed body plus raw text and HTTP
 * status (ApiAdapter). A few methods pass false for main-thread delivery, so their callbacks run
 * off the main thread.
 */
package com.zentafen.m.network.api;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.IOkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.feature.swtich.AppSwitch;
import com.zentafen.m.model.LocalStorage;
import com.zentafen.m.model.LocalTimeInfo;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.network.RequestSigner;
import com.zentafen.m.network.xapi.response.ApiCallback;
import com.zentafen.m.network.xapi.response.ApiResult;
import com.zentafen.m.network.xapi.response.GenericTypes;
import com.zentafen.m.network.xapi.response.Response;
import com.zentafen.m.network.xapi.response.ResponseCallback;
import com.zentafen.m.network.xapi.response.ResponseCallback2;

import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

/**
 * The app server's API. Every call is a form POST to {@link NetworkConfig#getBaseUrl()} + path,
 * carrying the common parameters and their signature ({@link RequestSigner}). Callbacks run on
 * the main thread. The answer is parsed into the type the callback names: for a ResponseCallback
 * or ApiCallback that is the whole body (usually {@code Response<X>}; {@code byte[]} takes the raw
 * body), for a ResponseCallback2 the data of a {@link Response}.
 */
public class ServerApi {

    public static final String PATH_BEIJING_TIME = "/app/beijingTime";
    public static final String PATH_SWITCH_CONFIG = "/app/switchConfig";
    public static final String PATH_SHARE_DATA = "/app/shareData";
    public static final String PATH_IP_AREA = "/app/ipArea";
    public static final String PATH_VALIDATOR_RULES = "/user/validatorRules";
    public static final String PATH_LOGIN_ACCOUNT = "/user/login/account";
    public static final String PATH_LOGIN_MOBILE = "/user/login/mobile";
    public static final String PATH_LOGIN_WEIXIN = "/user/login/weixin";
    public static final String PATH_LOGIN_FLASH = "/user/login/flashToken";
    public static final String PATH_LOGIN_WX_MINI = "/user/login/wxMiniCode";
    public static final String PATH_LOGIN_OPEN_ID = "/user/login/openId";
    public static final String PATH_CAPTCHA_SEND = "/user/captcha/send";
    public static final String PATH_CAPTCHA_CHECK = "/user/captcha/check";
    public static final String PATH_CAPTCHA_LOGIN_CHECK = "/user/captcha/loginCheck";
    public static final String PATH_CAPTCHA_EMAIL = "/user/captcha/email";
    public static final String PATH_CAPTCHA_GRAPHIC = "/user/captcha/graphic";
    public static final String PATH_CAPTCHA_GRAPHIC_CHECK = "/user/captcha/graphicCheck";
    public static final String PATH_PASSWORD_CHANGE = "/user/password/change";
    public static final String PATH_ORDER_LIST = "/user/orderList";
    public static final String PATH_ORDER_PHOTO_HOME = "/order/photo/home";
    public static final String PATH_ORDER_PHOTO_DETAIL = "/order/photo/detail";
    public static final String PATH_ORDER_PHOTO_DELETE = "/order/photo/delete";
    public static final String PATH_ORDER_PHOTO_TOKEN = "/order/photo/token";
    public static final String PATH_ORDER_PHOTO_INFO = "/order/photo/info";
    public static final String PATH_ORDER_PHOTO_UPLOAD = "/order/photo/upload";

    /**
     * Volatile, so a thread that sees a non-null instance also sees it fully constructed, which
     * the unlocked first check in getInstance relies on.
     */
    private static volatile ServerApi instance;

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two racing threads from each creating one.
     */
    public static ServerApi getInstance() {
        if (instance == null) {
            synchronized (ServerApi.class) {
                if (instance == null) {
                    instance = new ServerApi();
                }
            }
        }
        return instance;
    }

    private ServerApi() {
    }

    /* ------------------------------------------------------------------ app */

    /** Fetches Beijing time (Response&lt;LocalTimeInfo&gt;) into LocalStorage, which syncs TimeUtil. */
    public void syncBeijingTime() {
        // Delivered off the main thread (false) with the whole Response; only code 0 with data
        // stores the time, and any other answer is ignored.
        post(PATH_BEIJING_TIME, false, null, false, new ResponseAdapter<Response<LocalTimeInfo>>(
                responseOf(LocalTimeInfo.class), new ResponseCallback<Response<LocalTimeInfo>>() {
            @Override
            public void onSuccess(Response<LocalTimeInfo> response) {
                if (response.getCode() == 0 && response.getData() != null) {
                    LocalStorage.getInstance().setBeijingTime(response.getData());
                }
            }
        }));
    }

    /** Fetches the remote switches (Response with the AppSwitch JSON as data), stores and loads them. */
    public void downloadSwitchConfig() {
        post(PATH_SWITCH_CONFIG, false, null, false, new ResponseAdapter<Response<JsonElement>>(
                responseOf(JsonElement.class), new ResponseCallback<Response<JsonElement>>() {
            @Override
            public void onSuccess(Response<JsonElement> response) {
                JsonElement data = response.getData();
                // The switches are loaded only after writeSwitchConfig reports that the JSON was
                // written; non-object data or a failed write leaves setSwitch uncalled.
                if (response.getCode() == 0 && data != null && data.isJsonObject()
                        && AppSwitch.writeSwitchConfig(data.toString())) {
                    AppSwitch.setSwitch(AppSwitch.getSwitchConfigFile(MainApplication.getInstance()), true);
                }
            }
        }));
    }

    /**
     * Share texts of a page: Response whose data is a ScreenShotEvent. The callback runs on the
     * network thread, since its callers draw the share image there (Glide's blocking loads).
     */
    public <T> void getShareData(String url, ResponseCallback2<T> callback) {
        // Sent with the account parameters; a null url is dropped by params rather than sent.
        post(PATH_SHARE_DATA, true, params("url", url), false,
                new DataAdapter<>(GenericTypes.argumentOf(callback.getClass(), ResponseCallback2.class), callback));
    }

    /** The caller's region: the body is a RegionInfo, {"region": "cn" | "foreign"}. */
    public <T> void checkIpArea(ResponseCallback<T> callback) {
        // Goes through the ResponseCallback overload, so the callback gets the whole parsed body
        // on the main thread.
        post(PATH_IP_AREA, false, null, callback);
    }

    /* ------------------------------------------------------------------ account */

    /** Phone code rules newer than unikey: Response whose data is a PhoneCodeInfo. */
    public <T> void getValidatorRules(String unikey, ResponseCallback2<T> callback) {
        // The ResponseCallback2 overload: the callback gets only the data when code is 0,
        // otherwise onError with the server's message.
        post(PATH_VALIDATOR_RULES, false, params("unikey", unikey), callback);
    }

    /** Response&lt;Account&gt;. */
    public <T> void loginByAccountEncrypt(String account, String encryptedPassword, String loginUrl, ResponseCallback<T> callback) {
        // encryptedPassword is sent as given; nothing in this class encrypts it.
        post(PATH_LOGIN_ACCOUNT, false, params("account", account, "password", encryptedPassword, "login_url", loginUrl), callback);
    }

    /** Response&lt;JsonElement&gt; (an Account on success). extras may be null. */
    public <T> void loginByMobile(String phone, String captcha, ArrayMap<String, String> extras, ResponseCallback<T> callback) {
        ArrayMap<String, String> params = params("phone", phone, "captcha", captcha);
        // Added after phone and captcha, so an extras entry with either key replaces it; null
        // extras add nothing.
        putAll(params, extras);
        post(PATH_LOGIN_MOBILE, false, params, callback);
    }

    /** Binds a phone to a WeChat login: Response&lt;JsonElement&gt; (an Account on success). */
    public <T> void loginByWeixin(String phone, String captcha, String type, ArrayMap<String, String> extras,
                                  ArrayMap<String, String> wxInfo, ResponseCallback<T> callback) {
        ArrayMap<String, String> params = params("phone", phone, "captcha", captcha, "type", type);
        putAll(params, extras);
        // wxInfo goes in last, so for a key present in both maps its value wins over extras.
        putAll(params, wxInfo);
        post(PATH_LOGIN_WEIXIN, false, params, callback);
    }

    /** One-tap login: Response&lt;Account&gt;. */
    public <T> void loginByFlashToken(String flashToken, String loginUrl, String checkToken, ResponseCallback<T> callback) {
        post(PATH_LOGIN_FLASH, false, params("flash_token", flashToken, "login_url", loginUrl, "check_token", checkToken), callback);
    }

    /** Response&lt;JsonElement&gt;. */
    public <T> void loginByUserString(String jsCode, String redirectUrl, ResponseCallback<T> callback) {
        post(PATH_LOGIN_WX_MINI, false, params("js_code", jsCode, "redirect_url", redirectUrl), callback);
    }

    /** Response&lt;JsonElement&gt;. */
    public <T> void loginByOpenId(ArrayMap<String, String> authParams, String redirectUrl, ResponseCallback<T> callback) {
        ArrayMap<String, String> params = params("redirect_url", redirectUrl);
        // authParams may replace redirect_url if it carries the same key.
        putAll(params, authParams);
        post(PATH_LOGIN_OPEN_ID, false, params, callback);
    }

    /**
     * Sends a code (type 40 sign-in, 41 bind, 30 reset) to account, a phone as "code-number" or an
     * e-mail, under a passed risk check: Response&lt;JsonElement&gt; with data.mintime. extras may be
     * null.
     */
    public <T> void sendLoginCaptcha(String riskToken, String sessionId, String account, String type,
                                     ArrayMap<String, String> extras, ResponseCallback<T> callback) {
        // All four fields are signed; a null among them is dropped by params and so is missing
        // from the signature as well.
        ArrayMap<String, String> params = params("risk_token", riskToken, "session_id", sessionId, "account", account, "type", type);
        putAll(params, extras);
        post(PATH_CAPTCHA_SEND, false, params, callback);
    }

    /** Response&lt;JsonElement&gt; with data.check_token. */
    public <T> void checkCode(String phone, String captcha, String type, ResponseCallback<T> callback) {
        post(PATH_CAPTCHA_CHECK, false, params("phone", phone, "captcha", captcha, "type", type), callback);
    }

    /** Sends the cancellation-query code to phone under a passed risk check: Response&lt;JsonElement&gt; with data.mintime. */
    public <T> void sendLoginCheckCaptcha(String riskToken, String sessionId, String phone, String type, ResponseCallback<T> callback) {
        post(PATH_CAPTCHA_LOGIN_CHECK, false,
                params("risk_token", riskToken, "session_id", sessionId, "phone", phone, "type", type), callback);
    }

    /** Response&lt;JsonElement&gt; with data.mintime. */
    public <T> void sendEmailCode(String email, String riskToken, String sessionId, String type, ResponseCallback<T> callback) {
        post(PATH_CAPTCHA_EMAIL, false,
                params("email", email, "risk_token", riskToken, "session_id", sessionId, "type", type), callback);
    }

    /** The captcha image: byte[]. */
    public <T> void getGraphicCaptcha(String phone, String captchaKey, ResponseCallback<T> callback) {
        // When the callback names byte[], parseBody returns the image bytes unchanged.
        post(PATH_CAPTCHA_GRAPHIC, false, params("phone", phone, "captcha_key", captchaKey), callback);
    }

    /** Response&lt;JsonElement&gt;. */
    public <T> void checkSeccode(String phone, String code, String captchaKey, ResponseCallback<T> callback) {
        post(PATH_CAPTCHA_GRAPHIC_CHECK, false, params("phone", phone, "code", code, "captcha_key", captchaKey), callback);
    }

    /** Response&lt;JsonElement&gt;. */
    public <T> void changePassword(String account, String encryptedPassword, String checkToken, ResponseCallback<T> callback) {
        post(PATH_PASSWORD_CHANGE, false,
                params("account", account, "password", encryptedPassword, "check_token", checkToken), callback);
    }

    /** Response&lt;LinkHolder&gt;. */
    public <T> void getOrderList(String phone, String code, String type, ResponseCallback<T> callback) {
        post(PATH_ORDER_LIST, false, params("phone", phone, "code", code, "type", type), callback);
    }

    /* ------------------------------------------------------------------ order photos */

    /** Response&lt;OrderHome&gt;. */
    public <T> void getOrderHome(String orderId, ApiCallback<T> callback) {
        // Order photo calls send user_id and token when logged in, and reach the ApiCallback
        // through ApiAdapter, which also reports the HTTP status.
        post(PATH_ORDER_PHOTO_HOME, true, params("order_id", orderId), callback);
    }

    /** Response&lt;CategoryItem&gt;. */
    public <T> void getOrderDetail(String orderId, String categoryId, String actionId, ApiCallback<T> callback) {
        post(PATH_ORDER_PHOTO_DETAIL, true,
                params("order_id", orderId, "category_id", categoryId, "action_id", actionId), callback);
    }

    /** Response&lt;JsonElement&gt;. */
    public <T> void deletePicture(String pictureId, ApiCallback<T> callback) {
        post(PATH_ORDER_PHOTO_DELETE, true, params("id", pictureId), callback);
    }

    /** Upload tokens for count photos described by photosJson: Response&lt;PictureInfo&gt;. */
    public <T> void getPictureToken(String orderId, int count, String photosJson, ApiCallback<T> callback) {
        // count is sent as decimal text; photosJson is passed through as one string field.
        post(PATH_ORDER_PHOTO_TOKEN, true,
                params("order_id", orderId, "count", String.valueOf(count), "photos", photosJson), callback);
    }

    /** State of the photos with the given tokens (comma separated): Response&lt;PictureInfo&gt;. */
    public <T> void getPictureInfo(String tokens, ApiCallback<T> callback) {
        post(PATH_ORDER_PHOTO_INFO, true, params("tokens", tokens), callback);
    }

    /**
     * One segment (index of count, content in Base64) of the photo with this upload token:
     * Response&lt;TokenInfo&gt;, whose url is set once the last segment is stored. The callback runs
     * on the network thread, since the upload service waits for it off the main thread.
     */
    public <T> void uploadPictureSegment(String token, String pictureId, int index, int count, String contentBase64,
                                         ApiCallback<T> callback) {
        // Repeats the core post's merge, sign and send with main-thread delivery turned off, so
        // onSuccess and onFinish run on the thread that handled the response.
        ArrayMap<String, String> all = RequestSigner.getCommonParams(true);
        putAll(all, params("token", token, "id", pictureId, "index", String.valueOf(index),
                "count", String.valueOf(count), "content", contentBase64));
        // Signed after the segment fields are added, so content is covered by the signature; a
        // null content is dropped by params and is neither signed nor sent.
        all.put(RequestSigner.SIGN_PARAM, RequestSigner.sign(all));
        IOkHttpUtils.post().url(NetworkConfig.getBaseUrl() + PATH_ORDER_PHOTO_UPLOAD).params(all).build()
                .setCallbackInMainThread(false)
                .execute(new ApiAdapter<>(GenericTypes.argumentOf(callback.getClass(), ApiCallback.class), callback));
    }

    /* ------------------------------------------------------------------ plumbing */

    private <T> void post(String path, boolean withAccount, Map<String, String> params, ResponseCallback<T> callback) {
        // Java picks among these overloads by the callback's declared type; each resolves the
        // target type from the callback's class through GenericTypes and delivers on the main
        // thread.
        post(path, withAccount, params, true, new ResponseAdapter<>(GenericTypes.argumentOf(callback.getClass(), ResponseCallback.class), callback));
    }

    private <T> void post(String path, boolean withAccount, Map<String, String> params, ResponseCallback2<T> callback) {
        post(path, withAccount, params, true, new DataAdapter<>(GenericTypes.argumentOf(callback.getClass(), ResponseCallback2.class), callback));
    }

    private <T> void post(String path, boolean withAccount, Map<String, String> params, ApiCallback<T> callback) {
        post(path, withAccount, params, true, new ApiAdapter<>(GenericTypes.argumentOf(callback.getClass(), ApiCallback.class), callback));
    }

    private void post(String path, boolean withAccount, Map<String, String> params, boolean inMainThread, Callback<?> callback) {
        // Order matters: common parameters first, then caller parameters over them (a caller key
        // such as platform replaces the common one), then the signature over the final map, then
        // _sign itself, which sign skips anyway.
        ArrayMap<String, String> all = RequestSigner.getCommonParams(withAccount);
        putAll(all, params);
        all.put(RequestSigner.SIGN_PARAM, RequestSigner.sign(all));
        // The base URL is read per request, so an environment switch applies from the next call
        // on.
        IOkHttpUtils.post().url(NetworkConfig.getBaseUrl() + path).params(all).build()
                .setCallbackInMainThread(inMainThread)
                .execute(callback);
    }

    /**
     * Reads alternating keys and values; a pair with a null value is skipped and a trailing key
     * without a value is ignored, so params("a", "1", "b", null, "c") gives {a=1}.
     */
    private static ArrayMap<String, String> params(String... keyValues) {
        ArrayMap<String, String> params = new ArrayMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                params.put(keyValues[i], keyValues[i + 1]);
            }
        }
        return params;
    }

    private static void putAll(ArrayMap<String, String> target, Map<String, String> source) {
        if (source != null) {
            for (Map.Entry<String, String> e : source.entrySet()) {
                // Null keys and values are skipped so none enter the signed set; an equal key
                // overwrites what target already holds.
                if (e.getKey() != null && e.getValue() != null) {
                    target.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** The whole body as type: byte[] raw, anything else JSON. */
    private static Object parseBody(okhttp3.Response response, Type type) throws Exception {
        if (type == byte[].class) {
            // A byte[] target takes the raw body; every other type goes through Gson, which yields
            // null for an empty body.
            return response.body().bytes();
        }
        return new Gson().fromJson(response.body().string(), type);
    }

    private static String failureMessage() {
        // A fixed localised text, not the exception's message; the exception itself is passed
        // beside it.
        return MainApplication.getInstance().getString(R.string.net_request_failed);
    }

    private static Type responseOf(Type dataType) {
        // Builds the parameterised type at runtime, for example Response<LocalTimeInfo> from
        // LocalTimeInfo.class, which a class literal alone cannot express because of erasure.
        return TypeToken.getParameterized(Response.class, dataType).getType();
    }

    private static final class ResponseAdapter<T> extends Callback<T> {
        private final Type type;
        private final ResponseCallback<T> callback;

        ResponseAdapter(Type type, ResponseCallback<T> callback) {
            this.type = type;
            this.callback = callback;
        }

        @Override
        public void onBefore(Request request, int id) {
            // Lets the caller see the built request before it is sent.
            callback.onBefore(request, id);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
            // Unchecked: the object's real type is whatever type was resolved to, which has to
            // match the callback's T.
            return (T) parseBody(response, type);
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            // Errors carry the fixed failure text; onFinish follows both onError and onSuccess, so
            // callers can put cleanup there.
            callback.onError(failureMessage(), e);
            callback.onFinish(id);
        }

        @Override
        public void onResponse(T response, int id) {
            // The whole body goes through unfiltered; a non-zero code is for the callback to
            // check, as syncBeijingTime does.
            callback.onSuccess(response);
            callback.onFinish(id);
        }
    }

    private static final class DataAdapter<T> extends Callback<Response<T>> {
        private final Type dataType;
        private final ResponseCallback2<T> callback;

        DataAdapter(Type dataType, ResponseCallback2<T> callback) {
            this.dataType = dataType;
            this.callback = callback;
        }

        @Override
        public Response<T> parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
            return Response.parse(response.body().string(), dataType);
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            // Failures reported by the library arrive with the fixed failure text and, unlike a
            // non-zero code, carry the exception.
            callback.onError(failureMessage(), e);
        }

        @Override
        public void onResponse(Response<T> response, int id) {
            // Code 0 means success and hands over just the data; any other code becomes onError
            // with the server's message and no exception.
            if (response.getCode() == 0) {
                callback.onSuccess(response.getData());
            } else {
                callback.onError(response.getMessage(), null);
            }
        }
    }

    private static final class ApiAdapter<T> extends Callback<ApiResult<T>> {
        private final Type type;
        private final ApiCallback<T> callback;
        /**
         * Written where the response is parsed and read where onResponse runs, which with
         * main-thread delivery is another thread, hence volatile; it stays -1 until a response has
         * been parsed.
         */
        private volatile int httpCode = -1;

        ApiAdapter(Type type, ApiCallback<T> callback) {
            this.type = type;
            this.callback = callback;
        }

        @SuppressWarnings("unchecked")
        @Override
        public ApiResult<T> parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
            String body = response.body().string();
            // The body is read once as text and kept, so the callback gets both the parsed object
            // and the raw JSON; the status is recorded only after Gson succeeds.
            T parsed = new Gson().fromJson(body, type);
            httpCode = response.code();
            return new ApiResult<>(parsed, body);
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            // A failed request gives an empty ApiResult and finish code -1, which callers can tell
            // apart from a real HTTP status such as 200.
            callback.onError(new ApiResult<>(null, null));
            callback.onFinish(-1);
        }

        @Override
        public void onResponse(ApiResult<T> result, int id) {
            callback.onSuccess(result);
            // onFinish receives the HTTP status of this request, since each call builds its own
            // ApiAdapter.
            callback.onFinish(httpCode);
        }
    }
}

package com.zentafen.m.feature.browser;

import com.google.gson.Gson;
import com.supylc.h5cache.b_2;
import com.supylc.h5cache.c_2;
import com.zhy.http.okhttp.IOkHttpUtils;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.network.NetworkConfig;
import com.zentafen.m.network.xapi.response.ApiResponse;
import com.zentafen.app.util.ErrorLogger;
import com.calneno.common.util.AppContextHolder;

import java.io.File;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class WebCacheManager {


    public static void  fetchCacheConfig(){
        String url = NetworkConfig.getBaseUrl()+"/w/book/api/other/appCacheConfig.php";
        // Callbacks are not posted to the main thread, so onResponse and configureCache run on the
        // HTTP callback thread.
        IOkHttpUtils.get().url(url).build().setCallbackInMainThread(false).execute(new ApiResponse<CacheConfig>() {
            @Override
            public String getCacheKey() {
                return "network_else_cache";
            }

            @Override
            public CacheConfig parseNetworkResponse(Response response, int id) throws Exception {
                // The body can be read only once. It is stored first, and parseBody reads it back
                // from responseBody.
                setResponseBody(response.body().string());
                CacheConfig cacheConfig = parseBody(responseBody, id);
                onParsed(cacheConfig);
                return cacheConfig;
            }

            @Override
            public CacheConfig parseBody(String body, int id) throws Exception {
                Gson gson = new Gson();
                CacheConfig cacheConfig = gson.fromJson(body,CacheConfig.class);
                return cacheConfig;
            }

            @Override
            public boolean isValid(CacheConfig data) {
                // Accepts 2 to 999 MB only. A missing maxFileSize stays 0 under Gson and is
                // rejected, as is a missing cacheLists.
                return data!=null && data.cacheLists!=null && data.maxFileSize > 1 && data.maxFileSize < 1000;
            }

            @Override
            public void onBefore(Request request, int id) {

            }

            @Override
            public void onResponse(CacheConfig response, int id) {
                // An invalid config is dropped and configureCache is never called.
                if(isValid(response)){
                    //加载WebView配置参数
                    configureCache(response.maxFileSize,response.cacheLists);

                }
            }

        });

    }


    public  static boolean isCacheReady(){

        return c_2.m()!=null;

    }

    /**
     * maxSize must stay below 2048 so that maxSize * 1024 * 1024 fits in an int, and isValid caps
     * it at 999. For example, 50 MB gives 52428800 bytes.
     */
    private static void configureCache(int maxSize,List<String>cacheLists){
        c_2.o(ErrorLogger.getLogger());

        // 缓存目录、Cookie、缓存大小(MB转字节)及缓存地址列表
        c_2.q(AppContextHolder.getContext())
                .c(AppContextHolder.getContext().getFilesDir() + File.separator + "fastWebviewCache")
                .f(MainApplication.getInstance().getHttpClient().cookieJar())
                .d(maxSize * 1024 * 1024)
                .e(10)
                .h(10)
                .g(new b_2() {
                    @Override
                    public int a() {
                        return 0;
                    }

                    @Override
                    public List<String> b() {
                        return null;
                    }

                    @Override
                    public List<String> d() {
                        return cacheLists;
                    }
                })
                .a();


    }
}

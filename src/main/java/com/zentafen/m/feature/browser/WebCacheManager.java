/*
 * Fetches web page cache settings from the server and installs the H5 disk cache with them when
 * they pass validation. fetchCacheConfig sends a GET request. Its handler reads the body, parses
 * it into CacheConfig with Gson, checks it with isValid and passes the size and URL list to
 * configureCache. isCacheReady lets callers ask whether H5CacheConfig holds an instance.
 */
package com.zentafen.m.feature.browser;

import com.google.gson.Gson;
import com.supylc.h5cache.CacheRules;
import com.supylc.h5cache.H5CacheConfig;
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
        IOkHttpUtils.get().url(url).build().setCallbackInMainThread(false).execute(new ApiResponse<CacheConfig>() {
            @Override
            public String getCacheKey() {
                return "network_else_cache";
            }

            @Override
            public CacheConfig parseNetworkResponse(Response response, int id) throws Exception {
                // The body is read once and stored, and parseBody works from that stored copy
                // before onParsed receives the result.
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
                // Only sizes from 2 to 999 MB pass. At 999 the byte count in configureCache is
                // 1,047,527,424, which is still below the int limit.
                return data!=null && data.cacheLists!=null && data.maxFileSize > 1 && data.maxFileSize < 1000;
            }

            @Override
            public void onBefore(Request request, int id) {

            }

            @Override
            public void onResponse(CacheConfig response, int id) {
                // Null or invalid responses are dropped without any change, so whatever cache
                // setup existed stays as it was.
                if(isValid(response)){
                    //加载WebView配置参数
                    configureCache(response.maxFileSize,response.cacheLists);

                }
            }

        });

    }


    public  static boolean isCacheReady(){

        return H5CacheConfig.getInstance()!=null;

    }

    /**
     * Worked size: 50 MB gives 50 * 1024 * 1024 = 52,428,800 bytes. Passing the app client's
     * cookie jar makes the cache's requests use the same cookie store as the rest of the app.
     */
    private static void configureCache(int maxSize,List<String>cacheLists){
        H5CacheConfig.setLogger(ErrorLogger.getLogger()::log);

        // 缓存目录、Cookie、缓存大小(MB转字节)及缓存地址列表
        H5CacheConfig.builder(AppContextHolder.getContext())
                .cacheDir(AppContextHolder.getContext().getFilesDir() + File.separator + "fastWebviewCache")
                .cookieJar(MainApplication.getInstance().getHttpClient().cookieJar())
                .maxDiskSize(maxSize * 1024 * 1024)
                .connectTimeout(10)
                .readTimeout(10)
                .rules(new CacheRules() {
                    @Override
                    public int expireSeconds() {
                        return 0;
                    }

                    @Override
                    public List<String> excludeList() {
                        return null;
                    }

                    @Override
                    public List<String> cacheList() {
                        // Only the server's URL list is supplied as a cache rule. What the library
                        // does with expireSeconds of 0 and a null excludeList is left to the
                        // library.
                        return cacheLists;
                    }
                })
                .install();


    }
}

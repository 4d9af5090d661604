package com.zentafen.m.network.xapi.cache;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 缓存模式
 */
@Retention(RetentionPolicy.SOURCE)
public @interface CacheMode {
    /**
     * only try network request, never read local cache
     */
    String NETWORK = "network";

    /**
     * only load cache data,if the cache is empty, response will be failed
     */
    String CACHE = "cache";

    /**
     * load data from net ,if net request error ,try to use local cache data
     */
    String NETWORK_ELSE_CACHE = "network_else_cache";

    /**
     * get local cache first,if local data is null then try to download from net
     */
    String CACHE_ELSE_NETWORK = "cache_else_network";
}

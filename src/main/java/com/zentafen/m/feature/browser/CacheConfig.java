/*
 * Server-sent web cache settings: a size limit in megabytes and the URL list to cache.
 */
package com.zentafen.m.feature.browser;

import java.io.Serializable;
import java.util.List;

public class CacheConfig implements Serializable {
    /**
     * 以MB为单位
     */
    public int maxFileSize;
    public List<String>cacheLists;

}

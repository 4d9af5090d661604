/*
 * Stand-in for the H5 resource cache library com.supylc.h5cache (not published on Maven Central):
 * which web resources the cache keeps. Subclassed by the app with the server's cache config.
 */
package com.supylc.h5cache;

import java.util.List;

public abstract class CacheRules {

    /**
     * How long a cached file is served, in seconds; 0 keeps it until the disk limit evicts it.
     */
    public abstract int expireSeconds();

    /**
     * Resources never cached: a URL containing any entry; null for none.
     */
    public abstract List<String> excludeList();

    /**
     * Resources cached: a URL containing any entry (a host, a path prefix, ".js"); null or empty
     * caches nothing.
     */
    public abstract List<String> cacheList();

    /**
     * A sub-resource URL the cache keeps: listed and not excluded.
     */
    public boolean shouldCache(String url) {
        if (url == null) {
            return false;
        }
        List<String> excluded = excludeList();
        if (excluded != null) {
            for (String entry : excluded) {
                if (entry != null && !entry.isEmpty() && url.contains(entry)) {
                    return false;
                }
            }
        }
        List<String> listed = cacheList();
        if (listed != null) {
            for (String entry : listed) {
                if (entry != null && !entry.isEmpty() && url.contains(entry)) {
                    return true;
                }
            }
        }
        return false;
    }
}

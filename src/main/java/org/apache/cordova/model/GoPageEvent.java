/*
 * Pairs the sending plugin and an action name, both fixed at construction, with a page URL set
 * afterwards; getUrl returns null until setUrl runs.
 */
package org.apache.cordova.model;

import org.apache.cordova.plugin.base.BasePlugin;

/**
 * A plugin's request about the page at url, e.g. "listen_backbutton": the plugin gets the back key
 * on that page first.
 */
public class GoPageEvent {

    private final BasePlugin plugin;
    private final String action;
    private String url;

    public GoPageEvent(BasePlugin plugin, String action) {
        this.plugin = plugin;
        this.action = action;
    }

    public BasePlugin getPlugin() {
        return plugin;
    }

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

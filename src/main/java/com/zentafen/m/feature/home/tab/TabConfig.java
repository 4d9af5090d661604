/*
 * Gson-mapped model of the bottom tab configuration. It holds the bar color, the config version
 * and an ordered list of tab entries with titles, base64 icon strings, URLs and badge settings.
 */
package com.zentafen.m.feature.home.tab;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class TabConfig implements Serializable {
    public String barBackgroundColor;
    public String version;
    public List<TabItem> tabs;

    public String clientVersion;
    public String configName;
    public boolean cacheHit;

    /**
     * A config is usable only with a non-empty version and at least one tab.
     */
    public boolean isValid(){
        return !TextUtils.isEmpty(this.version) && this.tabs != null && this.tabs.size() > 0;
    }

    public static class TabItem implements Serializable {
        public String tabId;
        public String title;

        public String icon;
        public String selectedIcon;
        public String url;
        public String badgeIcon;
        public String badgeClicked;

        public String version;
        public String largeIcon;
        public String largeSelectedIcon;
        public String titleColor;
        public String titleSelectedColor;

        public String urlOpen;

        /**
         * Returns url as rewritten by buildTabs; it doubles as the fragment tag.
         */
        public String getUrl(){
            return url;
        }

        /**
         * True when badgeClicked is "hide" in any letter case; the badge then disappears once its
         * tab is checked.
         */
        public boolean isBadgeHidden(){
            return "hide".equalsIgnoreCase(this.badgeClicked);
        }
    }
}

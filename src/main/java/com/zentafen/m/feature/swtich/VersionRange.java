/*
 * Start and end strings reused for app versions, API levels and muid buckets; each caller parses
 * and reads the bounds itself.
 */
package com.zentafen.m.feature.swtich;

import java.io.Serializable;

/**
 * 版本号范围 rules子项
 */
public class VersionRange implements Serializable {

    /**
     * "xxx" marks no upper bound; for muidModRange this end is exclusive.
     */
    private String end;// 结束版本，包含该版本
    private String start;// 起始版本，包含该版本

    public String getEnd() {
        return end;
    }

    public String getStart() {
        return start;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setStart(String start) {
        this.start = start;
    }
}

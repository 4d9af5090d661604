/*
 * Wrapper holding the list of badge entries returned by the badges request.
 */
package com.zentafen.m.feature.mine.model;

import java.io.Serializable;
import java.util.List;

public class BadgeList implements Serializable{
    private static final long serialVersionUID = 3605319103312648331L;

    /**
     * Null when the JSON has no list key; MineLoginViewModel posts the whole wrapper, so readers
     * must null-check.
     */
    public List<BadgeItem> list;
}

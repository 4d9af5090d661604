/*
 * Serializable holder for a single public link string.
 */
package com.zentafen.m.feature.account;

import java.io.Serializable;

public class LinkHolder implements Serializable {

    private static final long serialVersionUID = 2390566848822163668L;

    public String link;
}

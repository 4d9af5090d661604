/*
 * Empty final holder for browser constants; it declares no members.
 */
package com.zentafen.m.feature.browser;

public final class BrowserConstants {

}

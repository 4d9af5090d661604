/*
 * Declares an empty final class that holds no members at all.
 */
package com.zentafen.m.tool.image;

public final class ImageConstants {
}

/*
 * Serializable badge whose type field takes one of the TEXT, DOT, IMAGE or GIF values; img carries
 * the image address and text the label.
 */
package com.zentafen.m.model;

import java.io.Serializable;

public class Badge implements Serializable {
    private static final long serialVersionUID = 7731281411348825039L;

    public static final String TEXT = "text";
    public static final String DOT = "dot";
    public static final String IMAGE = "image";
    public static final String GIF = "gif";

    public String img; // 如果是图片, 即地址
    public String text; // 如果是文字, 即文字
    public String type; // text, dot, image, gif
    public int click; // 是否可点击
}

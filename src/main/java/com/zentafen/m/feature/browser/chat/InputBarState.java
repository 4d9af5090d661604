/*
 * Serializable data object holding a status code, current text and placeholder.
 */
package com.zentafen.m.feature.browser.chat;

import java.io.Serializable;

/*
 *输入框状态解析结构
 *
 */

public class InputBarState implements Serializable {
    public int status;//输入框状态
    public String text;//输入框带值
    public String placehoder;//占位提示文字
}

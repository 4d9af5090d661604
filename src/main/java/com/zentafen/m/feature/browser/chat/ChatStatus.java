/*
 * Carries a single int status in a Serializable object.
 */
package com.zentafen.m.feature.browser.chat;

import java.io.Serializable;

/*
 *聊天界面状态容器
 *
 */
public class ChatStatus implements Serializable {
    public int status;
}

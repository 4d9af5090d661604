/*
 * Serializable data object pairing the speech flag and type with a nested InputBarState.
 */
package com.zentafen.m.feature.browser.chat;

import java.io.Serializable;

/*
 *输入框语音型解析结构
 *
 */

public class InputModeState implements Serializable {
    public boolean isSpeechMode;//是否是语音模式
    public int speechType;//语音类型
    public InputBarState status;//输入框状态
}

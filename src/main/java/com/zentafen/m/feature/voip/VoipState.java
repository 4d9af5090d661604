/*
 * Serializable holder for a voice-call state: a state value, a separate state code and a text
 * description, each with a plain getter and setter.
 */
package com.zentafen.m.feature.voip;

import java.io.Serializable;

/**
 * 语音通话状态
 */
public class VoipState implements Serializable  {

    private int state;
    private int stateCode;
    private String desc;

    public String getDesc() {
        return desc;
    }

    public int getState() {
        return state;
    }

    public int getStateCode() {
        return stateCode;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public void setState(int state) {
        this.state = state;
    }
}

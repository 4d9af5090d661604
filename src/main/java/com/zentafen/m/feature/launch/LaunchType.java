/*
 * Declares the launch-mode int constant; LaunchDialog.show takes the guide path when the mode
 * equals MODE_DEFAULT (1).
 */
package com.zentafen.m.feature.launch;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 管理启动方式
 */
@IntDef({LaunchType.MODE_DEFAULT})
@Retention(RetentionPolicy.SOURCE)
public @interface LaunchType {
    int MODE_DEFAULT = 1;
}

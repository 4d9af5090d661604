/*
 * Stand-in for cn.hzw.doodle (Doodle 5.5, not on Maven Central): the few members the order photo
 * camera uses.
 */
package cn.hzw.doodle.core;

import android.graphics.Canvas;

/**
 * One drawn item, in the coordinates of the doodled bitmap.
 */
public interface IDoodleItem {

    void draw(Canvas canvas);
}

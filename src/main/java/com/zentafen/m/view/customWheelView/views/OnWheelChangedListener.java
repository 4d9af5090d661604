package com.zentafen.m.view.customWheelView.views;

/**
 * Told when the wheel's current item changes by scrolling.
 */
public interface OnWheelChangedListener {
    /**
     * @param wheel    the wheel whose item changed
     * @param oldValue the old current item
     * @param newValue the new current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}

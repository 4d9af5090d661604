/*
 * Stand-in for cn.hzw.doodle (Doodle 5.5, not on Maven Central): the few members the order photo
 * camera uses, with working drawing, undo, redo and save.
 */
package cn.hzw.doodle.core;

/**
 * The doodle canvas as items and listeners see it.
 */
public interface IDoodle {

    /**
     * Stroke width, in bitmap pixels, of the items drawn from now on.
     */
    void setSize(float size);

    float getSize();

    void addItem(IDoodleItem item);

    /**
     * Redraws the view.
     */
    void refresh();
}

/*
 * Stand-in for cn.hzw.doodle (Doodle 5.5, not on Maven Central): the few members the order photo
 * camera uses.
 */
package cn.hzw.doodle;

/**
 * Shapes a stroke becomes. Only the arrow is used.
 */
public enum DoodleShape {
    /**
     * The real DoodleShape also has hand-writing, line, circle and rectangle shapes.
     */
    ARROW
}

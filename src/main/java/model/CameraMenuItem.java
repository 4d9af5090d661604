/*
 * The mutable state of one slot, with flags for whether damage can be marked, whether the mark
 * button shows and whether damage has been marked.
 */
package model;

/**
 * One shot slot of the guided camera.
 */
public class CameraMenuItem {

    public String name;
    public boolean selected;
    public boolean canMarkDamage;
    public boolean markButtonVisible;
    public boolean damageMarked;
    /**
     * Empty while the slot has no photo.
     */
    public String photoPath;
}

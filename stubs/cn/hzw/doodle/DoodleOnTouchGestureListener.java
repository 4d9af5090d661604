/*
 * Stand-in for cn.hzw.doodle (Doodle 5.5, not on Maven Central): the few members the order photo
 * camera uses.
 */
package cn.hzw.doodle;

/**
 * Turns one finger stroke into an item of the doodle's current shape, colour and size; the item
 * is added when the finger lifts.
 */
public class DoodleOnTouchGestureListener {

    private final DoodleView doodle;
    private DoodlePath current;

    /**
     * This stub's constructor takes only the view; the library's constructor also takes a
     * selection listener.
     */
    public DoodleOnTouchGestureListener(DoodleView doodle) {
        this.doodle = doodle;
    }

    void onStrokeStart(float viewX, float viewY) {
        current = new DoodlePath(doodle.getShape(), doodle.getColor().getColor(), doodle.getSize(),
                doodle.toBitmapX(viewX), doodle.toBitmapY(viewY));
        doodle.setDrawingItem(current);
    }

    void onStroke(float viewX, float viewY) {
        if (current != null) {
            current.setEnd(doodle.toBitmapX(viewX), doodle.toBitmapY(viewY));
            doodle.refresh();
        }
    }

    void onStrokeEnd(float viewX, float viewY) {
        if (current == null) {
            return;
        }
        current.setEnd(doodle.toBitmapX(viewX), doodle.toBitmapY(viewY));
        DoodlePath item = current;
        current = null;
        doodle.setDrawingItem(null);
        doodle.addItem(item);
    }
}

/*
 * Stand-in for cn.hzw.doodle (Doodle 5.5, not on Maven Central): the few members the order photo
 * camera uses, with working drawing, undo, redo and save.
 */
package cn.hzw.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleItem;

/**
 * Shows a bitmap fitted and centred in the view and the items drawn on it. Items live in bitmap
 * coordinates, so save() draws them onto a full-size copy of the bitmap.
 */
public class DoodleView extends View implements IDoodle {

    private final Bitmap bitmap;
    private final IDoodleListener listener;
    private final List<IDoodleItem> items = new ArrayList<>();
    private final List<IDoodleItem> redoItems = new ArrayList<>();
    private IDoodleItem drawingItem;
    private DoodleTouchDetector touchDetector;
    private DoodleShape shape = DoodleShape.ARROW;
    private DoodleColor color = new DoodleColor(Color.RED);
    private float size = 10;
    private float scale = 1;
    private float transX;
    private float transY;
    private boolean ready;

    /**
     * @param optimizeDrawing kept for the library's signature; drawing is the same either way
     */
    public DoodleView(Context context, Bitmap bitmap, boolean optimizeDrawing, IDoodleListener listener) {
        super(context);
        this.bitmap = bitmap;
        this.listener = listener;
    }

    public void setDefaultTouchDetector(DoodleTouchDetector detector) {
        this.touchDetector = detector;
    }

    public void setShape(DoodleShape shape) {
        this.shape = shape;
    }

    public DoodleShape getShape() {
        return shape;
    }

    public void setColor(DoodleColor color) {
        this.color = color;
    }

    public DoodleColor getColor() {
        return color;
    }

    @Override
    public void setSize(float size) {
        this.size = size;
    }

    @Override
    public float getSize() {
        return size;
    }

    /**
     * Adds a finished item; it can be undone. A new item drops what could be redone.
     */
    @Override
    public void addItem(IDoodleItem item) {
        items.add(item);
        redoItems.clear();
        refresh();
    }

    public List<IDoodleItem> getAllItem() {
        return new ArrayList<>(items);
    }

    public int getItemCount() {
        return items.size();
    }

    public int getRedoItemCount() {
        return redoItems.size();
    }

    /**
     * Takes the last item off. False when there is none.
     */
    public boolean undo() {
        if (items.isEmpty()) {
            return false;
        }
        redoItems.add(items.remove(items.size() - 1));
        refresh();
        return true;
    }

    /**
     * Puts back up to count undone items, latest undone first. False when there was none.
     */
    public boolean redo(int count) {
        if (redoItems.isEmpty()) {
            return false;
        }
        for (int i = 0; i < count && !redoItems.isEmpty(); i++) {
            items.add(redoItems.remove(redoItems.size() - 1));
        }
        refresh();
        return true;
    }

    /**
     * Removes every item, with no redo.
     */
    public void clear() {
        items.clear();
        redoItems.clear();
        refresh();
    }

    /**
     * Draws the items on a copy of the bitmap and hands it to the listener's onSaved.
     */
    public void save() {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        for (IDoodleItem item : items) {
            item.draw(canvas);
        }
        if (listener != null) {
            listener.onSaved(this, result, null);
        }
    }

    @Override
    public void refresh() {
        invalidate();
    }

    void setDrawingItem(IDoodleItem item) {
        drawingItem = item;
        refresh();
    }

    float toBitmapX(float viewX) {
        return (viewX - transX) / scale;
    }

    float toBitmapY(float viewY) {
        return (viewY - transY) / scale;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        transX = (w - bitmap.getWidth() * scale) / 2;
        transY = (h - bitmap.getHeight() * scale) / 2;
        if (!ready) {
            ready = true;
            if (listener != null) {
                listener.onReady(this);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(transX, transY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        for (IDoodleItem item : items) {
            item.draw(canvas);
        }
        if (drawingItem != null) {
            drawingItem.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDetector != null && touchDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}

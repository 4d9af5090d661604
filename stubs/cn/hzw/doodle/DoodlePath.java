/*
 * Stand-in for cn.hzw.doodle (Doodle 5.5, not on Maven Central): the few members the order photo
 * camera uses.
 */
package cn.hzw.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import cn.hzw.doodle.core.IDoodleItem;

/**
 * An arrow from where a stroke starts to where it ends, in bitmap coordinates.
 */
public class DoodlePath implements IDoodleItem {

    private final DoodleShape shape;
    private final int color;
    private final float size;
    final float startX;
    final float startY;
    float endX;
    float endY;

    public DoodlePath(DoodleShape shape, int color, float size, float startX, float startY) {
        this.shape = shape;
        this.color = color;
        this.size = size;
        this.startX = startX;
        this.startY = startY;
        this.endX = startX;
        this.endY = startY;
    }

    void setEnd(float x, float y) {
        endX = x;
        endY = y;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(size);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(startX, startY, endX, endY, paint);
        if (shape != DoodleShape.ARROW) {
            return;
        }
        double length = Math.hypot(endX - startX, endY - startY);
        if (length < 1) {
            return;
        }
        // The head is a filled triangle three strokes long, pointing along the line.
        double angle = Math.atan2(endY - startY, endX - startX);
        float headLength = size * 3;
        float headHalfWidth = size * 1.5f;
        float baseX = (float) (endX - headLength * Math.cos(angle));
        float baseY = (float) (endY - headLength * Math.sin(angle));
        Path head = new Path();
        head.moveTo(endX, endY);
        head.lineTo((float) (baseX + headHalfWidth * Math.sin(angle)), (float) (baseY - headHalfWidth * Math.cos(angle)));
        head.lineTo((float) (baseX - headHalfWidth * Math.sin(angle)), (float) (baseY + headHalfWidth * Math.cos(angle)));
        head.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(head, paint);
    }
}

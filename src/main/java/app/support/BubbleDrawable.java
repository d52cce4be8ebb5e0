/*
 * Draws a white, anti-aliased speech bubble. A rounded rectangle fills the bounds except a strip
 * of tailHeight at the bottom, and a triangular tail centered under it reaches the bottom edge.
 * The shared path is rebuilt on every draw, and the outline given for shadows covers only the
 * rectangle.
 */
package app.support;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class BubbleDrawable extends Drawable {
    public final float tailHeight;
    public final float cornerRadius;
    public final Paint paint;
    public final Path path;

    public BubbleDrawable(float tailHeight, float cornerRadius) {
        this.tailHeight = tailHeight;
        this.cornerRadius = cornerRadius;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        this.paint = paint;
        this.path = new Path();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        RectF rectF = new RectF(rect.left, rect.top, rect.right, rect.bottom - this.tailHeight);
        Path shape = this.path;
        shape.reset();
        shape.addRoundRect(rectF, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        float cx = rectF.centerX();
        // Example: bounds 0,0,100,60 with tailHeight 10 give a body from 0 to 50 and a tail
        // through (40,49), (50,60) and (60,49). Starting the tail base one pixel inside the body
        // leaves no gap between the two shapes.
        shape.moveTo(cx - this.tailHeight, rectF.bottom - 1);
        shape.lineTo(cx, rect.bottom);
        shape.lineTo(cx + this.tailHeight, rectF.bottom - 1);
        shape.close();
        canvas.drawPath(this.path, this.paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the corners and the area beside the tail stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void getOutline(Outline outline) {
        outline.setRoundRect(getBounds().left, getBounds().top, getBounds().right, (int) (getBounds().bottom - this.tailHeight), this.cornerRadius);
    }
}

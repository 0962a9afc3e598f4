/*
 * Composes several drawables into one icon by drawing each into its own cell of the bounds; the
 * children keep their own bounds and are only moved and scaled on the canvas.
 */
package mapsupport;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

/** Up to four icons in one square: one whole, two halves, three as a half and two quarters, four quarters. */
public final class MultiDrawable extends Drawable {
    public final List<Drawable> drawables;

    public MultiDrawable(List<Drawable> drawables) {
        this.drawables = drawables;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A fifth or later drawable is never drawn; an empty list draws nothing.
        int count = Math.min(drawables.size(), 4);
        int midX = bounds.centerX();
        int midY = bounds.centerY();
        for (int i = 0; i < count; i++) {
            // the icons after the first of three, and all of four, take a quarter; else a half or the whole
            boolean quarter = count == 4 || (count == 3 && i > 0);
            boolean right = count == 4 ? i % 2 == 1 : i > 0;
            boolean bottom = count == 4 ? i > 1 : count == 3 && i == 2;
            // Worked for bounds (0,0,100,100) with three icons: the first gets (0,0,50,100), the
            // second (50,0,100,50), the third (50,50,100,100).
            Rect cell = new Rect(count == 1 || !right ? bounds.left : midX, !quarter || !bottom ? bounds.top : midY,
                    count == 1 || right ? bounds.right : midX, !quarter || bottom ? bounds.bottom : midY);
            Drawable drawable = drawables.get(i);
            float scale = quarter ? 0.5f : 1f;
            canvas.save();
            canvas.clipRect(cell);
            canvas.translate(cell.exactCenterX(), cell.exactCenterY());
            canvas.scale(scale, scale);
            // Moves the child's own centre onto the cell centre; with the clip, a child as big as
            // the square shows its middle half in a half cell and is shrunk to fit a quarter.
            canvas.translate(-drawable.getBounds().exactCenterX(), -drawable.getBounds().exactCenterY());
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Reaches every child, including any beyond the four that are drawn.
        for (Drawable drawable : drawables) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable drawable : drawables) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Draws onto an Android Canvas on behalf of the game, using the paint, font and matrix inherited
 * from AbstractGraphics. Images, regions and strings are placed by an anchor bit mask, so a point
 * can mean the left, centre or right edge horizontally and the top, centre or bottom vertically.
 * Clip queries all read the canvas clip into one reused Rect, and the shared paint's style is
 * switched to FILL or STROKE by whichever shape call ran last.
 */
package com.jalrorel.game.artofwar2ol;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class AndroidGraphics extends AbstractGraphics
{
    protected Canvas canvas;
    protected Sprite image;
    private RectF tmpRectF;
    private Rect fillRect;
    private Rect clipBounds;
    
    /**
     * Leaves canvas null, so a canvas must be assigned before any drawing or clip call, or those
     * calls throw NullPointerException.
     */
    public AndroidGraphics() {
        this.canvas = null;
        this.image = null;
        this.tmpRectF = new RectF();
        this.fillRect = new Rect();
        this.clipBounds = new Rect();
        new Path();
        this.image = null;
        this.canvas = null;
    }
    
    /**
     * Wraps the sprite's bitmap in a new Canvas, so every later call draws into that sprite rather
     * than onto the screen.
     */
    public AndroidGraphics(final Sprite image) {
        this.canvas = null;
        this.image = null;
        this.tmpRectF = new RectF();
        this.fillRect = new Rect();
        this.clipBounds = new Rect();
        new Path();
        this.canvas = new Canvas((this.image = image).bitmap);
    }
    
    /**
     * Returns the left edge of the current clip bounds, read into the shared clipBounds rect.
     */
    @Override
    public final int getClipX2() {
        this.canvas.getClipBounds(this.clipBounds);
        return this.clipBounds.left;
    }
    
    @Override
    public final void clipRect(final int x, final int y, final int width, final int height) {
        int clampedWidth = width;
        int clampedHeight = height;
        if (width < 0) {
            clampedWidth = 0;
        }
        if (height < 0) {
            clampedHeight = 0;
        }
        this.canvas.clipRect(x, y, clampedWidth + x, clampedHeight + y, Region.Op.INTERSECT);
    }
    
    // anchor bits: 1 = horizontal centre, 8 = right, 2 = vertical centre, 0x20 = bottom
    @Override
    public final void drawImage(final Sprite imageLoader, final int x, final int y, final int anchor) throws IllegalArgumentException, NullPointerException {
        // The horizontal centre bit is tested before the right bit, so if both are set centring
        // wins; for a 40-pixel-wide image with x = 100 and anchor 1, left becomes 80.
        if (imageLoader != null) {
            int left;
            if ((anchor & 0x1) == 0x1) {
                left = x - (imageLoader.getWidth() >> 1);
            }
            else if ((anchor & 0x8) == 0x8) {
                left = x - imageLoader.getWidth();
            }
            else {
                left = x;
            }
            int top;
            if ((anchor & 0x2) == 0x2) {
                top = y - (imageLoader.getHeight() >> 1);
            }
            else if ((anchor & 0x20) == 0x20) {
                top = y - imageLoader.getHeight();
            }
            else {
                top = y;
            }
            this.canvas.drawBitmap(imageLoader.bitmap, left, top, this.paint);
            return;
        }
        throw new NullPointerException("Image is null");
    }
    
    @Override
    public final void drawRegion(final Sprite imageLoader, final int srcX, final int srcY, final int width, final int height, final int orientation, int x, final int y, final int anchor) throws IllegalArgumentException, NullPointerException {
        if (imageLoader != null) {
            int clampedWidth = width;
            int clampedHeight = height;
            if (width < 0) {
                clampedWidth = 0;
            }
            if (height < 0) {
                clampedHeight = 0;
            }
            applyOrientation(this.transform, orientation);
            this.tmpRectF.set(srcX, srcY, clampedWidth + srcX, clampedHeight + srcY);
            this.transform.mapRect(this.tmpRectF);
            final int drawnWidth = (int) this.tmpRectF.width();
            final int drawnHeight = (int) this.tmpRectF.height();
            if ((anchor & 0x1) == 0x1) {
                x -= drawnWidth >> 1;
            }
            else if ((anchor & 0x8) == 0x8) {
                x -= drawnWidth;
            }
            int top;
            if ((anchor & 0x2) == 0x2) {
                top = y - (drawnHeight >> 1);
            }
            else if ((anchor & 0x20) == 0x20) {
                top = y - drawnHeight;
            }
            else {
                top = y;
            }
            // Move the transformed source region to the destination point
            this.transform.postTranslate(x - this.tmpRectF.left, top - this.tmpRectF.top);
            // The clip is pushed and popped around the draw so that only the mapped source area is
            // shown and the caller's clip is unchanged afterwards.
            this.canvas.save();
            this.canvas.clipRect(x, top, x + this.tmpRectF.width(), top + this.tmpRectF.height(), Region.Op.INTERSECT);
            this.canvas.drawBitmap(imageLoader.bitmap, this.transform, this.paint);
            this.canvas.restore();
            return;
        }
        throw new NullPointerException("src is null");
    }
    
    @Override
    public final void drawString2(final String text, final int x, final int y, final int anchor) {
        Paint.Align align = Paint.Align.LEFT;
        if ((anchor & 0x1) == 0x1) {
            align = Paint.Align.CENTER;
        }
        else if ((anchor & 0x8) == 0x8) {
            align = Paint.Align.RIGHT;
        }
        int baseline;
        if ((anchor & 0x10) == 0x10) {
            baseline = (int)(y - this.font.textPaint.ascent());
        }
        else if ((anchor & 0x20) == 0x20) {
            baseline = (int)(y - this.font.textPaint.descent());
        }
        else {
            baseline = y;
        }
        // The text paint is separate from the shape paint, so the current colour is copied into it
        // on every call.
        this.font.textPaint.setColor(this.paint.getColor());
        this.font.textPaint.setTextAlign(align);
        this.canvas.drawText(text, x, baseline, this.font.textPaint);
    }
    
    @Override
    public final int getClipY2() {
        this.canvas.getClipBounds(this.clipBounds);
        return this.clipBounds.top;
    }
    
    @Override
    public final void setClip(final int x, final int y, final int width, final int height) {
        int clampedWidth = width;
        int clampedHeight = height;
        if (width < 0) {
            clampedWidth = 0;
        }
        if (height < 0) {
            clampedHeight = 0;
        }
        this.canvas.clipRect(x, y, clampedWidth + x, clampedHeight + y, Region.Op.REPLACE);
    }
    
    @Override
    public final int getClipWidth2() {
        this.canvas.getClipBounds(this.clipBounds);
        return this.clipBounds.width();
    }
    
    @Override
    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        if (x1 == x2 && y1 == y2) {
            this.canvas.drawPoint(x1, y1, this.paint);
        }
        else {
            this.canvas.drawLine(x1, y1, x2, y2, this.paint);
        }
    }
    
    @Override
    public final int getClipHeight2() {
        this.canvas.getClipBounds(this.clipBounds);
        return this.clipBounds.height();
    }
    
    @Override
    public final void fillRect(final int x, final int y, final int width, final int height) {
        this.fillRect.set(x, y, x + width, y + height);
        this.paint.setStyle(Paint.Style.FILL);
        this.canvas.drawRect(this.fillRect, this.paint);
    }
    
    @Override
    public final void drawRect(final int x, final int y, final int width, final int height) {
        if (width == 1 || height == 1) {
            this.canvas.drawLine(x, y, x + width, y + height, this.paint);
        }
        else {
            this.paint.setStyle(Paint.Style.STROKE);
            this.fillRect.set(x, y, x + width - 1, y + height - 1);
            this.canvas.drawRect(this.fillRect, this.paint);
        }
    }
}

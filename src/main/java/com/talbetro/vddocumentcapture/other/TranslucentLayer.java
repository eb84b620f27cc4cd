/*
 * Both setters store their values under this view's lock and only request a redraw. onDraw runs on
 * the UI thread under the same lock, so it never reads a guide or list while a setter is replacing
 * it. The frame is a single even-odd path holding the whole view and the guide, so the guide's
 * area is covered twice and stays clear.
 */
package com.talbetro.vddocumentcapture.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talbetro.vddocumentcapture.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Covers the camera preview with a translucent frame that leaves the guide rectangle clear, draws
 * the guide's border in the given color, and circles bright spots. Nothing is drawn before the
 * first drawReference. Coordinates are those of a display of the given size, scaled to this
 * view. Both setters may be called from any thread.
 */
public class TranslucentLayer extends View {
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path framePath = new Path();
    /**
     * Copy of the last guide, in display coordinates; while it is null, onDraw stops before the
     * frame, the border and the bright spots.
     */
    private Rect reference;
    private Point displaySize;
    /**
     * Starts empty, so a draw before any showBrightRects has nothing to loop over.
     */
    private List<Rect> brights = Collections.emptyList();
    private Paint brightPaint;

    public TranslucentLayer(Context context) {
        this(context, null);
    }

    public TranslucentLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setColor(context.getResources().getColor(R.color.vd_document_translucent_frame));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(6f);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * Draws the guide rectangle in color; a null rectangle removes frame and guide.
     */
    public synchronized void drawReference(int color, Rect rect, Point displaySize) {
        // A copy, so changes the caller later makes to its Rect can't move the guide before the
        // redraw.
        this.reference = rect == null ? null : new Rect(rect);
        this.displaySize = displaySize;
        borderPaint.setColor(color);
        // postInvalidate, not invalidate, because callers may be on any thread; the redraw is
        // queued for the UI thread.
        postInvalidate();
    }

    /**
     * Circles each rectangle with paint; an empty list removes them.
     */
    public synchronized void showBrightRects(List<Rect> rects, Paint paint) {
        this.brights = new ArrayList<>(rects);
        this.brightPaint = paint;
        postInvalidate();
    }

    /**
     * The color of the guide's border as last drawn.
     */
    public synchronized int getReferenceColor() {
        return borderPaint.getColor();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (reference == null) {
            return;
        }
        RectF guide = scaled(reference);
        // Reset on every draw, otherwise each onDraw would add two more rectangles to the path.
        framePath.reset();
        framePath.setFillType(Path.FillType.EVEN_ODD);
        framePath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        framePath.addRect(guide, Path.Direction.CW);
        canvas.drawPath(framePath, framePaint);
        canvas.drawRect(guide, borderPaint);
        for (Rect bright : brights) {
            canvas.drawOval(scaled(bright), brightPaint);
        }
    }

    /**
     * Maps display coordinates to view pixels on each axis. With a 1080x1920 display and a 540x960
     * view both factors are 0.5, so (100, 200, 980, 800) becomes (50, 100, 490, 400); with no
     * display size or any zero size the rectangle is used as is.
     */
    private RectF scaled(Rect rect) {
        float sx = 1f;
        float sy = 1f;
        if (displaySize != null && displaySize.x > 0 && displaySize.y > 0 && getWidth() > 0 && getHeight() > 0) {
            sx = (float) getWidth() / displaySize.x;
            sy = (float) getHeight() / displaySize.y;
        }
        return new RectF(rect.left * sx, rect.top * sy, rect.right * sx, rect.bottom * sy);
    }
}

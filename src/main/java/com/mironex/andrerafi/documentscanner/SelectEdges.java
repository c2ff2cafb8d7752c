/*
 * Overlays an editable four-corner outline on the preview: a closed green path through the corners
 * with a circle on each, where the user drags the corner nearest a touch. Corners are kept as
 * fractions of the view size in a shared CornerLocations object and are scaled by the current
 * width and height only when the path is built and drawn. Nothing is drawn until setCorners
 * supplies corners. Each move that stays inside the view edits the object in place and calls
 * setCorners again to rebuild the path and redraw.
 */
package com.mironex.andrerafi.documentscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SelectEdges extends View {

    // to save the line drawn
    Path path;

    // paint used for drawing
    private Paint drawPaint;
    // initial color
    private final int paintColor = Color.GREEN;

    /**
     * Last touch position in fractional units, used to turn each move event into a step.
     */
    private float previousX, previousY;
    /**
     * View size in pixels from onSizeChanged, used to scale fractional corners; both start at zero
     * and are set on the first layout.
     */
    private float h, w;

    /**
     * Guards onDraw, which would otherwise read corners before setCorners has stored any.
     */
    boolean canDraw;
    /**
     * Numbered 1 to 4, matching corner1 to corner4, and chosen on each ACTION_DOWN.
     */
    int cornerBeingDragged;

    CornerLocations cornerLocations;

    // setup initial state and paint
    public SelectEdges(Context context, AttributeSet attrs) {
        super(context, attrs);

        path = new Path();
        canDraw = false;
        cornerBeingDragged = 1;

        // listen for events
        setFocusable(true);
        setFocusableInTouchMode(true);

        setupPaint();
    }

    /**
     * Stores the reference it is given, so later drags change the caller's object too; the path
     * visits corners 1, 2, 3 and 4, then closes back at corner 1.
     */
    public void setCorners(CornerLocations cornerLocations) {
        this.cornerLocations = cornerLocations;
        path = new Path();

        // draw path between corners
        path.moveTo(cornerLocations.corner1x * w, cornerLocations.corner1y * h);
        path.lineTo(cornerLocations.corner2x * w, cornerLocations.corner2y * h);
        path.lineTo(cornerLocations.corner3x * w, cornerLocations.corner3y * h);
        path.lineTo(cornerLocations.corner4x * w, cornerLocations.corner4y * h);
        path.lineTo(cornerLocations.corner1x * w, cornerLocations.corner1y * h);

        // ready to draw
        canDraw = true;

        // Schedules a redraw; postInvalidate can be called from any thread.
        postInvalidate();
    }

    // setup painting tool
    private void setupPaint() {
        drawPaint = new Paint();
        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(5);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.w = w;
        this.h = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw view
        if (canDraw) {
            canvas.drawPath(path, drawPaint);
            // Each corner gets a handle with a 20-pixel radius, drawn with the same stroke paint,
            // so it appears as a ring.
            canvas.drawCircle(cornerLocations.corner1x * w, cornerLocations.corner1y * h, 20, drawPaint);
            canvas.drawCircle(cornerLocations.corner2x * w, cornerLocations.corner2y * h, 20, drawPaint);
            canvas.drawCircle(cornerLocations.corner3x * w, cornerLocations.corner3y * h, 20, drawPaint);
            canvas.drawCircle(cornerLocations.corner4x * w, cornerLocations.corner4y * h, 20, drawPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean toReturn = false;

        // Touches are converted to fractions of the view size so they compare directly with the
        // stored corners; for example, x = 540 on a 1080-wide view gives 0.5.
        float touchX = event.getX() / getWidth();
        float touchY = event.getY() / getHeight();

        // distance from the touch position to each corner
        double d1 = distance(touchX, touchY, cornerLocations.corner1x, cornerLocations.corner1y);
        double d2 = distance(touchX, touchY, cornerLocations.corner2x, cornerLocations.corner2y);
        double d3 = distance(touchX, touchY, cornerLocations.corner3x, cornerLocations.corner3y);
        double d4 = distance(touchX, touchY, cornerLocations.corner4x, cornerLocations.corner4y);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                previousX = touchX;
                previousY = touchY;

                // select closest corner from touch position
                if (d1 <= d2 && d1 <= d3 && d1 <= d4) {
                    cornerBeingDragged = 1;
                } else if (d2 <= d1 && d2 <= d3 && d2 <= d4) {
                    cornerBeingDragged = 2;
                } else if (d3 <= d1 && d3 <= d2 && d3 <= d4) {
                    cornerBeingDragged = 3;
                } else {
                    cornerBeingDragged = 4;
                }
                // Returning true for ACTION_DOWN makes the view receive the following move events
                // of the same gesture.
                toReturn = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Move corner as long as it is in the boundaries of the view
                float changeInX = touchX - previousX;
                float changeInY = touchY - previousY;
                // The previous position advances even when the step is rejected below, so a step
                // that would leave the view is dropped, not deferred.
                previousX = touchX;
                previousY = touchY;

                // validate if new corner positions are within the view boundaries
                switch(cornerBeingDragged) {
                    case 1:
                        // A step is applied only when both new coordinates stay within 0 to 1; for
                        // example, corner1x at 0.95 with a step of 0.1 would reach 1.05, so the
                        // corner stays put.
                        if (cornerLocations.corner1x + changeInX >= 0 && cornerLocations.corner1x + changeInX <= 1
                                && cornerLocations.corner1y + changeInY >= 0 && cornerLocations.corner1y + changeInY <= 1) {
                            cornerLocations.corner1x = cornerLocations.corner1x + changeInX;
                            cornerLocations.corner1y = cornerLocations.corner1y + changeInY;
                            setCorners(cornerLocations);
                        }
                        break;
                    case 2:
                        if (cornerLocations.corner2x + changeInX >= 0 && cornerLocations.corner2x + changeInX <= 1
                                && cornerLocations.corner2y + changeInY >= 0 && cornerLocations.corner2y + changeInY <= 1) {
                            cornerLocations.corner2x = cornerLocations.corner2x + changeInX;
                            cornerLocations.corner2y = cornerLocations.corner2y + changeInY;
                            setCorners(cornerLocations);
                        }
                        break;
                    case 3:
                        if (cornerLocations.corner3x + changeInX >= 0 && cornerLocations.corner3x + changeInX <= 1
                                && cornerLocations.corner3y + changeInY >= 0 && cornerLocations.corner3y + changeInY <= 1) {
                            cornerLocations.corner3x = cornerLocations.corner3x + changeInX;
                            cornerLocations.corner3y = cornerLocations.corner3y + changeInY;
                            setCorners(cornerLocations);
                        }
                        break;
                    case 4:
                        if (cornerLocations.corner4x + changeInX >= 0 && cornerLocations.corner4x + changeInX <= 1
                                && cornerLocations.corner4y + changeInY >= 0 && cornerLocations.corner4y + changeInY <= 1) {
                            cornerLocations.corner4x = cornerLocations.corner4x + changeInX;
                            cornerLocations.corner4y = cornerLocations.corner4y + changeInY;
                            setCorners(cornerLocations);
                        }
                        break;
                }
                toReturn = true;
                break;
            default:
                // Other actions, such as ACTION_UP, return false and change nothing.
                break;
        }
        return toReturn;
    }

    // auxiliary method to calculate distance given two coordinates
    public static double distance(double x1, double y1, double x2, double y2) {
        double deltaX = (x2 - x1);
        double deltaY = (y2 - y1);
        return Math.sqrt((deltaX*deltaX) + (deltaY*deltaY));
    }
}

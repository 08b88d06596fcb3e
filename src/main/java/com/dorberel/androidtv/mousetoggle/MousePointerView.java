/*
 * Keeps the pointer's screen position and draws it. moveBy clamps each move to the screen and asks
 * for a redraw, while AccessService reads the position to place gestures. setPointerActive shows
 * or hides the view, and nothing is drawn while it is hidden.
 */
package com.dorberel.androidtv.mousetoggle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The pointer, drawn as a white dot with a black outline so it shows on any screen. It starts in
 * the middle of the screen and stays hidden until mouse mode is on.
 */
public class MousePointerView extends View {

    private static final float RADIUS = 12f;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * volatile because one thread moves the pointer while the UI thread draws it and the receiver
     * reads it.
     */
    private volatile float pointerX;
    private volatile float pointerY;

    public MousePointerView(Context context) {
        super(context);
        fill.setColor(Color.WHITE);
        outline.setColor(Color.BLACK);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3f);
        DisplayMetrics screen = getResources().getDisplayMetrics();
        // Example: a 1920x1080 screen starts the pointer at (960, 540).
        pointerX = screen.widthPixels / 2f;
        pointerY = screen.heightPixels / 2f;
        setVisibility(GONE);
    }

    public float getPointerX() {
        return pointerX;
    }

    public float getPointerY() {
        return pointerY;
    }

    // Called from MouseToggleHandler's worker thread; keeps the pointer on the screen.
    public void moveBy(float dx, float dy) {
        DisplayMetrics screen = getResources().getDisplayMetrics();
        // Example: on a 1920-wide screen, x 5 moved by -10 becomes 0, and x 1915 moved by 10
        // becomes 1919, the last pixel.
        pointerX = Math.max(0, Math.min(screen.widthPixels - 1, pointerX + dx));
        pointerY = Math.max(0, Math.min(screen.heightPixels - 1, pointerY + dy));
        // Uses postInvalidate rather than invalidate because this does not run on the UI thread.
        postInvalidate();
    }

    public void setPointerActive(boolean active) {
        setVisibility(active ? VISIBLE : GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fill is drawn first, then the outline over its edge.
        canvas.drawCircle(pointerX, pointerY, RADIUS, fill);
        canvas.drawCircle(pointerX, pointerY, RADIUS, outline);
    }
}

/*
 * Runs as an accessibility service that owns a MouseToggleHandler and a MousePointerView overlay,
 * both built in onServiceConnected. Every key goes through onKeyEvent to the handler, which gets
 * the service and the pointer and decides whether the key is consumed. Mouse commands come back as
 * local broadcasts. mouseReceiver reads the pointer's current position and turns each command into
 * a one-stroke gesture there. onServiceConnected must run before any key or broadcast arrives,
 * since both paths use the fields it sets.
 */
package com.dorberel.androidtv.mousetoggle;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service that Android starts once the user turns it on: it filters the
 * remote's keys through MouseToggleHandler, shows the pointer as an overlay and turns the mouse
 * commands into gestures at the pointer.
 */
public class AccessService extends AccessibilityService {

    /**
     * Length in pixels of a scroll swipe for each unit of the command's x or y value.
     */
    private static final float SCROLL_DISTANCE = 300f;
    private MouseToggleHandler handler;
    private MousePointerView pointer;

    private final BroadcastReceiver mouseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("com.dorberel.androidtv.mousetoggle.extra.MOUSE_EXTRA");
            float x = pointer.getPointerX();
            float y = pointer.getPointerY();
            Path path = new Path();
            path.moveTo(x, y);
            if (command.equals("MCS")) {
                // Half the tap timeout keeps the stroke well under the time at which it would stop
                // counting as a tap.
                dispatchStroke(path, ViewConfiguration.getTapTimeout() / 2);
            } else if (command.equals("MCL")) {
                // Twice the long-press timeout makes sure the stroke is held past it.
                dispatchStroke(path, ViewConfiguration.getLongPressTimeout() * 2);
            } else if (command.startsWith("MSL:::")) {
                // "MSL:::x:::y": the signs are already the finger's direction.
                String[] parts = command.split(":::");
                // Example: "MSL:::0:::1" with the pointer at (960, 540) strokes from (960, 540) to
                // (960, 840). With y at 100 and "-1", the end is clamped to 0.
                path.lineTo(Math.max(0, x + Integer.parseInt(parts[1]) * SCROLL_DISTANCE),
                        Math.max(0, y + Integer.parseInt(parts[2]) * SCROLL_DISTANCE));
                dispatchStroke(path, 200);
            }
        }
    };

    /**
     * Sends the path as a single stroke that starts at once and lasts duration ms. No callback is
     * passed, so the gesture's outcome is not observed.
     */
    private void dispatchStroke(Path path, long duration) {
        GestureDescription.Builder gesture = new GestureDescription.Builder();
        gesture.addStroke(new GestureDescription.StrokeDescription(path, 0, duration));
        dispatchGesture(gesture.build(), null, null);
    }

    @Override
    protected void onServiceConnected() {
        handler = new MouseToggleHandler();
        handler.loadPreferences(this);
        pointer = new MousePointerView(this);
        // The overlay is full-screen so the view's coordinates match the screen coordinates used
        // for gestures. It is neither touchable nor focusable, so input still reaches the app
        // beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(pointer, params);
        // Registered last, after pointer exists, because the receiver reads it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mouseReceiver,
                new IntentFilter("com.dorberel.androidtv.mousetoggle.action.MOUSE"));
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Reloaded on each key so a change made on the settings screen counts at once.
        handler.loadPreferences(this);
        // Returning true consumes the key so the foreground app never sees it. Returning false
        // lets it through.
        return handler.handleKeyEvent(this, pointer, event);
    }

    @Override
    public void onDestroy() {
        // pointer is null if the service was never connected, and in that case nothing was added
        // or registered.
        if (pointer != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mouseReceiver);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(pointer);
        }
        super.onDestroy();
    }

    /**
     * Only key events are used; these overrides exist because AccessibilityService requires them.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}

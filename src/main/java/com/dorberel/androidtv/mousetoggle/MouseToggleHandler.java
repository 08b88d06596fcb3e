/*
 * Turns remote-control key events into a pointer mode. handleKeyEvent filters each event, and
 * updateToggleState watches key-up times for an activation gesture. Once the mode is on,
 * handleMouseKey moves the pointer, performs back, or sends text commands through
 * broadcastMouseCommand. D-pad motion runs on a background worker thread, which is replaced on
 * each new D-pad event. workerThread is the state shared between the key-handling thread and the
 * worker.
 */
package com.dorberel.androidtv.mousetoggle;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

public class MouseToggleHandler {

    /**
     * The running worker compares its own id with this field each step and exits once a newer
     * thread has been stored here.
     */
    private volatile Thread workerThread;
    /**
     * Placeholder events give the first duration subtraction an event to read. Each is later
     * replaced by a real key-up event, or a center key-down event.
     */
    private KeyEvent lastDpadDownEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
    private KeyEvent lastVolumeDownEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
    private KeyEvent lastPlayPauseEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    private KeyEvent lastCenterEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
    /**
     * True between a center key-down and its key-up. While it is set, D-pad keys send MSL commands
     * instead of moving the pointer.
     */
    private boolean centerHeld = false;
    private volatile boolean mouseActive = false;
    private volatile boolean useDpadToActivate = false;

    /**
     * Wraps the command in an in-process local broadcast. Any exception is swallowed so that a
     * failed send does not break key handling.
     */
    public static void broadcastMouseCommand(Context con, String command) {
        try {
            Intent mouseIntent = new Intent("com.dorberel.androidtv.mousetoggle.action.MOUSE");
            mouseIntent.putExtra("com.dorberel.androidtv.mousetoggle.extra.MOUSE_EXTRA", command);
            LocalBroadcastManager.getInstance(con).sendBroadcast(mouseIntent);

        } catch (Exception ignored) {

        }

    }

    // Moves the pointer repeatedly with growing speed until a newer worker replaces this one.
    private synchronized void startWorker(final MousePointerView pointer,
                                                 final KeyEvent event) {
        // Interrupting cuts the old worker's sleep short. It exits at its next check, once the
        // field holds the new thread.
        if (workerThread != null && workerThread.isAlive()) workerThread.interrupt();
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                float m = 1.f;
                // A run has 500 steps of 20 ms each, so it lasts about 10 seconds at most. With m
                // growing 5% per step, step 20 moves about 5 × 2.65 ≈ 13 units.
                for (int i = 0; i < 10000 && workerThread != null; i += 20) {
                    if (workerThread.getId() != Thread.currentThread().getId()) return;
                    movePointer(pointer, event, m);
                    m *= 1.05f;
                    try {
                        Thread.sleep(20);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        workerThread.start();
    }

    /**
     * Only key-down events move the pointer. A key-up still starts a worker through
     * handleMouseKey, but that worker moves nothing. By replacing the moving worker, it stops the
     * motion.
     */
    private void movePointer(MousePointerView pointer, KeyEvent event, float multiplier) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    pointer.moveBy(0, multiplier * -5);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    pointer.moveBy(0, multiplier * 5);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    pointer.moveBy(multiplier * -5, 0);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    pointer.moveBy(multiplier * 5, 0);
                    break;
            }
        }
    }

    /**
     * Decides which keys are inspected while the mode is off. D-pad UP and DOWN count only after
     * loadPreferences has set the flag to true.
     */
    private boolean isToggleKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                return useDpadToActivate;
            default:
                return false;
        }
    }
    private void handleMouseKey(final AccessService accessService, final MousePointerView pointer, final KeyEvent event) {
        int action = event.getAction();
        int code = event.getKeyCode();
        boolean isCenterKey = code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER;
        boolean isBackKey = code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_BUTTON_B;
        boolean isChannelKey = code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN;
        boolean isDpad = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT;

        if (isDpad) {
            // The signs are opposite to the key: LEFT gives x = 1 and UP gives y = 1. Holding
            // center and pressing RIGHT therefore sends "MSL:::-1:::0". The command is sent for
            // both key-down and key-up events.
            if (centerHeld) {
                int x = 0;

                if(code == KeyEvent.KEYCODE_DPAD_LEFT)
                    x = 1;
                else if(code == KeyEvent.KEYCODE_DPAD_RIGHT)
                    x = -1;

                int y = 0;

                if(code == KeyEvent.KEYCODE_DPAD_UP)
                    y = 1;
                else if(code == KeyEvent.KEYCODE_DPAD_DOWN)
                    y = -1;
                broadcastMouseCommand(accessService.getApplicationContext(),"MSL:::"+x+":::"+y);

            } else {
                startWorker(pointer, event);
            }
        } else if (isCenterKey) {
            if (action == KeyEvent.ACTION_UP) {
                // Measures how long center was held. Under 500 ms sends "MCS", 500 to 1499 ms
                // sends "MCL", and a longer hold sends nothing.
                long duration = event.getEventTime() - lastCenterEvent.getEventTime();
                if (duration < 500) {
                    broadcastMouseCommand(accessService.getApplicationContext(),"MCS");
                } else if (duration < 1500) {
                    broadcastMouseCommand(accessService.getApplicationContext(), "MCL");
                }
                centerHeld = false;
            } else if (action == KeyEvent.ACTION_DOWN) {
                centerHeld = true;
                lastCenterEvent = event;
            }
        } else if (isBackKey) {
            // The key-down is consumed without action, so back happens once, on release.
            if (action == KeyEvent.ACTION_UP) {
                accessService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            }
        }else if(isChannelKey){

            // CHANNEL_DOWN keeps -1. As in the D-pad case, the command is sent on both down and up
            // events.
            int y = -1;

            if(code == KeyEvent.KEYCODE_CHANNEL_UP)
                y = 1;

            broadcastMouseCommand(accessService.getApplicationContext(),"MSL:::0:::"+y);

        }
    }

    /**
     * Returns true only when this event changed mouseActive. Gestures use key-up times:
     * VOLUME_DOWN then VOLUME_UP within 500 ms, two PLAY_PAUSE releases within 500 ms, or
     * DPAD_DOWN then DPAD_UP within 200 ms. HOME is the only key here that turns the mode off.
     */
    private boolean updateToggleState(KeyEvent event) {
        boolean oldMouse = mouseActive;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HOME:
                    mouseActive = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (useDpadToActivate) {
                        lastDpadDownEvent = event;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (useDpadToActivate) {
                        long duration = event.getEventTime() - lastDpadDownEvent.getEventTime();
                        if (duration < 200) mouseActive = true;
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    lastVolumeDownEvent = event;
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Example: volume-down released at t=1000 and volume-up at t=1300 gives 300 <
                    // 500, so the mode turns on.
                    long volumeDuration = event.getEventTime() - lastVolumeDownEvent.getEventTime();
                    if (volumeDuration < 500) mouseActive = true;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    long playPauseDuration = event.getEventTime() - lastPlayPauseEvent.getEventTime();
                    if (playPauseDuration < 500) {
                        mouseActive = true;
                    }
                    // Stored after the check, so each release is compared with the previous
                    // release.
                    lastPlayPauseEvent = event;
                    break;
            }
        }
        return oldMouse != mouseActive;
    }

    public void loadPreferences(Context con){
        // Until this is called, the flag stays false and the D-pad gesture is ignored.
        useDpadToActivate = SettingsStore.getBoolean(con, "use_dpad_to_activate", false);
    }

    public boolean isMouseActive() {
        return mouseActive;
    }

    public boolean handleKeyEvent(AccessService accessService, MousePointerView pointer, KeyEvent event) {
        // While inactive, only volume and play/pause keys, and D-pad DOWN and UP when
        // use_dpad_to_activate is set, reach the toggle logic; all other keys pass through.
        if (!mouseActive && !isToggleKey(event)) {
            return false;
        }
        boolean toggle = updateToggleState(event);
        // This local copy shadows the field and holds its value after the update.
        boolean mouseActive = isMouseActive();
        // Repeats are swallowed so a held D-pad key does not restart the worker. The motion
        // continues from the first key-down.
        if (mouseActive && event.getRepeatCount() > 0) {
            return true;
        } else if (mouseActive && !toggle) {
            handleMouseKey(accessService, pointer, event);
            return true;
        } else if (mouseActive && toggle) {
            // The event that switched the mode on returns false, so it is not consumed.
            pointer.setPointerActive(true);
            return false;
        } else if (toggle) {
            // Reached only when the mode turns off, which happens on a HOME release. That release
            // is consumed.
            pointer.setPointerActive(false);
            return true;
        }
        // The mode is off and unchanged. Toggle keys that completed no gesture are not consumed.
        return false;
    }
}

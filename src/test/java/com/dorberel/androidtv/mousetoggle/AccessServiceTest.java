/*
 * Robolectric tests that drive AccessService through onKeyEvent with synthetic key events. They
 * check the pointer overlay's visibility and position, the global actions performed and the
 * gestures dispatched. Each test starts from a connected service and the pointer view it added to
 * the window manager. Key times are set by hand, so gaps between presses are exact and do not
 * depend on the real clock. The one exception is pointer motion, which runs on its own thread, so
 * that test sleeps.
 */
package com.dorberel.androidtv.mousetoggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.RectF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AccessServiceTest {

    private AccessService service;
    private MousePointerView pointer;

    @Before
    public void connect() {
        // create alone does not connect an accessibility service, so onServiceConnected is called
        // by hand to build the handler and add the overlay.
        service = Robolectric.buildService(AccessService.class).create().get();
        service.onServiceConnected();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // The pointer is the only view the service adds, so it is the first one.
        pointer = (MousePointerView) windows.getViews().get(0);
    }

    private boolean key(int code, int action, long time) {
        return service.onKeyEvent(new KeyEvent(time, time, action, code, 0));
    }

    /**
     * Returns only the result for the release.
     */
    private boolean press(int code, long downTime, long upTime) {
        key(code, KeyEvent.ACTION_DOWN, downTime);
        return key(code, KeyEvent.ACTION_UP, upTime);
    }

    private void turnMouseOn() {
        press(KeyEvent.KEYCODE_VOLUME_DOWN, 10_000, 10_050);
        press(KeyEvent.KEYCODE_VOLUME_UP, 10_200, 10_300);
        assertEquals(View.VISIBLE, pointer.getVisibility());
    }

    private List<GestureDispatch> gestures() {
        // Idling the main looper delivers any queued local broadcasts, so mouseReceiver has
        // dispatched its gestures before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(service).getGesturesDispatched();
    }

    private static RectF bounds(GestureDispatch gesture) {
        RectF bounds = new RectF();
        // A one-point path has zero-size bounds at that point, while a swipe's bounds span its two
        // ends.
        gesture.description().getStroke(0).getPath().computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void volumeDownThenUpWithin500msShowsPointerAndHomeHidesIt() {
        assertEquals(View.GONE, pointer.getVisibility());
        // These releases are 500 ms apart, which is too slow. The false results show volume keys
        // still reach the system.
        press(KeyEvent.KEYCODE_VOLUME_DOWN, 10_000, 10_050);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP, 10_400, 10_550));
        assertEquals(View.GONE, pointer.getVisibility());
        // These releases are 499 ms apart, which turns mouse mode on.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN, 11_000, 11_050));
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP, 11_400, 11_549));
        assertEquals(View.VISIBLE, pointer.getVisibility());
        press(KeyEvent.KEYCODE_HOME, 12_000, 12_050);
        assertEquals(View.GONE, pointer.getVisibility());
    }

    @Test
    public void twoPlayPauseReleasesWithin500msShowPointer() {
        // Two releases of the same key, 400 ms apart, also count, and both presses are passed on.
        assertFalse(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 10_000, 10_050));
        assertEquals(View.GONE, pointer.getVisibility());
        assertFalse(press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 10_400, 10_450));
        assertEquals(View.VISIBLE, pointer.getVisibility());
    }

    @Test
    public void heldDpadMovesPointerUntilReleased() throws InterruptedException {
        turnMouseOn();
        float startX = pointer.getPointerX();
        float startY = pointer.getPointerY();
        // Arrows are consumed in mouse mode.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN, 11_000));
        // Real sleeps are needed because the pointer moves on a worker thread by wall time, not by
        // the key times.
        Thread.sleep(200);
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP, 11_200));
        // After release, 60 ms lets any step already under way finish. The further 100 ms wait
        // then shows the pointer has stopped.
        Thread.sleep(60);
        float stoppedX = pointer.getPointerX();
        assertTrue(stoppedX < startX);
        assertEquals(startY, pointer.getPointerY(), 0f);
        Thread.sleep(100);
        assertEquals(stoppedX, pointer.getPointerX(), 0f);
    }

    @Test
    public void backInMouseModeGoesBack() {
        turnMouseOn();
        // BACK is consumed, and the one-entry list shows the press leads to exactly one back
        // action.
        assertTrue(press(KeyEvent.KEYCODE_BACK, 11_000, 11_050));
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void centerPressTapsOrLongPressesAtPointerByItsLength() {
        turnMouseOn();
        // Presses of 100, 800 and 1500 ms dispatch just two gestures, one shorter and one longer
        // than the long-press timeout, both single points at the pointer.
        press(KeyEvent.KEYCODE_DPAD_CENTER, 11_000, 11_100);
        press(KeyEvent.KEYCODE_DPAD_CENTER, 12_000, 12_800);
        press(KeyEvent.KEYCODE_DPAD_CENTER, 14_000, 15_500);
        List<GestureDispatch> dispatched = gestures();
        assertEquals(2, dispatched.size());
        long longPress = ViewConfiguration.getLongPressTimeout();
        assertTrue(dispatched.get(0).description().getStroke(0).getDuration() < longPress);
        assertTrue(dispatched.get(1).description().getStroke(0).getDuration() > longPress);
        for (GestureDispatch gesture : dispatched) {
            assertEquals(new RectF(pointer.getPointerX(), pointer.getPointerY(), pointer.getPointerX(), pointer.getPointerY()), bounds(gesture));
        }
    }

    @Test
    public void scrollKeysSwipeFromPointerInFingerDirection() {
        turnMouseOn();
        float x = pointer.getPointerX();
        float y = pointer.getPointerY();
        // The center key held down produces no gesture of its own; the two gestures come from
        // DPAD_UP and CHANNEL_DOWN.
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, 11_000);
        key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN, 11_100);
        key(KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.ACTION_DOWN, 11_200);
        List<GestureDispatch> dispatched = gestures();
        assertEquals(2, dispatched.size());
        // The first swipe spans 300 pixels below the pointer. The second spans 300 above it, cut
        // at 0 as the receiver does.
        assertEquals(new RectF(x, y, x, y + 300), bounds(dispatched.get(0)));
        assertEquals(new RectF(x, Math.max(0, y - 300), x, y), bounds(dispatched.get(1)));
    }

    @Test
    public void dpadDownThenUpShowsPointerOnlyWhileTheBoxIsTicked() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The checkbox is the activity's whole content view, so it is the content frame's first
        // child. Clicking it stores true.
        CheckBox useDpad = (CheckBox) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(useDpad.isChecked());
        useDpad.performClick();

        // With the box ticked, a pair 200 ms apart leaves the pointer hidden, while a pair 100 ms
        // apart shows it. The DPAD keys still pass through.
        assertFalse(press(KeyEvent.KEYCODE_DPAD_DOWN, 10_000, 10_050));
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP, 10_200, 10_250));
        assertEquals(View.GONE, pointer.getVisibility());
        assertFalse(press(KeyEvent.KEYCODE_DPAD_DOWN, 11_000, 11_050));
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP, 11_100, 11_150));
        assertEquals(View.VISIBLE, pointer.getVisibility());

        press(KeyEvent.KEYCODE_HOME, 12_000, 12_050);
        // HOME hides the pointer. Unticking the box then stores false, and the same 100 ms pair no
        // longer shows the pointer because the service reloads the setting on each key.
        useDpad.performClick();
        assertFalse(press(KeyEvent.KEYCODE_DPAD_DOWN, 13_000, 13_050));
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP, 13_100, 13_150));
        assertEquals(View.GONE, pointer.getVisibility());
    }
}

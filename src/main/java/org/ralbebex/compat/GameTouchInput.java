/*
 * Intercepts touchscreen events on a TouchpadView before the pad sees them and decides, per
 * gesture, whether the pad handles the touch or this listener swallows it. In direct mode with
 * game controls on, a single finger that moves past the touch slop becomes relative mouse motion
 * sent through the server's WinHandler, while a short tap still reaches the pad. Touches that
 * start outside the game viewport are swallowed. State lasts for one gesture: it starts at
 * ACTION_DOWN, and once consumeGesture is set every later event up to UP or CANCEL returns true
 * without reaching the pad. The mode setters cancel the pad's gesture first, so switching modes
 * mid-gesture never carries look state over.
 */
package org.ralbebex.compat;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.winlator.renderer.GLRenderer;
import com.winlator.widget.TouchpadView;
import com.winlator.winhandler.WinHandler;
import com.winlator.xserver.ScreenInfo;
import com.winlator.xserver.XServer;

import java.util.function.BooleanSupplier;

/** Owns game/mouse routing and prevents relative-look setup from leaking into mouse mode. */
final class GameTouchInput implements View.OnTouchListener {
    private final TouchpadView pad;
    private final GLRenderer renderer;
    private final ScreenInfo screen;
    private final XServer server;
    private final int touchSlop;
    private boolean direct, gameControls;
    /**
     * Id of the finger tracked as a look candidate, or -1 when no single-finger look is possible.
     */
    private int pointer = -1;
    /**
     * Touch-down point, the last point already turned into mouse motion, and the fractional motion
     * not yet sent as whole units.
     */
    private float startX, startY, lastX, lastY, remainderX, remainderY;
    /**
     * locked is read from the capture probe once at touch-down and holds for the whole gesture.
     */
    private boolean looking, multipleFingers, locked, outside, consumeGesture, gestureActive;
    private BooleanSupplier captureProbe;

    GameTouchInput(TouchpadView pad, ScreenInfo screen, GLRenderer renderer, XServer server, boolean direct) {
        this.screen = screen; this.renderer = renderer; this.pad = pad; this.server = server;
        touchSlop = ViewConfiguration.get(pad.getContext()).getScaledTouchSlop();
        setDirect(direct); pad.setOnTouchListener(this);
    }

    void setDirect(boolean enabled) {
        // Reapplies the pad's cursor mode even when nothing changed; only a real change cancels
        // the gesture and clears finger state.
        if (direct == enabled) { pad.setMoveCursorToTouchpoint(enabled); return; }
        cancel(); direct = enabled; multipleFingers = false; outside = false; pad.setMoveCursorToTouchpoint(enabled);
    }

    void setGameControls(boolean enabled) {
        if (gameControls == enabled) return;
        cancel(); gameControls = enabled;
    }

    void setCaptureProbe(BooleanSupplier probe) { captureProbe = probe; }

    void updateMode(boolean cameraPlayer, boolean controlsVisible, boolean keyboardVisible, boolean cursorVisible) {
        // A visible keyboard always disables game controls. Otherwise visible controls enable
        // them, and so does a camera player while the cursor is hidden.
        setGameControls(!keyboardVisible && (controlsVisible || (cameraPlayer && !cursorVisible)));
    }

    void cancel() {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        try { pad.onTouchEvent(cancel); } finally { cancel.recycle(); }
        // resetLook clears consumeGesture, so it must run before consumeGesture is set here: a
        // gesture still in progress when the mode changes is swallowed until its UP or CANCEL.
        multipleFingers = false; outside = false; resetLook(); consumeGesture = gestureActive;
    }

    private void resetLook() {
        locked = false; consumeGesture = false; looking = false; pointer = -1; remainderX = remainderY = 0;
    }

    private void cancelPad(View view, MotionEvent event) {
        // Copies the live event so the pad receives the cancel with the same pointers and
        // coordinates; the copy is recycled in finally.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        try { view.onTouchEvent(cancel); } finally { cancel.recycle(); }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Other sources return false, so the pad's default handling runs for them.
        if (!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) { resetLook(); gestureActive = true; }
        if (consumeGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                gestureActive = false; resetLook();
            }
            return true;
        }
        // Outside direct mode the pad handles everything; only the end of the gesture is tracked,
        // so cancel() knows whether there is anything left to swallow.
        if (!direct) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) gestureActive = false;
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            outside = !inside(view, event); multipleFingers = false;
            if (gameControls && !outside) {
                locked = captureProbe != null && captureProbe.getAsBoolean();
                pointer = event.getPointerId(0); lastX = startX = event.getX(); lastY = startY = event.getY();
            }
        }
        if (outside) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                outside = false;
                gestureActive = false;
            }
            return true;
        }

        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            multipleFingers = true;
            // A second finger during a look ends the look and swallows the rest of the gesture.
            // Before a look starts, dropping the pointer hands the multi-finger gesture to the
            // pad.
            if (looking) { resetLook(); consumeGesture = true; return true; }
            pointer = -1;
        }

        if ((action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)
                && pointer >= 0 && !multipleFingers) {
            int index = event.findPointerIndex(pointer);
            // The tracked finger is gone: cancel the pad so the cursor does not jump,
            // and swallow the rest of the gesture unless this is already its UP.
            if (index < 0) {
                cancelPad(view, event);
                resetLook();
                consumeGesture = action != MotionEvent.ACTION_UP;
                gestureActive = consumeGesture;
                return true;
            }
            float x = event.getX(index), y = event.getY(index);
            float dx = x - startX, dy = y - startY;
            float distanceSquared = dx * dx + dy * dy;
            // Squared distances avoid a square root on every move. When the slop is crossed, the
            // pad's gesture is cancelled and lastX/lastY move onto the slop circle, so only motion
            // beyond it is sent: slop 8, dx 6, dy 8 gives 100 > 64 and scale 0.8, so the start
            // moves by (4.8, 6.4) and the first delta covers the remaining (1.2, 1.6).
            if (!looking && distanceSquared > touchSlop * touchSlop) {
                cancelPad(view, event);
                float scale = touchSlop / (float) Math.sqrt(distanceSquared);
                lastX = startX + dx * scale; lastY = startY + dy * scale; looking = true;
            }
            if (looking) {
                float[] delta = pad.computeDeltaPoint(lastX, lastY, x, y);
                remainderX += delta[0]; remainderY += delta[1];
                // The cast truncates toward zero and keeps the fraction for later moves: a
                // remainder of 2.7 sends 2 and keeps 0.7, and -1.5 sends -1 and keeps -0.5.
                int moveX = (int) remainderX, moveY = (int) remainderY;
                remainderX -= moveX; remainderY -= moveY;
                WinHandler handler = server.getWinHandler();
                // 1 is the relative mouse-move flag.
                if (handler != null && (moveX != 0 || moveY != 0)) handler.mouseEvent(1, moveX, moveY, 0);
                lastX = x; lastY = y;
                if (action == MotionEvent.ACTION_UP) { gestureActive = false; resetLook(); }
                return true;
            }
            // Moves still inside the slop are kept from the pad.
            if (action == MotionEvent.ACTION_MOVE) return true;
            // With capture locked, a tap inside the viewport goes to the pad with
            // move-to-touchpoint switched off, so it acts at the current cursor instead of moving
            // it there; finally restores the direct setting.
            if (locked && inside(view, event)) {
                gestureActive = false; resetLook();
                pad.setMoveCursorToTouchpoint(false);
                try { pad.onTouchEvent(event); } finally { pad.setMoveCursorToTouchpoint(direct); }
                return true;
            }
        }

        // Touch-up must reset the route before TouchpadView can perform a tap.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean wasLooking = looking;
            gestureActive = false;
            resetLook();
            // While looking, only a CANCEL reaches this point, and it is not passed to the pad.
            if (wasLooking) return true;
        }
        // A single-finger release outside the viewport cancels the pad instead of letting it tap
        // there.
        if (action == MotionEvent.ACTION_UP && !multipleFingers && !inside(view, event)) {
            cancelPad(view, event); return true;
        }
        return false;
    }

    private boolean inside(View view, MotionEvent event) {
        return TouchViewport.contains(event.getX(), event.getY(), view.getWidth(), view.getHeight(),
                screen.width, screen.height, renderer.isFullscreen());
    }
}

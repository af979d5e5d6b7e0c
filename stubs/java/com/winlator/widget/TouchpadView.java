/*
 * Stand-in for Winlator's TouchpadView: turns touches on the view into X pointer input. In direct
 * mode (move cursor to touchpoint) a drag or a tap puts the pointer on the matching point of the X
 * screen (a touch-down alone does not move it); in touchpad mode it moves by the finger's motion. A short tap clicks: one finger the left
 * button, two fingers the right button. The press is sent at once and its release is deferred
 * through org.ralbebex.compat.input.TouchpadReleaseTask, which ACTION_CANCEL cancels by releasing
 * every pending button at once.
 */
package com.winlator.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.winlator.xserver.XServer;

import org.ralbebex.compat.input.TouchpadReleaseTask;

public final class TouchpadView extends View {
    /** A tap is a touch that lasts at most this long and moves less than the touch slop. */
    private static final long TAP_TIMEOUT_MS = 250;
    /** Delay between a tap's press and its release, long enough for the guest to see a click. */
    private static final long RELEASE_DELAY_MS = 50;
    private final XServer xServer;
    private final int touchSlop;
    private boolean moveCursorToTouchpoint;
    private float startX, startY, lastX, lastY;
    private long downTime;
    private int fingers;
    private boolean moved;
    /** Bit n set: button n (0 left, 1 right) was pressed by a tap and its release is pending. */
    private int pendingReleases;
    /** Raised by every cancel, so a release task created before it knows to skip its release. */
    private int cancelEpoch;

    public TouchpadView(Context context, XServer xServer) {
        super(context);
        this.xServer = xServer;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMoveCursorToTouchpoint(boolean enabled) {
        moveCursorToTouchpoint = enabled;
    }

    /** Scale from view pixels to X screen pixels, as the screen is scaled to fit the view. */
    private float scale() {
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return 1f;
        return Math.max((float) xServer.screenInfo.width / width,
                (float) xServer.screenInfo.height / height);
    }

    /** The motion from (lastX, lastY) to (x, y) in X screen pixels. */
    public float[] computeDeltaPoint(float lastX, float lastY, float x, float y) {
        float scale = scale();
        return new float[] { (x - lastX) * scale, (y - lastY) * scale };
    }

    /** Moves the X pointer to the screen point under (x, y); the screen is centred in the view. */
    private void moveToTouchpoint(float x, float y) {
        float scale = scale();
        float left = (getWidth() - xServer.screenInfo.width / scale) / 2f;
        float top = (getHeight() - xServer.screenInfo.height / scale) / 2f;
        xServer.injectPointerMove(Math.round((x - left) * scale), Math.round((y - top) * scale));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                startX = lastX = event.getX();
                startY = lastY = event.getY();
                downTime = event.getEventTime();
                fingers = 1;
                moved = false;
            }
            case MotionEvent.ACTION_POINTER_DOWN -> fingers = Math.max(fingers, event.getPointerCount());
            case MotionEvent.ACTION_MOVE -> {
                float x = event.getX(), y = event.getY();
                float dx = x - startX, dy = y - startY;
                if (dx * dx + dy * dy > touchSlop * touchSlop) moved = true;
                if (fingers == 1) {
                    if (moveCursorToTouchpoint) moveToTouchpoint(x, y);
                    else {
                        float[] delta = computeDeltaPoint(lastX, lastY, x, y);
                        xServer.injectPointerMoveDelta(Math.round(delta[0]), Math.round(delta[1]));
                    }
                }
                lastX = x;
                lastY = y;
            }
            case MotionEvent.ACTION_UP -> {
                if (fingers > 0 && !moved && event.getEventTime() - downTime <= TAP_TIMEOUT_MS) {
                    if (moveCursorToTouchpoint && fingers == 1) moveToTouchpoint(event.getX(), event.getY());
                    click(fingers == 1 ? 0 : 1);
                }
                fingers = 0;
            }
            case MotionEvent.ACTION_CANCEL -> {
                fingers = 0;
                TouchpadReleaseTask.cancel(this);
            }
            default -> {
            }
        }
        return true;
    }

    private void click(int button) {
        xServer.injectPointerButtonPress(button == 0 ? 1 : 3);
        synchronized (this) {
            pendingReleases |= 1 << button;
        }
        postDelayed(TouchpadReleaseTask.create(this, button), RELEASE_DELAY_MS);
    }

    public synchronized int gpCancelEpoch() {
        return cancelEpoch;
    }

    /** Sends the deferred release of button, if it is still pending. */
    public void gpFinishRelease(int button) {
        synchronized (this) {
            if ((pendingReleases & (1 << button)) == 0) return;
            pendingReleases &= ~(1 << button);
        }
        gpSendRelease(button);
    }

    /** Starts a new cancel epoch and hands back the pending buttons, which are no longer pending. */
    public synchronized int gpClearCancelledState() {
        cancelEpoch++;
        int buttons = pendingReleases;
        pendingReleases = 0;
        return buttons;
    }

    public void gpSendRelease(int button) {
        xServer.injectPointerButtonRelease(button == 0 ? 1 : 3);
    }
}

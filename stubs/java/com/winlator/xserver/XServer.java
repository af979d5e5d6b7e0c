/*
 * Stand-in for Winlator's XServer: the X screen's keyboard (the set of pressed keycodes), its
 * pointer (a position kept inside the screen, and pressed buttons), the pointer grab, the relative
 * mouse mode and the WinHandler that talks to the guest. Injected events change that state the way
 * the X server applies them; nothing is drawn.
 */
package com.winlator.xserver;

import com.winlator.winhandler.WinHandler;

import java.util.HashSet;
import java.util.Set;

public final class XServer {
    public final ScreenInfo screenInfo;
    public final GrabManager grabManager = new GrabManager();
    private final WinHandler winHandler;
    private final Set<Byte> pressedKeys = new HashSet<>();
    private int pointerX, pointerY, pointerButtons;
    private boolean relativeMouseMovement;

    public XServer(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
        winHandler = new WinHandler(this);
        // The pointer starts in the centre of the screen.
        pointerX = screenInfo.width / 2;
        pointerY = screenInfo.height / 2;
    }

    public WinHandler getWinHandler() {
        return winHandler;
    }

    /** A key already down stays down once; a release of a key that is up changes nothing. */
    public synchronized void injectKeyPress(XKeycode key) {
        pressedKeys.add(key.id);
    }

    public synchronized void injectKeyRelease(XKeycode key) {
        pressedKeys.remove(key.id);
    }

    public synchronized boolean isKeyPressed(XKeycode key) {
        return pressedKeys.contains(key.id);
    }

    /** Moves the pointer to the point, clamped to the screen: (-5, 900) on 1280x720 gives (0, 719). */
    public synchronized void injectPointerMove(int x, int y) {
        pointerX = Math.max(0, Math.min(screenInfo.width - 1, x));
        pointerY = Math.max(0, Math.min(screenInfo.height - 1, y));
    }

    public synchronized void injectPointerMoveDelta(int dx, int dy) {
        injectPointerMove(pointerX + dx, pointerY + dy);
    }

    /** Buttons are numbered as in X: 1 left, 2 middle, 3 right. */
    public synchronized void injectPointerButtonPress(int button) {
        pointerButtons |= 1 << button;
    }

    public synchronized void injectPointerButtonRelease(int button) {
        pointerButtons &= ~(1 << button);
    }

    public synchronized boolean isPointerButtonPressed(int button) {
        return (pointerButtons & (1 << button)) != 0;
    }

    public synchronized int getPointerX() {
        return pointerX;
    }

    public synchronized int getPointerY() {
        return pointerY;
    }

    public synchronized boolean isRelativeMouseMovement() {
        return relativeMouseMovement;
    }

    public synchronized void setRelativeMouseMovement(boolean relative) {
        relativeMouseMovement = relative;
    }
}

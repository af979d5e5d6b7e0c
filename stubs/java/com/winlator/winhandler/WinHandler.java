/*
 * Stand-in for Winlator's WinHandler, the channel to the helper program inside the guest. Only
 * mouseEvent is kept: flag 1 (relative move) moves the X pointer by dx, dy within the screen.
 * Other flags, and the wheel, have no guest here to reach and are dropped.
 */
package com.winlator.winhandler;

import com.winlator.xserver.XServer;

public final class WinHandler {
    public static final int MOUSEEVENTF_MOVE = 1;
    private final XServer xServer;

    public WinHandler(XServer xServer) {
        this.xServer = xServer;
    }

    public void mouseEvent(int flags, int dx, int dy, int wheel) {
        if ((flags & MOUSEEVENTF_MOVE) != 0) xServer.injectPointerMoveDelta(dx, dy);
    }
}

/*
 * Stand-in for Winlator's InputControlsView: the layer over the X screen that takes touches. It
 * holds the TouchpadView filling it; the host's own on-screen control profiles are not part of it.
 */
package com.winlator.widget;

import android.content.Context;
import android.widget.FrameLayout;

import com.winlator.xserver.XServer;

public final class InputControlsView extends FrameLayout {
    private final TouchpadView touchpadView;

    public InputControlsView(Context context, XServer xServer) {
        super(context);
        touchpadView = new TouchpadView(context, xServer);
        addView(touchpadView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TouchpadView getTouchpadView() {
        return touchpadView;
    }
}

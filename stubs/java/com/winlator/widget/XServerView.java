/*
 * Stand-in for Winlator's XServerView: the SurfaceView the X screen is drawn on, with its renderer.
 */
package com.winlator.widget;

import android.content.Context;
import android.view.SurfaceView;

import com.winlator.renderer.GLRenderer;

public final class XServerView extends SurfaceView {
    private final GLRenderer renderer = new GLRenderer();

    public XServerView(Context context) {
        super(context);
    }

    public GLRenderer getRenderer() {
        return renderer;
    }
}

/*
 * Diagnostic screen that loads the SDL2 and game native libraries, calls nativeProbe, and shows
 * the result in a TextView while logging it under RalbeBexRealLiveProbe. A load or call failure of
 * any kind is shown as "FAIL: " followed by the error.
 */
package org.ralbebex.reallive;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class ProbeActivity extends Activity {
    /**
     * Binds to the libraries loaded in onCreate. Calling it before they load throws
     * UnsatisfiedLinkError, which the Throwable catch reports.
     */
    private static native String nativeProbe();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        String result;
        try {
            System.loadLibrary("SDL2");
            System.loadLibrary("game");
            result = nativeProbe();
        } catch (Throwable error) {
            result = "FAIL: " + error;
        }
        TextView view = new TextView(this);
        view.setTextSize(20);
        view.setPadding(24, 24, 24, 24);
        view.setText(result);
        setContentView(view);
        Log.i("RalbeBexRealLiveProbe", result);
    }
}

/*
 * Stand-in for Winlator's AppUtils, with only showKeyboard: asks the input method to show the
 * system soft keyboard for the activity's window.
 */
package com.winlator.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class AppUtils {
    private AppUtils() {}

    public static void showKeyboard(Activity activity) {
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) return;
        // The focused view receives the typed keys; without one the window's decor view is used.
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        manager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }
}

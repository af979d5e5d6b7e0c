/*
 * Builds an on-screen game overlay inside a FrameLayout: a movement wheel at bottom-left, six
 * action keys at bottom-right, and a full keyboard panel. All of them feed one TouchKeyState,
 * which reports presses and releases to the sink given at construction. Each view turns its own
 * touch events into per-pointer holds on that shared state, so several fingers can hold keys at
 * once. Sizes and margins are recomputed from the container size and display cutout on every
 * layout change. Any visibility change, movement-mode switch or detach first releases every held
 * key.
 */
package org.ralbebex.compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.winlator.xserver.XKeycode;

import java.util.ArrayList;
import java.util.List;

final class TouchControls {
    private static final int BOTTOM_LEFT = Gravity.BOTTOM | Gravity.LEFT;
    private static final int BOTTOM_RIGHT = Gravity.BOTTOM | Gravity.RIGHT;

    /**
     * Parent of the wheel, the six action keys and the keyboard panel; its size, padding and
     * resources drive all layout and dp conversion.
     */
    private final FrameLayout content;
    private final TouchKeyState<XKeycode> keys;
    private final MovementWheel movement;
    /**
     * Fixed six slots filled by addAction in the constructor; updatePositions lays them out as
     * three rows of two, so index i sits in row i / 2, column i % 2.
     */
    private final KeyButton[] actions = new KeyButton[6];
    private final LinearLayout keyboard;
    /**
     * Every KeyButton made by makeKey, action keys and keyboard keys alike, so releaseAll can
     * clear the pressed look of all of them.
     */
    private final List<KeyButton> buttons = new ArrayList<>();
    private boolean controlsVisible;
    private boolean keyboardVisible;
    /**
     * Picks which keys the wheel holds: W/S/A/D when true, arrow keys when false.
     */
    private boolean wasd;

    TouchControls(@NonNull FrameLayout content, @NonNull TouchKeyState.Sink<XKeycode> sink) {
        this.content = content;
        keys = new TouchKeyState<>(sink);
        movement = new MovementWheel(content.getContext());
        keyboard = new LinearLayout(content.getContext());
        // With splitting on, each finger's events go to the child it first touched, so the wheel
        // and an action key can be held at the same time.
        content.setMotionEventSplittingEnabled(true);

        // Starts at zero size; updatePositions sets the real size and margins once the container
        // has been measured.
        content.addView(movement, new FrameLayout.LayoutParams(0, 0, BOTTOM_LEFT));
        // Must run after keys and movement exist, because setWasd calls releaseAll; it also gives
        // the wheel its first content description.
        setWasd(false);

        addAction(0, XKeycode.KEY_ESC, "Esc", false);
        addAction(1, XKeycode.KEY_TAB, "Tab", false);
        addAction(2, XKeycode.KEY_CTRL_L, "Ctrl", false);
        addAction(3, XKeycode.KEY_SHIFT_L, "Shift", false);
        addAction(4, XKeycode.KEY_SPACE, label("Space", "空格"), false);
        addAction(5, XKeycode.KEY_ENTER, label("Enter", "回车"), true);

        keyboard.setOrientation(LinearLayout.VERTICAL);
        keyboard.setMotionEventSplittingEnabled(true);
        keyboard.setClickable(true);
        keyboard.setPadding(dp(4), dp(4), dp(4), dp(4));
        keyboard.setBackground(rounded(0xe9232931, 0x38ffffff, 14));
        content.addView(keyboard, new FrameLayout.LayoutParams(0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        addKeyboardRows();

        // Any size change of the container, such as a rotation, recomputes every child's size and
        // margins.
        content.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updatePositions());
        content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(@NonNull View v) {
            }

            @Override
            public void onViewDetachedFromWindow(@NonNull View v) {
                // Releasing on detach keeps keys from staying held in the sink once the overlay
                // leaves the window.
                releaseAll();
            }
        });
        updatePositions();
        updateVisibility();
    }

    @NonNull
    String label(@NonNull String en, @NonNull String zh) {
        // Only the language of the first configured locale is checked, so any "zh" variant gets
        // the Chinese text and every other language gets English.
        String language = content.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return language.equals("zh") ? zh : en;
    }

    boolean areGameControlsVisible() {
        return controlsVisible;
    }

    boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    boolean isWasd() {
        return wasd;
    }

    void setGameControlsVisible(boolean visible) {
        controlsVisible = visible;
        // Showing or hiding the game controls always closes the keyboard, so the two never show
        // together through this path.
        keyboardVisible = false;
        updateVisibility();
    }

    void toggleKeyboard() {
        keyboardVisible = !keyboardVisible;
        updateVisibility();
    }

    void hideKeyboard() {
        if (keyboardVisible) toggleKeyboard();
    }

    void setWasd(boolean value) {
        // Keys held under the old mode are released before the mode flips; otherwise arrow keys
        // could stay down after switching to WASD.
        releaseAll();
        wasd = value;
        movement.setContentDescription(wasd
                ? label("Movement wheel, WASD", "移动轮盘，WASD")
                : label("Movement wheel, arrow keys", "移动轮盘，方向键"));
    }

    void releaseAll() {
        keys.releaseAll();
        movement.resetTouch();
        // Clears the drawn pressed state only; the key releases themselves come from
        // keys.releaseAll above.
        for (KeyButton button : buttons) button.setPressed(false);
    }

    private void updateVisibility() {
        // Hiding a view mid-press would otherwise leave its keys held, since the hidden view gets
        // no more up events.
        releaseAll();
        // The wheel and action keys show only while game controls are on and the keyboard is
        // closed; the keyboard can still open while game controls are off.
        int visibility = controlsVisible && !keyboardVisible ? View.VISIBLE : View.GONE;
        movement.setVisibility(visibility);
        for (KeyButton button : actions) button.setVisibility(visibility);
        keyboard.setVisibility(keyboardVisible ? View.VISIBLE : View.GONE);
    }

    private void updatePositions() {
        WindowInsets insets = content.getRootWindowInsets();
        // Cutout insets are read only from API level 28 on and only once the view has root insets;
        // otherwise every inset is treated as zero.
        DisplayCutout cutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets != null
                ? insets.getDisplayCutout() : null;
        int leftInset = cutout == null ? 0 : cutout.getSafeInsetLeft();
        int rightInset = cutout == null ? 0 : cutout.getSafeInsetRight();
        int bottomInset = cutout == null ? 0 : cutout.getSafeInsetBottom();
        // Right-side controls are offset by rightInset through their margin, and the wheel by
        // leftInset, so both insets are taken out of the usable width.
        int availableWidth = content.getWidth() - content.getPaddingLeft() - content.getPaddingRight() - leftInset - rightInset;
        int availableHeight = content.getHeight() - content.getPaddingTop() - content.getPaddingBottom() - bottomInset;
        int edge = dp(10);
        int rightMargin = edge + rightInset;
        int bottomMargin = edge + bottomInset;
        int gap = dp(4);
        // Key side is the smallest of 54dp, one sixth of the width left after edges and gaps, and
        // a quarter of the height, never below 1px. For example, at density 2 in a 1600x720 area:
        // min(108, min(1528 / 6 = 254, 180)) = 108px, so action keys are 162x108px.
        int keySize = Math.max(1, Math.min(dp(54), Math.min((availableWidth - edge * 2 - gap * 4) / 6, availableHeight / 4)));
        int actionHeight = keySize;
        int actionWidth = keySize + keySize / 2;
        // Wheel side starts at 58% of the height, clamped to 128..200dp; in the example,
        // round(417.6) = 418 is clamped to 400px.
        int wheelSize = Math.max(dp(128), Math.min(dp(200), Math.round(availableHeight * 0.58f)));
        // It then must fit the height minus edges and leave room for two action columns, so on
        // small screens it can shrink below 128dp; in the example it stays 400px.
        wheelSize = Math.max(1, Math.min(wheelSize, Math.min(availableHeight - edge * 2,
                availableWidth - edge * 2 - actionWidth * 2 - gap * 2)));
        place(movement, wheelSize, wheelSize, edge + leftInset, 0, bottomMargin);

        for (int i = 0; i < actions.length; i++) {
            int row = i / 2;
            int column = i % 2;
            // Action keys use bottom-right gravity, so this is their right margin: column 0 is
            // pushed one key width plus a gap further left, and column 1 sits at the edge.
            int right = rightMargin + (column == 0 ? actionWidth + gap : 0);
            // Row 0 is placed highest: in the example, row 0 gets 20 + 2 * 116 = 252px from the
            // bottom and row 2 gets 20px, putting Space and Enter on the bottom row.
            int bottom = bottomMargin + (2 - row) * (actionHeight + gap);
            place(actions[i], actionWidth, actionHeight, 0, right, bottom);
        }
        // The keyboard is at most 900dp wide and at most two thirds of the height, capped at
        // 290dp. It is centred horizontally, and half of each side inset is used as a margin to
        // shift it away from an uneven cutout.
        place(keyboard, Math.max(1, Math.min(dp(900), availableWidth - edge * 2)),
                Math.max(1, Math.min(dp(290), availableHeight * 2 / 3)), leftInset / 2, rightInset / 2, bottomMargin);
    }

    private void place(@NonNull View view, int width, int height, int left, int right, int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Skipping unchanged params avoids calling setLayoutParams, which would request another
        // layout from inside the layout listener on every pass.
        if (params.width == width && params.height == height && params.leftMargin == left
                && params.rightMargin == right && params.bottomMargin == bottom) return;
        params.width = width;
        params.height = height;
        params.leftMargin = left;
        params.rightMargin = right;
        params.bottomMargin = bottom;
        view.setLayoutParams(params);
    }

    private void addAction(int index, @NonNull XKeycode key, @NonNull String label, boolean highlighted) {
        KeyButton button = makeKey(highlighted, 14);
        // The same text serves as label and content description, so each action key is announced
        // by its label.
        button.bind(key, label, label);
        actions[index] = button;
        content.addView(button, new FrameLayout.LayoutParams(0, 0, BOTTOM_RIGHT));
    }

    private void addKeyboardRows() {
        addRow("Esc F1 F2 F3 F4 F5 F6 F7 F8 F9 F10 F11 F12 Del", XKeycode.KEY_ESC, XKeycode.KEY_F1,
                XKeycode.KEY_F2, XKeycode.KEY_F3, XKeycode.KEY_F4, XKeycode.KEY_F5, XKeycode.KEY_F6,
                XKeycode.KEY_F7, XKeycode.KEY_F8, XKeycode.KEY_F9, XKeycode.KEY_F10, XKeycode.KEY_F11,
                XKeycode.KEY_F12, XKeycode.KEY_DEL);
        addRow("` 1 2 3 4 5 6 7 8 9 0 - = ⌫", XKeycode.KEY_GRAVE, XKeycode.KEY_1, XKeycode.KEY_2,
                XKeycode.KEY_3, XKeycode.KEY_4, XKeycode.KEY_5, XKeycode.KEY_6, XKeycode.KEY_7,
                XKeycode.KEY_8, XKeycode.KEY_9, XKeycode.KEY_0, XKeycode.KEY_MINUS, XKeycode.KEY_EQUAL,
                XKeycode.KEY_BKSP);
        addRow("Tab Q W E R T Y U I O P [ ] \\", XKeycode.KEY_TAB, XKeycode.KEY_Q, XKeycode.KEY_W,
                XKeycode.KEY_E, XKeycode.KEY_R, XKeycode.KEY_T, XKeycode.KEY_Y, XKeycode.KEY_U,
                XKeycode.KEY_I, XKeycode.KEY_O, XKeycode.KEY_P, XKeycode.KEY_BRACKET_LEFT,
                XKeycode.KEY_BRACKET_RIGHT, XKeycode.KEY_BACKSLASH);
        addRow("A S D F G H J K L ; ' Enter", XKeycode.KEY_A, XKeycode.KEY_S, XKeycode.KEY_D,
                XKeycode.KEY_F, XKeycode.KEY_G, XKeycode.KEY_H, XKeycode.KEY_J, XKeycode.KEY_K,
                XKeycode.KEY_L, XKeycode.KEY_SEMICOLON, XKeycode.KEY_APOSTROPHE, XKeycode.KEY_ENTER);
        addRow("Shift Z X C V B N M , . / Shift", XKeycode.KEY_SHIFT_L, XKeycode.KEY_Z, XKeycode.KEY_X,
                XKeycode.KEY_C, XKeycode.KEY_V, XKeycode.KEY_B, XKeycode.KEY_N, XKeycode.KEY_M,
                XKeycode.KEY_COMMA, XKeycode.KEY_PERIOD, XKeycode.KEY_SLASH, XKeycode.KEY_SHIFT_R);
        addRow("Ctrl Alt Space Alt Ctrl ← ↑ ↓ →", XKeycode.KEY_CTRL_L, XKeycode.KEY_ALT_L,
                XKeycode.KEY_SPACE, XKeycode.KEY_ALT_R, XKeycode.KEY_CTRL_R, XKeycode.KEY_LEFT,
                XKeycode.KEY_UP, XKeycode.KEY_DOWN, XKeycode.KEY_RIGHT);
        addRow("Ins Home PgUp PgDn End", XKeycode.KEY_INSERT, XKeycode.KEY_HOME, XKeycode.KEY_PRIOR,
                XKeycode.KEY_NEXT, XKeycode.KEY_END);
    }

    private void addRow(@NonNull String labels, @NonNull XKeycode... keys) {
        LinearLayout row = new LinearLayout(content.getContext());
        row.setMotionEventSplittingEnabled(true);
        // A height of 0 with weight 1 gives every row an equal share of the keyboard height.
        keyboard.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Labels are split on single spaces and paired with keys by index, so each row string
        // needs at least as many space-separated labels as keys are passed.
        String[] parsed = labels.split(" ");
        for (int index = 0; index < keys.length; index++) {
            XKeycode key = keys[index];
            KeyButton button = makeKey(key == XKeycode.KEY_ENTER, 12);
            String label = parsed[index];
            // Space and Enter take localised text instead of their parsed label.
            if (key == XKeycode.KEY_SPACE) label = label("Space", "空格");
            if (key == XKeycode.KEY_ENTER) label = label("Enter", "回车");
            // Backspace shows its glyph label but gets a spoken word as its content description.
            button.bind(key, label, key == XKeycode.KEY_BKSP ? label("Backspace", "退格") : label);
            // Width weights within a row: Space is three units, each Shift one and a half, and
            // every other key one.
            float weight = switch (key) {
                case KEY_SPACE -> 3f;
                case KEY_SHIFT_L, KEY_SHIFT_R -> 1.5f;
                default -> 1f;
            };
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
            params.setMargins(dp(2), dp(2), dp(2), dp(2));
            row.addView(button, params);
        }
    }

    @NonNull
    private KeyButton makeKey(boolean highlighted, int textSize) {
        KeyButton button = new KeyButton(content.getContext());
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Text shrinks in 1sp steps from the given size down to 8sp to fit the computed key size.
        button.setAutoSizeTextTypeUniformWithConfiguration(8, textSize, 1, TypedValue.COMPLEX_UNIT_SP);
        button.setPadding(0, 0, 0, 0);
        // Button's default minimum sizes are zeroed on both the TextView and View setters so the
        // computed sizes are not enlarged.
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setMinimumHeight(0);
        button.setMinimumWidth(0);
        // Removes the press elevation animation, and keeps keys from taking focus away from the
        // game view.
        button.setStateListAnimator(null);
        button.setFocusable(false);

        StateListDrawable regular = new StateListDrawable();
        regular.addState(new int[] { android.R.attr.state_pressed },
                rounded(0xf5426d88, 0xaaffffff, 12));
        regular.addState(new int[] {},
                rounded(highlighted ? 0xdc345671 : 0xbc222b36, 0x60ffffff, 12));
        // The ripple is drawn over the state list, which swaps to a brighter rounded shape while
        // the button is pressed.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30ffffff), regular, null));
        // Clears any theme tint so it does not recolour the custom background.
        button.setBackgroundTintList(null);
        // Registering here is what lets releaseAll reset the pressed look of every key.
        buttons.add(button);
        return button;
    }

    @NonNull
    private GradientDrawable rounded(int color, int stroke, int cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(cornerDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. at density 2.75, dp(10) is 27.5 rounded to 28px.
        return Math.round(value * content.getResources().getDisplayMetrics().density);
    }

    /**
     * Holds one key per finger: a finger down presses it in the shared state under that pointer
     * id, and lifting or sliding off releases it.
     */
    private final class KeyButton extends Button {
        private XKeycode key;

        /**
         * Each key is bound once through bind right after makeKey; onTouchEvent passes key to
         * keys.press as it stands.
         */
        KeyButton(@NonNull Context context) {
            super(context);
        }

        void bind(@NonNull XKeycode key, @NonNull String label, @NonNull String description) {
            this.key = key;
            setText(label);
            setContentDescription(description);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The action index is the pointer that went down or up in a multi-touch event; it is
            // not used for moves.
            int actionIndex = event.getActionIndex();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    // Touches while the view is hidden or its window lacks focus are ignored, but
                    // the event is still consumed.
                    if (!isShown() || !hasWindowFocus()) break;
                    keys.press(event.getPointerId(actionIndex), key);
                }
                case MotionEvent.ACTION_MOVE -> {
                    // Release any finger that slid off this key.
                    for (int index = 0; index < event.getPointerCount(); index++) {
                        float x = event.getX(index);
                        float y = event.getY(index);
                        // Coordinates are local to this button, so any point outside 0..width and
                        // 0..height means the finger left it. The key is released and is not
                        // pressed again if the finger slides back.
                        if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
                            keys.release(event.getPointerId(index));
                        }
                    }
                }
                case MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                        keys.release(event.getPointerId(actionIndex));
                // A cancel releases every key held by the whole overlay, not just this button's.
                case MotionEvent.ACTION_CANCEL -> releaseAll();
            }
            // The pressed look follows the shared state, so it stays lit while any finger, on this
            // or another view, holds the same key.
            setPressed(isShown() && keys.isPressed(key));
            // Every event is consumed and the superclass handler is never called, so touches never
            // trigger performClick.
            return true;
        }

        @Override
        public boolean performClick() {
            // Reached only by non-touch clicks, such as an accessibility click. The tap is skipped
            // while a finger already holds the key, since TouchKeyState.tap checks that.
            super.performClick();
            if (isShown() && hasWindowFocus()) keys.tap(key);
            return true;
        }
    }

    /**
     * Tracks a single finger at a time and turns its offset from the centre into held direction
     * keys under that finger's pointer id.
     */
    private final class MovementWheel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Last direction pressed; it is compared in move to skip unchanged positions and read by
         * onDraw to highlight the active sides.
         */
        private TouchDirection direction = TouchDirection.NEUTRAL;
        /**
         * Id of the finger driving the wheel, or -1 when none; further fingers are ignored while
         * one is tracked.
         */
        private int pointer = -1;

        MovementWheel(@NonNull Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        /**
         * Only clears local tracking; callers release the held keys first, either through
         * keys.release or keys.releaseAll.
         */
        void resetTouch() {
            pointer = -1;
            direction = TouchDirection.NEUTRAL;
            // Lets the parent intercept touches again, undoing the request made when the finger
            // went down.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float cx = width * 0.5f;
            float cy = height * 0.5f;
            // The disc fills 88% of the shorter side, centred.
            float radius = Math.min(width, height) * 0.44f;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(165, 30, 32, 34));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            paint.setColor(0xffe4e4e3);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xaad7754e);
            // Highlight circles are drawn on the active horizontal and vertical sides, so a
            // diagonal lights two of them.
            if (direction.horizontal != 0) {
                float fraction = direction.horizontal < 0 ? 0.18f : 0.82f;
                canvas.drawCircle(width * fraction, cy, width * 0.15f, paint);
            }
            if (direction.vertical != 0) {
                float fraction = direction.vertical < 0 ? 0.19f : 0.81f;
                canvas.drawCircle(cx, height * fraction, width * 0.15f, paint);
            }
            paint.setColor(0xffe4e4e3);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(width * 0.18f);
            canvas.drawText("▲", cx, height * 0.27f, paint);
            canvas.drawText("▼", cx, height * 0.89f, paint);
            // Side arrows are nudged down by 6% of the width to roughly centre the glyphs
            // vertically on the middle line.
            canvas.drawText("◀", width * 0.18f, cy + width * 0.06f, paint);
            canvas.drawText("▶", width * 0.82f, cy + width * 0.06f, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int actionIndex = event.getActionIndex();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    // A second finger landing on the wheel is ignored while one is already
                    // tracked.
                    if (pointer != -1 || !isShown() || !hasWindowFocus()) break;
                    pointer = event.getPointerId(actionIndex);
                    // Stops parents from stealing the gesture while the finger drags across the
                    // wheel.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    // The first direction is applied right at touch-down, so a press off-centre
                    // holds keys at once.
                    move(event, actionIndex);
                }
                case MotionEvent.ACTION_MOVE -> {
                    // If the tracked finger is no longer in the event, its keys are released and
                    // tracking resets, so nothing stays stuck.
                    int index = pointer >= 0 ? event.findPointerIndex(pointer) : -1;
                    if (index >= 0) move(event, index);
                    else if (pointer >= 0) {
                        keys.release(pointer);
                        resetTouch();
                    }
                }
                case MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                    // Only lifting the tracked finger ends the gesture; other fingers going up are
                    // ignored.
                    if (event.getPointerId(actionIndex) == pointer) {
                        keys.release(pointer);
                        resetTouch();
                    }
                }
                // Like the action keys, a cancel releases everything in the overlay.
                case MotionEvent.ACTION_CANCEL -> releaseAll();
            }
            return true;
        }

        private void move(@NonNull MotionEvent event, int index) {
            // The finger's offset from the centre is measured against the view width, which
            // TouchDirection.at uses to scale its dead zone.
            TouchDirection next = TouchDirection.at(
                    event.getX(index) - getWidth() * 0.5f,
                    event.getY(index) - getHeight() * 0.5f,
                    getWidth());
            // Unchanged directions return early, so moves inside one sector send nothing to the
            // sink.
            if (next == direction) return;
            // The finger's whole held set is replaced, e.g. moving from UP to UP_RIGHT in WASD
            // mode keeps W held and adds D; only changed keys reach the sink.
            keys.setPressed(pointer, wasd
                    ? next.keys(XKeycode.KEY_W, XKeycode.KEY_S, XKeycode.KEY_A, XKeycode.KEY_D)
                    : next.keys(XKeycode.KEY_UP, XKeycode.KEY_DOWN, XKeycode.KEY_LEFT, XKeycode.KEY_RIGHT));
            direction = next;
            invalidate();
        }
    }
}

/*
 * Keeps the runtime controls (the compatibility switch and the FPS HUD flag) and the present-mode
 * outcome of the latest launch in a private preferences file, and builds two dialogs over them.
 * mode() derives the run profile from those preferences, and manualStart() passes that profile
 * with the DXVK choice to RuntimeProfile. show() edits the switch and HUD through save(), then
 * asks a GameDisplayActivity host to reapply its display preference. recordPresentation() must run
 * when a launch starts for showInfo() to report on that launch.
 */
package org.ralbebex.compat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** Small, explicit runtime controls stored in the app's runtime preferences. */
final class RuntimeSettings {
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("ralbebex-runtime", Context.MODE_PRIVATE); }
    /**
     * An explicit "compatibility" key wins when present; otherwise a stored "mode" of "standard"
     * counts as on, and a missing "mode" counts as off.
     */
    private static boolean compatibility(SharedPreferences p) {
        return p.contains("compatibility") ? p.getBoolean("compatibility", false) : "standard".equals(p.getString("mode", null));
    }
    static String mode(Context context) {
        SharedPreferences p = prefs(context);
        if (compatibility(p)) return "standard";
        // Once the explicit key exists (here it must be false) or auto_performance is set, the
        // profile is forced to performance and a stored "mode" such as "smooth" is ignored; only
        // with neither present does the "mode" string decide.
        if (p.contains("compatibility") || p.getBoolean("auto_performance", false)) return "performance";
        String v = p.getString("mode", "performance");
        // Unknown stored modes fall back to Performance.
        return "standard".equals(v) || "smooth".equals(v) || "performance".equals(v) ? v : "performance";
    }
    static String dxvkVersion(Context context) { return GraphicsProfile.defaultDxvk(null, false); }
    static boolean manualStart(Context context) { return RuntimeProfile.manualStart(mode(context), dxvkVersion(context)); }
    static boolean hud(Context context) { return prefs(context).getBoolean("hud", false); }
    static boolean forceSysmem(Context context) { return prefs(context).getBoolean("force_sysmem", false); }
    static int targetHz(Context context) { return 90; }
    static boolean vsyncOff(Context context) { return false; }
    static boolean uncap(Context context) { return false; }
    static void save(Context context, boolean compatibility, boolean hud) {
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor editor = p.edit();
        // The key is written only when the choice differs from the effective value, so saving an
        // unchanged dialog creates no key and mode() keeps reading "mode": with "mode" = "smooth"
        // and the box left unchecked, false equals false and smooth survives. auto_performance is
        // always stored as the inverse.
        if (compatibility != compatibility(p))
            editor.putBoolean("compatibility", compatibility)
                    .putBoolean("auto_performance", !compatibility);
        // These three keys are cleared on every save; targetHz, vsyncOff and uncap return fixed
        // values and read none of them.
        editor.putBoolean("hud", hud)
                .remove("target_hz")
                .remove("vsync_off")
                .remove("uncap")
                .apply();
    }
    /** Records the present-mode values actually used by the launch just started. */
    static void recordPresentation(Context c, boolean userSuppressVsync, boolean userUncap,
                                   boolean suppressed, String note) {
        // A null note is stored as an empty string, so presentationReport can test isEmpty without
        // a null check.
        prefs(c).edit().putBoolean("vsync_requested_launch", userSuppressVsync)
                .putBoolean("vsync_applied_launch", suppressed)
                .putBoolean("uncap_requested_launch", userUncap)
                .putString("vsync_reason_launch", note == null ? "" : note).apply();
    }

    private static String presentationReport(Context c, boolean english) {
        SharedPreferences p = prefs(c);
        boolean vRequest = p.getBoolean("vsync_requested_launch", false);
        boolean vDone = p.getBoolean("vsync_applied_launch", false);
        // Three states: not requested shows the game default, requested and applied shows the
        // override, and requested but not applied says so.
        String vLine = !vRequest ? (english ? "Game default" : "跟随游戏")
                : vDone ? (english ? "Off override written" : "已写入关闭覆盖")
                : (english ? "Override not applied" : "对照未应用");
        String note = p.getString("vsync_reason_launch", "");
        boolean uRequest = p.getBoolean("uncap_requested_launch", false);
        // VSync and frame limit go into one DXVK_CONFIG plan, so its one applied flag is the
        // outcome of either override.
        boolean uDone = p.getBoolean("vsync_applied_launch", false);
        String uLine = !uRequest ? (english ? "Game default" : "跟随游戏") : (uDone ? (english ? "Uncap override written" : "已写入解除覆盖") : (english ? "Override not applied" : "对照未应用"));
        // The stored note gets its own line only when it is non-empty.
        return (english ? "VSync at launch: " : "本次启动垂直同步：")
                + vLine + "\n" + (english ? "DXVK frame limit at launch: " : "本次启动 DXVK 限帧：") + uLine
                + (note.isEmpty() ? "" : "\n" + note);
    }

    static void show(Context context) {
        // Any Chinese locale gets Chinese text; every other language gets English.
        boolean zh = Locale.getDefault().getLanguage().equals("zh");
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, e.g. 40 px at density 2.0.
        int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        CheckBox compatible = new CheckBox(context);
        compatible.setText(zh ? "兼容模式" : "Compatibility mode");
        // Starts from the effective value, so a stored "mode" of "standard" shows as checked even
        // without the explicit key.
        compatible.setChecked(compatibility(prefs(context)));
        root.addView(compatible);
        CheckBox hud = new CheckBox(context);
        hud.setText(zh ? "显示帧率" : "Show FPS");
        hud.setChecked(hud(context));
        root.addView(hud);
        TextView note = new TextView(context);
        note.setText(zh ? "兼容模式使用保守的指令转译。关闭后切换到性能档，重启游戏生效。"
                : "Compatibility uses conservative CPU translation. Turn off for Performance. Restart to apply.");
        root.addView(note);

        ScrollView scroll = new ScrollView(context);
        scroll.addView(root);
        new AlertDialog.Builder(context)
                .setTitle(zh ? "运行设置" : "Runtime settings")
                .setView(scroll)
                .setNegativeButton(zh ? "取消" : "Cancel", null)
                .setPositiveButton(zh ? "保存" : "Save", (d, w) -> {
                    save(context, compatible.isChecked(), hud.isChecked());
                    // Only a GameDisplayActivity host reapplies at once; other hosts just persist,
                    // and the note asks for a restart.
                    if (context instanceof GameDisplayActivity) ((GameDisplayActivity) context).applyDisplayPreference();
                }).show();
    }

    /**
     * Joins the LaunchDiagnostics report, the launch presentation report and, under a
     * GameDisplayActivity host, its display-rate report, separated by blank lines.
     */
    static void showInfo(Context context) {
        boolean zh = Locale.getDefault().getLanguage().equals("zh");
        new AlertDialog.Builder(context)
                .setTitle(zh ? "运行信息" : "Runtime information")
                .setMessage(LaunchDiagnostics.performanceReport(context)
                        + "\n\n" + presentationReport(context, !zh)
                        + (context instanceof GameDisplayActivity
                        ? "\n\n" + ((GameDisplayActivity) context).displayRateReport(!zh) : ""))
                .setPositiveButton(zh ? "关闭" : "Close", null)
                .show();
    }
}

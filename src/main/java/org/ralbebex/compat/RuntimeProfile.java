/*
 * The run profile of one launch: the runtime mode the user chose (standard, smooth or
 * performance), the render resolution, the detected GameWorkload and whether the DXVK HUD is
 * wanted. From these it gives the Box64 preset and block size, the Unreal engine arguments and the
 * environment string written into the desktop entry. select refuses values it does not know.
 */
package org.ralbebex.compat;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RuntimeProfile {
    private static final List<String> MODES = Arrays.asList("standard", "smooth", "performance");
    private static final List<String> SCREENS =
            Arrays.asList("800x600", "960x540", "1024x768", "1280x720", "1920x1080");
    private static final List<String> WORKLOADS = Arrays.asList(GameWorkload.NATIVE,
            GameWorkload.UNREAL, GameWorkload.UNITY_MONO, GameWorkload.UNITY_AOT);
    public final String mode, screen, workload;
    public final boolean hud;

    private RuntimeProfile(String mode, String screen, boolean hud, String workload) {
        this.mode = mode; this.screen = screen; this.hud = hud; this.workload = workload;
    }

    /** Example: select("smooth", "1280x720", false, "native"); "1366x768" or mode "fast" throw. */
    public static RuntimeProfile select(String mode, String screen, boolean hud, String workload)
            throws IOException {
        if (!MODES.contains(mode)) throw new IOException("运行档位无效");
        if (!SCREENS.contains(screen)) throw new IOException("分辨率配置无效");
        if (!WORKLOADS.contains(workload)) throw new IOException("游戏类型无效");
        return new RuntimeProfile(mode, screen, hud, workload);
    }

    /** The standard (compatibility) mode waits for the user to press "Start game". */
    public static boolean manualStart(String mode, String dxvkVersion) {
        return "standard".equals(mode);
    }

    /** Winlator's Box64 preset: standard the conservative one, performance the fastest. */
    public String box64Preset() {
        return "standard".equals(mode) ? "STABILITY" : "smooth".equals(mode) ? "INTERMEDIATE" : "PERFORMANCE";
    }

    /** BOX64_DYNAREC_BIGBLOCK: 0 for standard, 1 for smooth, 2 for performance. */
    public int bigblock() {
        return MODES.indexOf(mode);
    }

    /** Unreal games are started on Direct3D 11, which both wrappers provide; others get "". */
    public String gameArguments() {
        return GameWorkload.UNREAL.equals(workload) ? "-dx11" : "";
    }

    /**
     * Space-separated KEY=VALUE text: the given environment first, then this profile's values,
     * which replace same-named ones in place (as in DriverDefaults). Example: performance, native,
     * no HUD, untraced, extra "A=1 BOX64_DYNAREC_BIGBLOCK=0" gives "A=1 BOX64_DYNAREC_BIGBLOCK=2".
     * Unreal adds BOX64_AVX=0; the HUD needs dxvk; tracing adds the Wine channels the display's
     * trace reader follows. Both DXVK versions take the same variables.
     */
    public String environment(boolean dxvk, boolean traced, String extraEnvironment, String dxvkVersion) {
        Map<String, String> values = new LinkedHashMap<>();
        if (extraEnvironment != null) {
            for (String entry : extraEnvironment.split(" +")) {
                int equals = entry.indexOf('=');
                if (equals > 0) values.put(entry.substring(0, equals), entry.substring(equals + 1));
            }
        }
        values.put("BOX64_DYNAREC_BIGBLOCK", Integer.toString(bigblock()));
        if (GameWorkload.UNREAL.equals(workload)) values.put("BOX64_AVX", "0");
        if (hud && dxvk) values.put("DXVK_HUD", "devinfo,fps");
        if (traced) values.put("WINEDEBUG", "+process,+exec");
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (result.length() > 0) result.append(' ');
            result.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return result.toString();
    }
}

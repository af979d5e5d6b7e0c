/*
 * Maps a GPU renderer string and a user-chosen mode to a driver and wrapper pair, either turnip
 * with dxvk or virgl with wined3d, along with the Turnip version to use.
 */
package org.ralbebex.compat;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Chooses the graphics driver and DirectX wrapper for the device. */
public final class GraphicsProfile {
    /**
     * Runs against lowercased text, so "Adreno (TM) 740" yields 740. The lookahead stops a
     * four-digit number from matching on its first three digits.
     */
    private static final Pattern ADRENO = Pattern.compile("\\badreno\\s*(?:\\(tm\\))?\\s*([0-9]{3})(?![0-9])");
    public final String driver, wrapper, turnipVersion;

    private GraphicsProfile(String driver, String wrapper) {
        this(driver, wrapper, "24.1.0");
    }

    private GraphicsProfile(String driver, String wrapper, String turnipVersion) {
        this.driver = driver; this.wrapper = wrapper; this.turnipVersion = turnipVersion;
    }

    public static String turnipVersion(String renderer) {
        String value = renderer == null ? "" : renderer.toLowerCase(Locale.ROOT);
        Matcher matcher = ADRENO.matcher(value);
        if (matcher.find()) {
            int model = Integer.parseInt(matcher.group(1));
            // Only Adreno 7xx gets the newer Turnip version. No match, a null renderer or any
            // other model gets the default.
            if (model >= 700 && model < 800) return "24.3.0";
        }
        return "24.1.0";
    }

    /** Always DXVK 1.10.3; the arguments are not used. */
    public static String defaultDxvk(String renderer, boolean turnipInstalled) {
        return "1.10.3";
    }

    public static GraphicsProfile select(String mode, String renderer, boolean turnipInstalled) throws IOException {
        if ("auto".equals(mode)) {
            String value = renderer == null ? "" : renderer.toLowerCase(Locale.ROOT);
            Matcher matcher = ADRENO.matcher(value);
            // Auto picks turnip only when it is installed and the model is from 600 to 799. An
            // explicit "turnip" mode skips both checks.
            if (turnipInstalled && matcher.find()) {
                int model = Integer.parseInt(matcher.group(1));
                if (model >= 600 && model < 800)
                    return new GraphicsProfile("turnip", "dxvk", turnipVersion(renderer));
            }
            return new GraphicsProfile("virgl", "wined3d");
        }
        if ("turnip".equals(mode))
            return new GraphicsProfile("turnip", "dxvk", turnipVersion(renderer));
        if ("virgl".equals(mode)) return new GraphicsProfile("virgl", "wined3d");
        throw new IOException("通用兼容图形配置无效");
    }

    public String dxvkConfig() {
        return "version=1.10.3,framerate=0,maxDeviceMemory=0";
    }

    /**
     * Only the two listed versions are accepted; anything else, null included, throws.
     */
    public String dxvkConfig(String version) throws IOException {
        if (!"1.10.3".equals(version) && !"2.4.1".equals(version))
            throw new IOException("DXVK 版本无效");
        return "version=" + version + ",framerate=0,maxDeviceMemory=0";
    }
}

/*
 * Builds the text of a desktop-entry launch document that runs a game executable under wine. Each
 * shorter desktop overload fills one more parameter with a default and forwards, ending at the
 * twelve-argument version. That version checks the Turnip version, driver, resolution and EXE
 * path, then combines a RuntimeProfile (screen, Box64 preset, environment, game arguments) with a
 * GraphicsProfile (wrapper and its config). presentation and environmentValue pull DXVK_CONFIG
 * settings out of space-separated environment strings for GuestPresentationPolicy, and its inline
 * config is appended to envVars when applied. All invalid input is reported as IOException.
 */
package org.ralbebex.compat;

import java.io.IOException;
import java.util.Locale;

public final class LaunchProfile {
    private LaunchProfile() {}

    /** Generates the .desktop launch document for a game EXE. */
    public static String desktop(String relativeExePath, String graphicsDriver, String screenSize)
            throws IOException {
        return desktop(relativeExePath, graphicsDriver, screenSize, false);
    }

    public static String desktop(String relativeExePath, String graphicsDriver,
                          String screenSize, boolean traced) throws IOException {
        // Defaults to the "standard" mode with the DXVK HUD off.
        return desktop(relativeExePath, graphicsDriver, screenSize, traced, "standard", false);
    }

    public static String desktop(String relativeExePath, String graphicsDriver,
                          String screenSize, boolean traced,
                          String mode, boolean requestedShowDxvkHud)
            throws IOException {
        return desktop(relativeExePath, graphicsDriver, screenSize, traced,
            mode, requestedShowDxvkHud, "1.10.3");
    }

    public static String desktop(String relativeExePath, String graphicsDriver,
                          String screenSize, boolean traced,
                          String mode, boolean requestedShowDxvkHud,
                          String dxvkVersion) throws IOException {
        return desktop(relativeExePath, graphicsDriver, screenSize, traced,
            mode, requestedShowDxvkHud, dxvkVersion, "24.1.0");
    }

    public static String desktop(String relativeExePath, String graphicsDriver,
                          String screenSize, boolean traced,
                          String mode, boolean requestedShowDxvkHud,
                          String dxvkVersion, String turnipVersion)
            throws IOException {
        return desktop(relativeExePath, graphicsDriver, screenSize, traced,
            mode, requestedShowDxvkHud, dxvkVersion, turnipVersion, "native");
    }

    public static String desktop(String relativeExePath, String graphicsDriver,
                          String screenSize, boolean traced,
                          String mode, boolean requestedShowDxvkHud,
                          String dxvkVersion, String turnipVersion, String workload)
            throws IOException {
        // An empty extra environment adds nothing to the generated variables.
        return desktop(relativeExePath, graphicsDriver, screenSize, traced,
            mode, requestedShowDxvkHud, dxvkVersion, turnipVersion,
            workload, "");
    }

    public static String desktop(String relativeExePath, String graphicsDriver,
                          String screenSize, boolean traced,
                          String mode, boolean requestedShowDxvkHud,
                          String dxvkVersion, String turnipVersion, String workload,
                          String extraEnvironment) throws IOException {
        return desktop(relativeExePath, graphicsDriver, screenSize, traced,
            mode, requestedShowDxvkHud, dxvkVersion, turnipVersion,
            workload, extraEnvironment, false);
    }

    public static String desktop(String relativeExePath, String graphicsDriver,
                          String screenSize, boolean traced,
                          String mode, boolean requestedShowDxvkHud,
                          String dxvkVersion, String turnipVersion, String workload,
                          String extraEnvironment, boolean disablePresentationCap)
            throws IOException {
        return desktop(relativeExePath, graphicsDriver, screenSize, traced,
            mode, requestedShowDxvkHud, dxvkVersion, turnipVersion,
            workload, extraEnvironment, disablePresentationCap, false);
    }

    public static String desktop(String relativeExePath, String graphicsDriver,
                          String screenSize, boolean traced,
                          String mode, boolean requestedShowDxvkHud,
                          String dxvkVersion, String turnipVersion, String workload,
                          String extraEnvironment, boolean disablePresentationCap,
                          boolean raisePresentationCap) throws IOException {
        // Only these two Turnip version strings are accepted, even for the virgl driver, where the
        // version is never written out.
        if (!"24.1.0".equals(turnipVersion) && !"24.3.0".equals(turnipVersion))
            throw new IOException("Turnip 版本无效");
        RuntimeProfile profile = RuntimeProfile.select(
            mode, screenSize, requestedShowDxvkHud, workload);
        GraphicsProfile graphics = GraphicsProfile.select(graphicsDriver, "", false);
        String wrapperConfig = graphics.dxvkConfig(dxvkVersion);
        String screen = profile.screen;
        // Only the virgl and turnip drivers and five fixed resolutions pass. The check uses
        // profile.screen, the resolution RuntimeProfile settled on, not screenSize itself.
        if ((!"virgl".equals(graphicsDriver) && !"turnip".equals(graphicsDriver))
                || (!"800x600".equals(screen) && !"960x540".equals(screen)
                && !"1024x768".equals(screen) && !"1280x720".equals(screen)
                && !"1920x1080".equals(screen)))
            throw new IOException("通用兼容图形或分辨率配置无效");
        // The path must be relative, non-empty and end in .exe in any letter case; for example
        // "Game/Start.EXE" passes and "/Game/a.exe" fails.
        if (relativeExePath == null || relativeExePath.isEmpty()
                || relativeExePath.startsWith("/")
                || !relativeExePath.toLowerCase(Locale.ROOT).endsWith(".exe"))
            throw new IOException("游戏 EXE 路径无效");
        // The -1 limit keeps trailing empty segments, so "dir/" and "a//b.exe" produce an empty
        // part and are rejected.
        for (String part : relativeExePath.split("/", -1)) {
            // Reject path segments and characters that Windows does not accept.
            if (part.isEmpty() || part.equals(".") || part.equals("..")
                    || part.endsWith(" ") || part.endsWith(".")) {
                throw new IOException("游戏 EXE 路径无效");
            }
            for (int i = 0; i < part.length(); ++i) {
                char value = part.charAt(i);
                // Control characters, DEL and the listed reserved characters are rejected one by
                // one; a forward slash never reaches this loop, because it was the split
                // separator.
                if (value < 0x20 || value == 0x7f
                        || "\\:<>\"|?*".indexOf(value) >= 0) {
                    throw new IOException("游戏 EXE 路径无效");
                }
            }
        }

        // The EXE is addressed on drive D:; each backslash is escaped twice
        // and spaces are escaped for the desktop entry.
        String execPath = ("D:\\.\\" + relativeExePath.replace('/', '\\'))
            .replace("\\", "\\\\\\\\").replace(" ", "\\ ");
        // Whether the driver is turnip, the trace flag, extraEnvironment and the DXVK
        // version all shape the variables RuntimeProfile produces.
        String envVars = profile.environment(
            "turnip".equals(graphicsDriver), traced, extraEnvironment, dxvkVersion);
        // Turning the presentation cap off or raising it applies only under turnip; for virgl both
        // flags are passed as false.
        GuestPresentationPolicy.Plan presentation = presentation(
            envVars, extraEnvironment, dxvkVersion,
            disablePresentationCap && "turnip".equals(graphicsDriver),
            raisePresentationCap && "turnip".equals(graphicsDriver));
        // The inline DXVK_CONFIG is appended only when the policy reports it as applied; because
        // environmentValue keeps the last occurrence, anything that later reads envVars sees this
        // appended value.
        if (presentation.applied)
            envVars += " DXVK_CONFIG=" + presentation.inline;
        StringBuilder launch = new StringBuilder();
        // The execArgs line is written only when the profile has game arguments.
        launch.append("[Desktop Entry]\nName=RalbeBex\nExec=wine ")
            .append(execPath).append("\n\n[Extra Data]\ngraphicsDriver=")
            .append(graphicsDriver).append("\nscreenSize=").append(screen)
            .append(profile.gameArguments().isEmpty() ? "" : "\nexecArgs=" + profile.gameArguments())
            .append("\ndxwrapper=").append(graphics.wrapper).append("\n");
        // The driver-version and wrapper-config lines are written only for turnip; wrapperConfig
        // is computed for every driver but used only here.
        if ("turnip".equals(graphicsDriver))
            launch.append("graphicsDriverConfig=version=")
                .append(turnipVersion).append("\n")
                .append("dxwrapperConfig=").append(wrapperConfig).append("\n");
        // The same preset value is written for both box64Preset and box86Preset.
        launch.append("box64Preset=").append(profile.box64Preset())
            .append("\nbox86Preset=").append(profile.box64Preset())
            .append("\nenvVars=").append(envVars).append("\n");
        return launch.toString();
    }

    static GuestPresentationPolicy.Plan presentation(
            String envVars, String immutableExtra, String dxvkVersion, boolean disable) {
        // Same as the five-argument version, with unlimited false.
        return presentation(envVars, immutableExtra, dxvkVersion, disable, false);
    }

    /**
     * Picks the mode from the two flags: with disable it is "off", or "off_uncapped" when
     * unlimited; otherwise "game", or "uncapped". The last argument is null when the extra
     * environment sets a non-empty DXVK_CONFIG_FILE, and an empty string otherwise.
     */
    static GuestPresentationPolicy.Plan presentation(
            String envVars, String immutableExtra, String dxvkVersion,
            boolean disable, boolean unlimited) {
        // DXVK_CONFIG in the generated environment takes precedence over the extra environment.
        String inline = environmentValue(envVars, "DXVK_CONFIG");
        if (inline == null) inline = environmentValue(immutableExtra, "DXVK_CONFIG");
        // The config file is looked up only in the extra environment, not in the generated
        // variables.
        String file = environmentValue(immutableExtra, "DXVK_CONFIG_FILE");
        return GuestPresentationPolicy.plan(
            disable ? (unlimited ? "off_uncapped" : "off")
                : unlimited ? "uncapped" : "game",
            dxvkVersion, inline,
            file != null && !file.isEmpty() ? null : "");
    }

    /**
     * Splits on runs of spaces and returns the value of the last KEY= entry, or null when there is
     * none or environment is null. For example, "A=1 DXVK_CONFIG=x DXVK_CONFIG=y" gives "y", and a
     * bare "DXVK_CONFIG=" gives an empty string.
     */
    private static String environmentValue(String environment, String key) {
        String found = null;
        if (environment != null) {
            for (String entry : environment.split(" +")) {
                if (entry.startsWith(key + "=")) found = entry.substring(key.length() + 1);
            }
        }
        return found;
    }
}

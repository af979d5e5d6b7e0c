/*
 * Builds the DXVK inline config that a guest runs with for a given presentation mode. It returns a
 * Plan holding the possibly extended text, whether the override was applied, and a reason when it
 * was not.
 */
package org.ralbebex.compat;

import java.util.regex.Pattern;

/** Plans DXVK guest vsync and frame-rate overrides. */
public final class GuestPresentationPolicy {
    public static final String GAME = "game";
    public static final String VSYNC_OFF = "off";
    public static final String UNCAPPED = "uncapped";
    public static final String VSYNC_OFF_UNCAPPED = "off_uncapped";
    private static final String OFF_SUFFIX = "dxgi.syncInterval=0;d3d9.presentInterval=0";
    private static final String UNCAP_SUFFIX =
            "dxgi.maxFrameRate=-1;d3d9.maxFrameRate=-1";
    /**
     * A section header is a [ at the start, after a semicolon or after a line break, with optional
     * whitespace before it. In the config file it is any line that starts with [.
     */
    private static final Pattern INLINE_SECTION = Pattern.compile("(?:^|[;\\r\\n])\\s*\\[");
    private static final Pattern FILE_SECTION = Pattern.compile("(?m)^\\s*\\[");

    private GuestPresentationPolicy() {}

    public static final class Plan {
        public final boolean applied;
        public final String inline;
        public final String reason;
        private Plan(boolean applied, String inline, String reason) {
            this.applied = applied; this.inline = inline; this.reason = reason;
        }
    }

    public static boolean supportsOverride(String version) {
        return "2.4.1".equals(version);
    }

    /** Unknown modes, unsupported versions, an unknown config or sectioned configs leave the inline text untouched. */
    public static Plan plan(String mode, String version, String inline, String config) {
        inline = inline == null ? "" : inline;
        if (GAME.equals(mode)) return new Plan(false, inline, "");
        String suffix = VSYNC_OFF.equals(mode) ? OFF_SUFFIX
                : UNCAPPED.equals(mode) ? UNCAP_SUFFIX
                : VSYNC_OFF_UNCAPPED.equals(mode)
                        ? OFF_SUFFIX + ';' + UNCAP_SUFFIX : null;
        if (suffix == null) return new Plan(false, inline, "客体垂直同步选项无效");
        if (!supportsOverride(version)) return new Plan(false, inline, "客体呈现实验需要 DXVK 2.4.1");
        // A null config means the guest config is not yet known; an empty config is accepted.
        if (config == null) return new Plan(false, inline, "尚未确认客体配置，未应用呈现实验");
        if (INLINE_SECTION.matcher(inline).find()
                || FILE_SECTION.matcher(config).find())
            return new Plan(false, inline, "分节配置暂不支持客体呈现实验");
        // Appending is idempotent: inline "a=1" with mode off becomes
        // "a=1;dxgi.syncInterval=0;d3d9.presentInterval=0", and a second call leaves it unchanged.
        // An empty inline becomes just the suffix.
        if (!(inline.equals(suffix) || inline.endsWith(";" + suffix)))
            inline = inline + (inline.isEmpty() ? "" : ";") + suffix;
        return new Plan(true, inline, "");
    }
}

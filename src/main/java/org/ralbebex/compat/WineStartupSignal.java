/*
 * Turns one lowercased, trimmed guest output line into a short, stable startup signal name, or null.
 * classifyLoaderError knows the errors of the Wine loader that stop a game before it runs and is
 * always consulted; classify knows other startup messages and is consulted only while tracing.
 * Both return null for every line that GameDisplayActivity.recordGuestSignal checks after them
 * (kernel32, working directory and "failed to start" lines, native-trace, proot and Box64 banner
 * lines, Wine process and exec traces), so those keep their own signals. Signal names carry only
 * fixed words and digits or hex codes taken from the line, never paths or names.
 */
package org.ralbebex.compat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WineStartupSignal {
    /** "wine: unhandled exception 0xc0000005 at address ..." gives "wine-exception-c0000005". */
    private static final Pattern EXCEPTION =
            Pattern.compile("^wine: unhandled exception (?:0x)?([0-9a-f]{8})\\b");
    /** "wine: unhandled page fault on read access to ..." gives "wine-page-fault-read". */
    private static final Pattern PAGE_FAULT =
            Pattern.compile("^wine: unhandled page fault on (read|write|execute) access\\b");

    private WineStartupSignal() {}

    static String classifyLoaderError(String line) {
        if (line.startsWith("wine: could not load ntdll")) return "wine-ntdll-load-failed";
        if (line.startsWith("wine: could not exec wineserver")) return "wine-wineserver-exec-failed";
        if (line.startsWith("wine: could not exec the wine loader")) return "wine-loader-exec-failed";
        if (line.startsWith("wine: '") && line.endsWith("is not owned by you"))
            return "wine-prefix-not-owned";
        if (line.startsWith("wine: chdir to ")) return "wine-prefix-chdir-failed";
        if (line.startsWith("preloader: warning: failed to reserve range"))
            return "wine-preloader-reserve-failed";
        if (line.contains("err:module:import_dll") && line.contains(" not found"))
            return "wine-import-dll-missing";
        if (line.contains("err:module:") && line.contains("failed to initialize"))
            return "wine-dll-init-failed";
        Matcher matcher = EXCEPTION.matcher(line);
        if (matcher.find()) return "wine-exception-" + matcher.group(1);
        matcher = PAGE_FAULT.matcher(line);
        if (matcher.find()) return "wine-page-fault-" + matcher.group(1);
        return null;
    }

    static String classify(String line) {
        if (line.contains("err:winediag:nodrv_createwindow")) return "wine-window-driver-missing";
        if (line.contains("x11drv") && line.contains("can't open display"))
            return "wine-x11-display-failed";
        if (line.contains("err:vulkan:")) return "wine-vulkan-error";
        if (line.contains("err:d3d")) return "wine-d3d-error";
        if (line.startsWith("error loading needed lib")) return "box64-library-missing";
        return null;
    }
}

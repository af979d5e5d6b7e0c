/*
 * Normalizes a space-separated KEY=VALUE environment string. It drops one specific heap override
 * value and rebuilds the comma-separated TU_DEBUG flags so that "sysmem" appears exactly once, at
 * the end, when requested. Variables keep their first-seen order.
 */
package org.ralbebex.compat;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DriverDefaults {
    private DriverDefaults() {}

    /**
     * Rebuilds a space-separated KEY=VALUE environment, keeping unrelated tokens
     * and managing only the "sysmem" flag inside TU_DEBUG.
     */
    public static String environment(String base, boolean sysmem) {
        Map<String, String> values = new LinkedHashMap<>();
        if (base != null) {
            // Splitting on runs of spaces gives an empty first token after a leading space. That
            // token, and any without '=' or starting with '=', is dropped. A repeated key keeps
            // its first position but takes the last value, so "A=1 A=2" becomes "A=2".
            for (String entry : base.split(" +")) {
                int equals = entry.indexOf('=');
                if (equals > 0) {
                    values.put(entry.substring(0, equals), entry.substring(equals + 1));
                }
            }
        }
        // The key is removed only when its value is exactly "4096".
        if ("4096".equals(values.get("TU_OVERRIDE_HEAP_SIZE"))) {
            values.remove("TU_OVERRIDE_HEAP_SIZE");
        }
        String debug = values.get("TU_DEBUG");
        StringBuilder flags = new StringBuilder();
        if (debug != null) {
            // Empty flags and every existing "sysmem" are dropped, and the order is kept. With
            // sysmem true, "a,,sysmem,b" becomes "a,b,sysmem"; with it false, it becomes "a,b".
            for (String flag : debug.split(",")) {
                if (!flag.isEmpty() && !"sysmem".equals(flag)) {
                    if (flags.length() > 0) flags.append(',');
                    flags.append(flag);
                }
            }
        }
        if (sysmem) {
            if (flags.length() > 0) flags.append(',');
            flags.append("sysmem");
        }
        // When no flags remain, TU_DEBUG is removed rather than left empty.
        if (flags.length() > 0) {
            values.put("TU_DEBUG", flags.toString());
        } else {
            values.remove("TU_DEBUG");
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (result.length() > 0) result.append(' ');
            result.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return result.toString();
    }
}

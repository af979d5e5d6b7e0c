/*
 * Resets a container's stored DXVK revision through reflection on the given object's getExtra,
 * putExtra and saveData methods. Reflection failures and exceptions from those methods propagate
 * to the caller.
 */
package org.ralbebex.compat;

import java.io.IOException;
import java.lang.reflect.Method;

public final class DxvkRuntimeRevision {
    private static final String KEY = "gamepacker_dxvk1103_revision";

    private DxvkRuntimeRevision() {}

    /**
     * When the stored DXVK 1.10.3 revision differs from the expected one, clears
     * the dxwrapper setting, records the new revision and saves the container.
     * Returns true only when the stored data was changed.
     */
    public static boolean synchronize(Object container, String wrapper,
            String dxvkVersion, String revision) throws Exception {
        // Any other version pair returns false before the revision is checked or anything is
        // touched.
        if (!"dxvk".equals(wrapper) || !"1.10.3".equals(dxvkVersion)) return false;
        // The revision must be exactly 64 lowercase hex characters, or an IOException is thrown
        // before anything is read or written.
        if (revision == null || !revision.matches("[0-9a-f]{64}")) {
            throw new IOException("DXVK 修复版本记录无效");
        }
        Method get = container.getClass().getMethod("getExtra", String.class);
        String expected = "default-dxvk1:" + revision;
        // A stored value that is missing, or that is not this exact string, compares unequal and
        // leads to the reset.
        if (expected.equals(get.invoke(container, KEY))) return false;
        Method put = container.getClass().getMethod("putExtra", String.class, Object.class);
        put.invoke(container, "dxwrapper", "");
        put.invoke(container, KEY, expected);
        // saveData runs after both puts, so the cleared wrapper and the new marker are persisted
        // together.
        container.getClass().getMethod("saveData").invoke(container);
        return true;
    }
}

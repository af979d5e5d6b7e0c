/*
 * Rules the launch step rests on: the Turnip environment defaults, the graphics choice, the run
 * profile and the desktop entry with its presentation plan.
 */
package org.ralbebex.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class LaunchRulesTest {
    @Test public void driverDefaultsManageHeapAndSysmem() {
        // In this input a later A=2 replaces A=1, the entries "=x" and "junk" are dropped, and the
        // empty TU_DEBUG item disappears. With the flag true, TU_OVERRIDE_HEAP_SIZE is removed and
        // sysmem sits last in TU_DEBUG.
        assertEquals("A=2 TU_DEBUG=a,b,sysmem",
                DriverDefaults.environment(" A=1 =x junk TU_DEBUG=a,,sysmem,b A=2 TU_OVERRIDE_HEAP_SIZE=4096", true));
        // With the flag false the heap override stays and sysmem is stripped from TU_DEBUG; a
        // TU_DEBUG left with no items is dropped entirely.
        assertEquals("TU_OVERRIDE_HEAP_SIZE=2048", DriverDefaults.environment("TU_OVERRIDE_HEAP_SIZE=2048 TU_DEBUG=sysmem", false));
        // A null environment yields the empty string, not an exception.
        assertEquals("", DriverDefaults.environment(null, false));
    }

    @Test public void graphicsFollowsModeRendererAndTurnip() throws Exception {
        // In "auto" mode an Adreno 740 renderer with the Turnip flag set gets Turnip with DXVK and
        // driver 24.3.0.
        GraphicsProfile adreno740 = GraphicsProfile.select("auto", "Adreno (TM) 740", true);
        assertEquals("turnip/dxvk/24.3.0", adreno740.driver + "/" + adreno740.wrapper + "/" + adreno740.turnipVersion);
        // An Adreno 650 still gets Turnip, but the older 24.1.0 driver.
        assertEquals("24.1.0", GraphicsProfile.select("auto", "Adreno 650", true).turnipVersion);
        assertEquals("virgl", GraphicsProfile.select("auto", "Adreno 650", false).driver);
        // "Adreno 6500" falls back to virgl, so a longer model number is not read as a known
        // Adreno.
        assertEquals("virgl", GraphicsProfile.select("auto", "Adreno 6500", true).driver);
        assertEquals("virgl", GraphicsProfile.select("auto", "Mali-G78", true).driver);
        // An explicit "turnip" mode wins even with an empty renderer and the flag false.
        assertEquals("turnip", GraphicsProfile.select("turnip", "", false).driver);
        // A mode name outside the known set is refused rather than treated as auto.
        assertThrows(IOException.class, () -> GraphicsProfile.select("vulkan", "", true));
        assertEquals("version=2.4.1,framerate=0,maxDeviceMemory=0", adreno740.dxvkConfig("2.4.1"));
        // A DXVK version string such as "2.3" is refused instead of being formatted.
        assertThrows(IOException.class, () -> adreno740.dxvkConfig("2.3"));
    }

    @Test public void runtimeProfileRefusesUnknownsAndBuildsEnvironment() throws Exception {
        // Each of quality, resolution and engine is checked against a fixed set; "fast",
        // "1366x768" and "godot" are each refused on their own.
        assertThrows(IOException.class, () -> RuntimeProfile.select("fast", "1280x720", false, "native"));
        assertThrows(IOException.class, () -> RuntimeProfile.select("smooth", "1366x768", false, "native"));
        assertThrows(IOException.class, () -> RuntimeProfile.select("smooth", "1280x720", false, "godot"));
        RuntimeProfile standard = RuntimeProfile.select("standard", "800x600", true, "native");
        assertEquals("STABILITY", standard.box64Preset());
        assertEquals("", standard.gameArguments());
        // The profile's own BOX64_DYNAREC_BIGBLOCK=0 replaces the user's value of 3, while other
        // user variables such as A=1 are kept.
        assertEquals("A=1 BOX64_DYNAREC_BIGBLOCK=0", standard.environment(false, false, "A=1 BOX64_DYNAREC_BIGBLOCK=3", "1.10.3"));
        // With both flags set, the HUD and Wine process tracing variables are added after the
        // profile's BOX64 setting.
        assertEquals("BOX64_DYNAREC_BIGBLOCK=0 DXVK_HUD=devinfo,fps WINEDEBUG=+process,+exec",
                standard.environment(true, true, "", "1.10.3"));
        RuntimeProfile unreal = RuntimeProfile.select("performance", "1280x720", false, "unreal");
        assertEquals("PERFORMANCE", unreal.box64Preset());
        assertEquals("-dx11", unreal.gameArguments());
        // A null user environment counts as empty; the unreal engine adds BOX64_AVX=0, and with
        // only the first flag set no HUD or WINEDEBUG appears.
        assertEquals("BOX64_DYNAREC_BIGBLOCK=2 BOX64_AVX=0", unreal.environment(true, false, null, "2.4.1"));
        // Only the "standard" quality on DXVK 1.10.3 needs a manual start here; "smooth" does not.
        assertTrue(RuntimeProfile.manualStart("standard", "1.10.3"));
        assertFalse(RuntimeProfile.manualStart("smooth", "1.10.3"));
    }

    @Test public void desktopEntryChecksInputAndAppliesPresentation() throws Exception {
        // Positions as GameActivity passes them: screen, traced, mode, hud, ..., workload.
        String desktop = LaunchProfile.desktop("Game Dir/Start.EXE", "turnip", "1280x720", false, "smooth", false,
                "2.4.1", "24.3.0", "native", "A=1", true, false);
        // Each path separator ends up as four backslashes in the entry text, and the space is
        // escaped with a single backslash.
        assertTrue(desktop, desktop.startsWith("[Desktop Entry]\nName=RalbeBex\nExec=wine D:\\\\\\\\.\\\\\\\\Game\\ Dir\\\\\\\\Start.EXE\n"));
        assertTrue(desktop, desktop.contains("graphicsDriverConfig=version=24.3.0\ndxwrapperConfig=version=2.4.1,"));
        // "smooth" selects the INTERMEDIATE presets and BIGBLOCK=1, and the presentation plan is
        // appended to the user's variables as one DXVK_CONFIG entry.
        assertTrue(desktop, desktop.endsWith("box64Preset=INTERMEDIATE\nbox86Preset=INTERMEDIATE\n"
                + "envVars=A=1 BOX64_DYNAREC_BIGBLOCK=1 DXVK_CONFIG=dxgi.syncInterval=0;d3d9.presentInterval=0\n"));
        // virgl writes no DXVK lines and ignores the presentation flags.
        String virgl = LaunchProfile.desktop("game.exe", "virgl", "800x600", false, "performance", false,
                "2.4.1", "24.1.0", "native", "", true, true);
        assertFalse(virgl, virgl.contains("dxwrapperConfig") || virgl.contains("DXVK_CONFIG"));
        // Refused in turn are an absolute path, an empty segment, a trailing slash, a non-exe
        // extension, a segment ending in a dot and a pipe character.
        for (String path : new String[]{"/a.exe", "a//b.exe", "dir/", "a.bat", "a./b.exe", "a|b.exe"})
            assertThrows(path, IOException.class, () -> LaunchProfile.desktop(path, "turnip", "1280x720"));
        // This DXVK and Turnip version pairing is refused in the longer overload.
        assertThrows(IOException.class, () -> LaunchProfile.desktop("a.exe", "turnip", "1280x720", false,
                "smooth", false, "1.10.3", "24.2.0"));
        // A config file in the environment, or DXVK 1.10.3, leaves the plan unapplied.
        assertFalse(LaunchProfile.presentation("", "DXVK_CONFIG_FILE=/x.conf", "2.4.1", true).applied);
        assertFalse(LaunchProfile.presentation("", "", "1.10.3", true).applied);
    }
}

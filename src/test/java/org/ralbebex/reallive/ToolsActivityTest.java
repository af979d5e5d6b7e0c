/*
 * Exercises the activity that the launcher opens: it starts the game, exports saves to a picked
 * zip and imports them back, and reports refusals with a dialog message while leaving existing
 * saves unchanged. Each test drives buttons through the click, picker and dialog helpers of
 * TranslationActivityTest and reads and writes files through GameActivityTest's helpers. After
 * each test, GameActivityTest's endProcess teardown runs.
 */
package org.ralbebex.reallive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.ralbebex.reallive.GameActivityTest.read;
import static org.ralbebex.reallive.GameActivityTest.write;
import static org.ralbebex.reallive.TranslationActivityTest.button;
import static org.ralbebex.reallive.TranslationActivityTest.document;
import static org.ralbebex.reallive.TranslationActivityTest.run;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {
    /**
     * Teardown goes through a fresh GameActivityTest instance, so both classes share one teardown
     * routine.
     */
    @After public void endProcess() throws Exception { new GameActivityTest().endProcess(); }

    /** The tools page as the launcher opens it. */
    static Activity open() throws Exception {
        // The launch intent names the launcher activity, so the test opens whatever class the
        // manifest declares rather than a hard-coded one.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity;
        // setup() takes it through create, start and resume so that its buttons exist.
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
    }

    @Test public void startsTheGame() throws Exception {
        Activity tools = open();
        button(tools, "开始游戏").performClick();
        // The click only records the intent, so the game activity is built from that intent to
        // prove that the button targets it.
        Intent started = shadowOf(tools).getNextStartedActivity();
        Activity game = Robolectric.buildActivity(GameActivity.class, started).setup().get();
        // Once the game activity is set up, SEEN.TXT must exist under files/game.
        assertTrue(new File(game.getFilesDir(), "game/SEEN.TXT").isFile());
    }

    @Test public void exportedSavesImportBack() throws Exception {
        Activity tools = open();
        // This is the directory the tools read saves from and restore them to; each test creates
        // it itself.
        File saves = new File(tools.getFilesDir(), "game/.rlvm/GAME");
        assertTrue(saves.mkdirs());
        write(new File(saves, "save001.sav.gz"), "first");
        write(new File(saves, "global.sav.gz"), "global");
        File zip = new File(tools.getFilesDir(), "saves.zip");
        assertEquals("存档已导出。", run(tools, "导出存档", document(tools, zip)));
        // An empty cache directory after the export shows that the export leaves no temporary file
        // behind.
        assertEquals(0, tools.getCacheDir().list().length);
        // Both saves are overwritten after the export, so the later checks prove that the import
        // restored the zip's contents instead of leaving the files as they were.
        write(new File(saves, "save001.sav.gz"), "changed");
        write(new File(saves, "global.sav.gz"), "changed");
        assertEquals("存档已导入，下次启动游戏时读取。", run(tools, "导入存档", document(tools, zip)));
        assertEquals("first", read(new File(saves, "save001.sav.gz")));
        assertEquals("global", read(new File(saves, "global.sav.gz")));
    }

    @Test public void refusalsShowTheirMessageAndKeepTheSaves() throws Exception {
        Activity tools = open();
        File zip = new File(tools.getFilesDir(), "saves.zip");
        // No save directory exists yet, so the export is refused with a message naming the missing
        // directory.
        String missing = run(tools, "导出存档", document(tools, zip));
        assertTrue(missing, missing.contains("尚未找到 RealLive 存档目录"));
        File save = new File(tools.getFilesDir(), "game/.rlvm/GAME/save001.sav.gz");
        assertTrue(save.getParentFile().mkdirs());
        write(save, "kept");
        // A non-zip document fails with the missing end-record message, and the old save and the
        // enabled import button must both survive.
        write(zip, "not a zip");
        String broken = run(tools, "导入存档", document(tools, zip));
        assertTrue(broken, broken.startsWith("操作未完成：") && broken.contains("缺少ZIP结束记录"));
        assertEquals("kept", read(save));
        assertTrue(button(tools, "导入存档").isEnabled());
    }
}

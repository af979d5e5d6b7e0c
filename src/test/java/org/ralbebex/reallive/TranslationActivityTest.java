/*
 * Drives the translation tools activity end to end and supplies the button, picker, dialog and
 * document helpers that ToolsActivityTest reuses. run clicks a button, answers its document picker
 * through answer, then message polls the main looper until a newer AlertDialog appears and returns
 * that dialog's text. document backs a content URI with a real file, so exported bytes can be
 * checked on disk and imported catalogs can be staged with json. The main test exports the
 * catalog, imports a translated copy and checks that the installed scripts carry it, disables it,
 * refuses an edited source, and cancels an import that blocks in the provider.
 */
package org.ralbebex.reallive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralbebex.translation.RealLiveTranslations;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TranslationActivityTest {
    @After public void endProcess() throws Exception { new GameActivityTest().endProcess(); }

    // R4: from the tools page: export, import (applied at the next start), disable, a changed source refused, cancel.
    @Test public void exportImportDisableAndCancel() throws Exception {
        Activity tools = ToolsActivityTest.open();
        button(tools, "静态译文工具").performClick();
        Intent started = shadowOf(tools).getNextStartedActivity();
        // The activity is built from the intent that the tools button started, so the test reaches
        // it as a user does.
        Activity activity = Robolectric.buildActivity(TranslationActivity.class, started).setup().get();
        File exported = new File(activity.getCacheDir(), "export.json");
        assertEquals("原文目录已导出，只修改translation字段。", run(activity, "导出原文目录JSON", document(activity, exported)));
        // The exported document must match the packaged catalog asset byte for byte.
        assertArrayEquals(GameActivityTest.asset("ralbebex-translation/catalog.json"), Files.readAllBytes(exported.toPath()));

        // parseTranslation is used instead of parse because parse caps depth and node count, and a
        // catalog may exceed those caps.
        Map<String, Object> catalog = object(SaveJson.parseTranslation(Files.readAllBytes(exported.toPath())));
        // Each translation becomes a fixed prefix plus its own source, so the expected value of
        // every entry can be derived from the catalog itself.
        for (Object entry : (List<?>) catalog.get("entries")) object(entry).put("translation", "译：" + object(entry).get("source"));
        assertEquals("译文已导入，下次启动游戏时应用。", run(activity, "导入译文JSON", document(activity, json(activity, catalog))));
        File seen = new File(activity.getFilesDir(), "game/SEEN.TXT");
        // Starting the game applies the imported translation; the catalog is then rebuilt from the
        // installed scripts.
        Robolectric.buildActivity(GameActivity.class).setup();
        List<String> texts = new ArrayList<>();
        // Each source read back from the installed scripts is trimmed and must equal the
        // translation imported for that entry, in catalog order.
        for (Object entry : (List<?>) RealLiveTranslations.catalog(seen.getParentFile(), "t", () -> {}).get("entries")) {
            texts.add(((String) object(entry).get("source")).trim());
        }
        List<String> expected = new ArrayList<>();
        for (Object entry : (List<?>) catalog.get("entries")) expected.add((String) object(entry).get("translation"));
        assertEquals(expected, texts);
        // The test ends the process as the class teardown does, so the next game start begins
        // fresh.
        endProcess();

        assertEquals("译文已停用，下次启动使用APK内脚本。", run(activity, "停用已导入译文", null));
        Robolectric.buildActivity(GameActivity.class).setup();
        // After disabling and restarting, SEEN.TXT must again equal the script packaged in the
        // APK.
        assertArrayEquals(GameActivityTest.asset("game/SEEN.TXT"), Files.readAllBytes(seen.toPath()));
        endProcess();

        // Editing a source text makes the import fail, with a message that names the source field.
        object(((List<?>) catalog.get("entries")).get(0)).put("source", "Changed.");
        String refused = run(activity, "导入译文JSON", document(activity, json(activity, catalog)));
        assertTrue(refused, refused.startsWith("操作未完成：") && refused.contains("source"));

        // An import stuck in the provider ends when the cancel button is pressed.
        CountDownLatch closed = new CountDownLatch(1);
        Uri stuck = Uri.parse("content://org.ralbebex.test/stuck.json");
        shadowOf(activity.getContentResolver()).registerInputStream(stuck, new InputStream() {
            // read blocks on the latch until close() counts it down, so this import can end only
            // through the cancel path closing the stream; an interrupt is reported as end of
            // stream.
            @Override public int read() { try { closed.await(); } catch (InterruptedException e) { return -1; } return '{'; }
            @Override public void close() { closed.countDown(); }
        });
        // The dialog is taken before the click, so message waits for the cancel dialog rather than
        // returning an earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button(activity, "导入译文JSON").performClick();
        answer(activity, stuck);
        button(activity, "取消当前操作").performClick();
        assertEquals("操作未完成：译文操作已取消", message(activity, before));
    }

    /** Clicks the button, answers its picker with document, and returns the message shown. */
    static String run(Activity activity, String label, Uri document) throws Exception {
        // The latest dialog is captured before clicking, so an earlier dialog is never mistaken
        // for this action's result.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button(activity, label).performClick();
        // A null document skips the picker, as with the disable button, which opens none.
        if (document != null) answer(activity, document);
        return message(activity, before);
    }

    private static void answer(Activity activity, Uri document) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
    }

    private static String message(Activity activity, AlertDialog before) throws Exception {
        // The loop polls up to 1000 times with 10 ms sleeps, about 10 s, because the work finishes
        // off the main thread and posts its dialog back; afterwards it reads whichever dialog is
        // latest.
        for (int i = 0; i < 1000 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is dismissed so it is not left showing during the next step.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    static Button button(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case, and
        // the first match is taken.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    /** A content:// document backed by file, read and written through the content resolver. */
    static Uri document(Activity activity, File file) {
        // The URI is keyed by the file name alone.
        Uri uri = Uri.parse("content://org.ralbebex.test/" + file.getName());
        // The suppliers open a new stream on each request, so one document can be written by an
        // export and read again by a later import.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> open(file));
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            // A supplier cannot throw checked exceptions, so FileNotFoundException is wrapped in
            // UncheckedIOException.
            try { return new FileOutputStream(file); } catch (FileNotFoundException e) { throw new UncheckedIOException(e); }
        });
        return uri;
    }

    private static InputStream open(File file) {
        try { return new FileInputStream(file); } catch (FileNotFoundException e) { throw new UncheckedIOException(e); }
    }

    private static File json(Activity activity, Map<String, Object> value) throws Exception {
        // createTempFile gives each staged catalog its own name in the cache directory, so the
        // content URIs built from these names do not collide.
        File file = File.createTempFile("translation", ".json", activity.getCacheDir());
        // SaveJson.bytes writes the catalog in the same form that SaveJson's parsers accept.
        Files.write(file.toPath(), SaveJson.bytes(value));
        return file;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) { return (Map<String, Object>) value; }
}

/*
 * Job P1 of the renpy template from its start: export the catalog to a picked document, import a
 * translated one, disable it again, and a cancelled picker; then the DocumentStore rules that an
 * import rests on.
 */
package org.ralbebex.renpy.translation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TranslationDocumentsActivityTest {
    /**
     * Both fields are set at the start of exportImportDisableAndCancel; the helpers below read
     * them.
     */
    private TranslationDocumentsActivity activity;
    private TextView status;

    /**
     * Buttons are found by position among the status view's siblings: in the test, index 1 starts
     * an export picker, 2 an import picker and 3 disables the translation.
     */
    private Button button(int index) {
        return (Button) ((ViewGroup) status.getParent()).getChildAt(index);
    }

    private void awaitStatus(String text) {
        // The loop runs up to 100 rounds, each advancing the looper 50 ms and sleeping 20 ms, so
        // background work gets about 2 s; the final assertEquals then shows the last status if it
        // never matched.
        for (int i = 0; i < 100 && !text.contentEquals(status.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertEquals(text, status.getText().toString());
    }

    private void answer(String action, Uri uri) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // A null uri answers RESULT_CANCELED with no data, as a dismissed picker does.
        shadowOf(activity).receiveResult(picker, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
    }

    private byte[] export() {
        // Each export writes into a fresh buffer, so the bytes returned belong to that export
        // alone.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Uri uri = Uri.parse("content://documents/translation.json");
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, out);
        button(1).performClick();
        answer(Intent.ACTION_CREATE_DOCUMENT, uri);
        // The buffer is read only after the success status appears, so the write has finished.
        awaitStatus("导出成功");
        return out.toByteArray();
    }

    private static byte[] asset() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open("x-game/x-ralbebex_translation_catalog.json")) { return in.readAllBytes(); }
    }

    @Test
    public void exportImportDisableAndCancel() throws Exception {
        activity = Robolectric.buildActivity(TranslationDocumentsActivity.class).setup().get();
        // The status text is the first child of the activity's root layout.
        status = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        awaitStatus("仅修改 JSON 的 translation 字段。返回游戏后应用译文。\n此格式支持有限的默认语言静态字符串。");
        for (int i = 1; i <= 3; i++) assertTrue(button(i).isEnabled());
        // With no translation installed, the export equals the packaged catalog.
        assertArrayEquals(asset(), export());

        // replaceFirst fills only the first empty translation and leaves the rest empty.
        String translated = new String(asset(), StandardCharsets.UTF_8).replaceFirst(
                "\"translation\": \"\"", "\"translation\": \"欢迎，[player]！\"");
        Uri picked = Uri.parse("content://documents/translated.json");
        shadowOf(activity.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(translated.getBytes(StandardCharsets.UTF_8)));
        button(2).performClick();
        answer(Intent.ACTION_OPEN_DOCUMENT, picked);
        awaitStatus("导入成功");
        // An export after the import returns the imported document unchanged.
        assertEquals(translated, new String(export(), StandardCharsets.UTF_8));

        button(3).performClick();
        awaitStatus("已停用");
        // After disabling, an export gives back the packaged catalog again.
        assertArrayEquals(asset(), export());

        button(2).performClick();
        // While the import picker is open, export is disabled so two operations cannot overlap; a
        // cancel enables it again.
        assertTrue(!button(1).isEnabled());
        answer(Intent.ACTION_OPEN_DOCUMENT, null);
        awaitStatus("已取消");
        assertTrue(button(1).isEnabled());

        // A changed source is refused and the stored state stays as it was.
        Uri changed = Uri.parse("content://documents/changed.json");
        // Replacing the English source text of the translated entry must be refused, and the
        // stored state stays as disabling left it, the packaged catalog.
        shadowOf(activity.getContentResolver()).registerInputStream(changed, new ByteArrayInputStream(
                translated.replace("Welcome, [player]!", "Hello, [player]!").getBytes(StandardCharsets.UTF_8)));
        button(2).performClick();
        answer(Intent.ACTION_OPEN_DOCUMENT, changed);
        awaitStatus("导入失败：仅允许修改translation字段");
        assertArrayEquals(asset(), export());
    }

    private static void refused(DocumentStore store, String catalog) {
        try {
            // Any Exception counts as a refusal; fail throws AssertionError, which is an Error, so
            // an accepted catalog escapes this catch and fails the test.
            store.install(catalog.getBytes(StandardCharsets.UTF_8), () -> { });
            fail(catalog);
        } catch (Exception expected) {
        }
    }

    private static String with(String base, String second, String translation) {
        // The pattern matches only an empty translation followed by the list's closing bracket, so
        // only the final entry's translation is filled.
        return base.replace(second, "\"translation\": \"" + translation + "\"}\n ]");
    }

    @Test
    public void storeValidation() throws Exception {
        DocumentStore store = new DocumentStore(RuntimeEnvironment.getApplication());
        String base = new String(asset(), StandardCharsets.UTF_8);
        // The check that base contains the pattern makes sure that each call to with really
        // changes the catalog.
        String second = "\"translation\": \"\"}\n ]";
        assertTrue(base.contains(second));
        // Against the accepted translation, the first five drop the newline, rename the
        // placeholder, reorder and add newlines, add a tab, and add a stray bracket; the rest
        // change an id, write a line number as a decimal, repeat a key, add a field, append
        // trailing data, and remove the start_1 entry.
        String[] bad = {
            with(base, second, "Tienes %(count)d cartas nuevas. ¿Leerlas?"),
            with(base, second, "%(n)d cartas.\\n¿Leerlas?"),
            with(base, second, "¿Leerlas?\\n%(count)d cartas.\\n"),
            with(base, second, "%(count)d\\tcartas.\\n¿Leerlas?"),
            with(base, second, "[%(count)d cartas.\\n¿Leerlas?"),
            base.replace("\"start_1\"", "\"start_one\""),
            base.replace("\"line\": 4", "\"line\": 4.0"),
            base.replace("\"engine\": \"renpy\"", "\"engine\": \"renpy\", \"engine\": \"renpy\""),
            base.replace("\"schema\"", "\"extra\": 1, \"schema\""),
            base + "{}",
            base.replaceFirst("\\{\"id\": \"start_1\"[^}]*},", ""),
        };
        for (String catalog : bad) refused(store, catalog);
        // After all these refusals the store still holds the packaged catalog.
        assertArrayEquals(asset(), store.catalog());
        String good = with(base, second, "Tienes %(count)d cartas.\\n¿Leerlas?");
        store.install(good.getBytes(StandardCharsets.UTF_8), () -> { });
        // An accepted catalog is stored and returned exactly as given.
        assertEquals(good, new String(store.catalog(), StandardCharsets.UTF_8));
        // A state file with an unknown marker is refused instead of being read as a catalog.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "ralbebex-renpy-translation-state").toPath(), ("2" + good).getBytes(StandardCharsets.UTF_8));
        // Everything after the "2" is the accepted catalog, so catalog() can only throw because of
        // the marker.
        try { store.catalog(); fail(); } catch (java.io.IOException expected) { }
    }
}

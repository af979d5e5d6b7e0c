/*
 * Offers a screen to export the static-text catalog, import translated JSON or disable an imported
 * translation for a RealLive game. Export and import first go through the system document picker.
 * The pending request code is kept in picker, survives recreation and keeps the buttons disabled.
 * Each operation runs on a worker thread that holds a SaveAccess lease and a Task whose check
 * throws once the task is cancelled. The worker posts its message back to the UI thread, which
 * clears current only if it still belongs to that task, so at most one picker or operation is
 * active at a time.
 */
package org.ralbebex.reallive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class TranslationActivity extends Activity {
    /**
     * These request codes also choose the action in perform, where 0 means disable.
     */
    private static final int EXPORT = 4801;
    private static final int IMPORT = 4802;
    /**
     * These buttons are switched together while a picker or task is active; the cancel button is
     * kept out of this list so it stays usable.
     */
    private final List<Button> actions = new ArrayList<>();
    /**
     * Task of the running worker, or null; it is assigned only on the UI thread.
     */
    private Task current;
    private boolean destroyed;
    /**
     * Request code of the open picker, or 0 when none is open.
     */
    private int picker;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("RealLive静态译文\n请先正常退出游戏。导出JSON后只修改translation字段，再导入同一APK。仅支持已收录的metadata4 UTF-8静态正文和选项，不转换字体或编码。导入失败会保留原译文。");
        body.addView(text);
        button(body, "导出原文目录JSON", () -> choose(EXPORT));
        button(body, "导入译文JSON", () -> choose(IMPORT));
        // Disabling skips the picker and runs directly with action 0 and no URI.
        button(body, "停用已导入译文", () -> perform(0, null));
        Button cancel = new Button(this); cancel.setText("取消当前操作");
        cancel.setOnClickListener(view -> { if (current != null) current.cancel(); });
        body.addView(cancel);
        setContentView(body);
        // Restoring picker after recreation keeps the buttons disabled and lets onActivityResult
        // still match the pending result.
        if (saved != null) picker = saved.getInt("translation_picker", 0);
        enabled(picker == 0);
    }

    private void button(LinearLayout body, String label, Runnable action) {
        Button button = new Button(this); button.setText(label);
        button.setOnClickListener(view -> action.run()); actions.add(button); body.addView(button);
    }

    private void enabled(boolean value) { for (Button button : actions) button.setEnabled(value); }

    private void choose(int action) {
        if (destroyed || current != null || picker != 0) return;
        Intent intent = new Intent(action == EXPORT ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");
        if (action == EXPORT) intent.putExtra(Intent.EXTRA_TITLE, getPackageName() + "-ons-translation.json");
        picker = action; enabled(false);
        // If no picker can be launched, the state is reset so the buttons become usable again.
        try { startActivityForResult(intent, action); }
        catch (RuntimeException failure) { picker = 0; enabled(true); message("无法打开文档选择器", failure.getMessage()); }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the result for the picker that was actually opened is accepted; stale or unrelated
        // request codes are ignored.
        if (request != picker || (request != IMPORT && request != EXPORT)) return;
        picker = 0; if (destroyed) return;
        if (result != RESULT_OK || data == null || data.getData() == null) { enabled(true); return; }
        Uri uri = data.getData();
        // Only content URIs from a document provider are accepted; file and other schemes are
        // refused with a message.
        if (!"content".equals(uri.getScheme())) { enabled(true); message("译文操作失败", "请选择系统文档提供器。"); return; }
        perform(request, uri);
    }

    private void perform(int action, Uri uri) {
        if (destroyed || current != null || picker != 0) return;
        // current is set before the thread starts, so further clicks are ignored until the result
        // is posted.
        Task task = current = new Task(); enabled(false);
        new Thread(() -> {
            String output;
            // The lease is held for the whole operation and closed by try-with-resources even on
            // failure.
            try (SaveAccess.Lease access = SaveAccess.acquire(getNoBackupFilesDir())) {
                task.check();
                GameRealLiveTranslations translations =
                        new GameRealLiveTranslations(this, access, task::check);
                if (!translations.available())
                    throw new IOException("此APK未包含此静态译文格式，游戏仍可正常运行。");
                if (action == IMPORT) {
                    byte[] raw;
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IOException("无法打开译文输入");
                        // Publishing the stream lets cancel close it to unblock a read stuck in
                        // the provider; finally clears it again.
                        task.stream = input; task.check();
                        // Translation JSON is capped at 8 MiB.
                        raw = SaveJson.read(input, GameRealLiveTranslations.MAX, task::check);
                    } finally { task.stream = null; }
                    translations.install(raw, access, task::check);
                    output = "译文已导入，下次启动游戏时应用。";
                } else if (action == EXPORT) {
                    byte[] raw = translations.catalog();
                    // Mode wt truncates the target, so a shorter export leaves no old trailing
                    // bytes.
                    try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
                        if (stream == null) throw new IOException("无法打开导出位置");
                        // Writing in 64 KiB slices allows a cancellation check between chunks; a
                        // 150000-byte catalog is written as 65536, 65536 and 18928 bytes.
                        task.stream = stream; for (int offset = 0; offset < raw.length; offset += 65536) {
                            task.check(); stream.write(raw, offset,
                                    Math.min(65536, raw.length - offset));
                        } stream.flush(); task.check();
                    } finally { task.stream = null; }
                    output = "原文目录已导出，只修改translation字段。";
                } else {
                    translations.disable(access, task::check);
                    output = "译文已停用，下次启动使用APK内脚本。";
                }
            } catch (Exception failure) { output = "操作未完成：" + failure.getMessage(); }
            final String finalOutput = output;
            runOnUiThread(() -> {
                // The result is dropped if the activity is gone or a newer task has replaced this
                // one.
                if (destroyed || current != task) return;
                current = null; enabled(true); message("RealLive静态译文", finalOutput);
            });
        }, "RalbeBex-RealLive-translation").start();
    }

    private void message(String title, String body) {
        if (!destroyed) new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                .setPositiveButton("确定", null).show();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); out.putInt("translation_picker", picker);
    }

    /**
     * Destroying cancels the running task, so its worker stops at its next check.
     */
    @Override protected void onDestroy() { destroyed = true; if (current != null) current.cancel(); super.onDestroy(); }

    private static final class Task {
        /**
         * Both fields are volatile because the UI thread writes cancelled and the worker writes
         * stream, and each thread reads the other's field.
         */
        volatile boolean cancelled;
        volatile Closeable stream;
        void check() throws IOException { if (cancelled) throw new InterruptedIOException("译文操作已取消"); }
        void cancel() {
            // The stream is read once into a local, so a concurrent clear by the worker cannot
            // fall between the null test and the close.
            cancelled = true; Closeable victim = stream;
            // Close off the calling thread so a blocked provider stream cannot stall the UI.
            if (victim != null) new Thread(() -> { try { victim.close(); }
                    catch (IOException ignored) {} }, "RalbeBex-RealLive-translation-close").start();
        }
    }
}

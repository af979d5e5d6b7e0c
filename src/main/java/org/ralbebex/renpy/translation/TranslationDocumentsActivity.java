/*
 * Screen with export, import and disable buttons that moves a translation catalog between the
 * app's DocumentStore and a document the user picks. The store is built on one background thread,
 * and all file work runs there too, so operations never overlap, and results return to the UI
 * thread through complete. busy, operationRunning and pendingPicker together decide whether the
 * action buttons are enabled, and pendingPicker survives recreation so a pending picker keeps them
 * locked. On destroy, the destroyed flag and the monitor cancel running work, and any open
 * document stream is closed on a separate thread.
 */
package org.ralbebex.renpy.translation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TranslationDocumentsActivity extends Activity {
    private static final int CREATE_JSON = 47119;
    private static final int OPEN_JSON = 47120;
    /**
     * One worker thread runs jobs in submission order, so building the store always finishes
     * before any export, import or disable job starts.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final List<Button> actions = new ArrayList<>();
    /**
     * Written on the worker and read on the UI thread; stays null until the asset catalog loads,
     * and for good if loading fails.
     */
    private volatile DocumentStore store;
    private volatile boolean destroyed;
    private volatile Closeable activeDocument;               // 销毁时异步关闭正在读写的文档，以中断阻塞的读写。
    /**
     * UI-thread flags: busy mirrors the last setBusy call, and operationRunning is true from begin
     * until complete runs.
     */
    private boolean busy, operationRunning;
    /**
     * Request code of the picker that is open, or 0 when none is.
     */
    private int pendingPicker;
    private TextView status;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        pendingPicker = state == null ? 0 : state.getInt("pendingPicker", 0); // 恢复未完成的选择器请求，期间保持按钮禁用。
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        int p = 24;
        root.setPadding(p, p, p, p);
        status.setText("正在读取 APK 内译文目录…");
        root.addView(status);
        addButton(root, "导出 JSON", v -> createDocument());
        addButton(root, "导入 JSON", v -> openDocument());
        addButton(root, "停用外部译文", v -> disable());
        Button close = new Button(this);
        close.setText("关闭");
        close.setOnClickListener(v -> finish());
        root.addView(close);
        setContentView(root);
        setBusy(true);
        io.submit(() -> {
            try {
                store = new DocumentStore(getApplicationContext());
                runOnUiThread(() -> {
                    if (!destroyed) {
                        // Buttons stay disabled if an operation or picker started in the meantime,
                        // or was restored from saved state.
                        setBusy(operationRunning || pendingPicker != 0);
                        if (!operationRunning && pendingPicker == 0)
                            status.setText("仅修改 JSON 的 translation 字段。返回游戏后应用译文。\n此格式支持有限的默认语言静态字符串。");
                    }
                });
            } catch (Exception e) { complete("无法读取译文目录：" + e.getMessage()); }
        });
    }

    private void addButton(LinearLayout root, String text, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(action);
        actions.add(button);
        root.addView(button);
    }

    private void createDocument() {
        // Ignored while busy or before the store has loaded, even if a click arrives before the
        // buttons are disabled.
        if (busy || store == null) return;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, "translation.json");
        pick(intent, CREATE_JSON);
    }

    private void openDocument() {
        if (busy || store == null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");                                // 接受任意类型，由内容校验决定能否导入。
        pick(intent, OPEN_JSON);
    }

    /**
     * The picker is marked pending before launch; if launching throws, that state is undone so the
     * buttons work again.
     */
    private void pick(Intent intent, int requestCode) {
        pendingPicker = requestCode;
        setBusy(true);
        try { startActivityForResult(intent, requestCode); }
        catch (Exception e) { pendingPicker = 0; setBusy(false); status.setText("无法打开文档选择器：" + e.getMessage()); }
    }

    private void setBusy(boolean value) {
        busy = value;
        // A button is enabled only when not busy and the store has loaded.
        for (Button button : actions) button.setEnabled(!value && store != null);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for other request codes leave the picker state untouched.
        if (request != CREATE_JSON && request != OPEN_JSON) return;
        pendingPicker = 0;
        if (result != RESULT_OK || data == null || data.getData() == null) {
            setBusy(false);
            status.setText("已取消");
            return;
        }
        Uri uri = data.getData();
        if (request == CREATE_JSON) exportTo(uri);
        else if (request == OPEN_JSON) importFrom(uri);
    }

    /**
     * Check passed into DocumentStore that trips once the activity is destroyed or shutdownNow
     * interrupts the worker.
     */
    private DocumentStore.Monitor monitor() {
        return () -> {
            if (destroyed || Thread.currentThread().isInterrupted())
                throw new IOException("操作已取消");
        };
    }

    private void exportTo(Uri uri) {
        begin("正在导出…");
        io.submit(() -> {
            try {
                // Exports whatever catalog() returns: the stored enabled catalog or the asset
                // bytes.
                byte[] out = store.catalog();
                monitor().check();
                try (OutputStream stream = getContentResolver().openOutputStream(uri, "w")) {
                    if (stream == null) throw new IOException("无法打开目标文件");
                    // Published so onDestroy can close the stream to unblock a stuck write;
                    // cleared in finally when the write ends.
                    activeDocument = stream;
                    monitor().check();
                    stream.write(out);
                    stream.flush();
                } finally {
                    activeDocument = null;
                }
                monitor().check();
                complete("导出成功");
            } catch (Exception e) { complete("导出失败：" + e.getMessage()); }
        });
    }

    private void importFrom(Uri uri) {
        begin("正在导入…");
        io.submit(() -> {
            try {
                byte[] input;
                try (InputStream stream = getContentResolver().openInputStream(uri)) {
                    if (stream == null) throw new IOException("无法打开源文件");
                    activeDocument = stream;
                    monitor().check();
                    input = DocumentStore.read(stream, monitor());
                } finally {
                    activeDocument = null;
                }
                // The whole file is buffered and its stream closed before install parses and saves
                // it.
                store.install(input, monitor());
                complete("导入成功");
            } catch (Exception e) { complete("导入失败：" + e.getMessage()); }
        });
    }

    private void disable() {
        if (busy || store == null) return;
        begin("正在停用…");
        io.submit(() -> {
            try { store.disable(monitor()); complete("已停用"); } catch (Exception e) { complete("停用失败：" + e.getMessage()); }
        });
    }

    private void begin(String message) { operationRunning = true; setBusy(true); status.setText(message); }
    /**
     * Posts to the UI thread and drops the result after destroy; buttons stay disabled while a
     * picker is pending or the store failed to load.
     */
    private void complete(String message) {
        runOnUiThread(() -> {
            if (destroyed || status == null) return;
            operationRunning = false;
            setBusy(pendingPicker != 0 || store == null);
            status.setText(message);
        });
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Saved so a picker launched before recreation keeps the buttons locked in the new
        // instance until its result arrives.
        state.putInt("pendingPicker", pendingPicker);
        super.onSaveInstanceState(state);
    }

    @Override protected void onDestroy() {
        destroyed = true;
        // Interrupts the worker; its monitor checks then throw, and complete drops any result.
        io.shutdownNow();
        // Read once into a local so the stream closed is the one seen here, even if the worker
        // clears the field.
        Closeable document = activeDocument;
        if (document != null) {
            Thread cleanup = new Thread(() -> {
                try { document.close(); } catch (IOException ignored) { }
            }, "RalbeBex-translation-document-close");       // close 可能阻塞，不能占用主线程或线程池。
            cleanup.setDaemon(true);
            cleanup.start();
        }
        super.onDestroy();
    }
}

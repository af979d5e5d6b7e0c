/*
 * The reallive template's start page, which the game's tools item returns to. It starts the game
 * or the translation screen, and exports or imports the game's saves through the system document
 * picker, accepting content URIs only. The buttons stay disabled from the picker until the result
 * dialog. Export and import run on one worker thread that holds a SaveAccess lease; its check
 * ends the work once this page is destroyed. Import commits into the same save and transaction
 * folders that GameActivity's start recovers, so an interrupted import ends at the next game start.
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class ToolsActivity extends Activity {
    /**
     * These request codes also choose the action on the worker.
     */
    private static final int EXPORT = 4811;
    private static final int IMPORT = 4812;
    private final List<Button> actions = new ArrayList<>();
    /**
     * Set on the UI thread and read by the worker's check, hence volatile.
     */
    private volatile boolean destroyed;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("RealLive存档与译文工具\n存档的导出与导入请在正常退出游戏后进行。导入会替换备份中的同名存档。");
        body.addView(text);
        button(body, "开始游戏", () -> startActivity(new Intent(this, GameActivity.class)));
        button(body, "静态译文工具", () -> startActivity(new Intent(this, TranslationActivity.class)));
        button(body, "导出存档", () -> choose(EXPORT));
        button(body, "导入存档", () -> choose(IMPORT));
        setContentView(body);
    }

    private void button(LinearLayout body, String label, Runnable action) {
        Button button = new Button(this); button.setText(label);
        button.setOnClickListener(view -> action.run()); actions.add(button); body.addView(button);
    }

    private void enabled(boolean value) { for (Button button : actions) button.setEnabled(value); }

    private void choose(int action) {
        Intent intent = new Intent(action == EXPORT ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip");
        if (action == EXPORT) intent.putExtra(Intent.EXTRA_TITLE, getPackageName() + "-saves.zip");
        enabled(false);
        try { startActivityForResult(intent, action); }
        catch (RuntimeException failure) { enabled(true); message("无法打开文档选择器", failure.getMessage()); }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != EXPORT && request != IMPORT) return;
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) { enabled(true); return; }
        if (!"content".equals(uri.getScheme())) { enabled(true); message("存档操作失败", "请选择系统文档提供器。"); return; }
        enabled(false);
        SaveSnapshot.Cancellation check = () -> { if (destroyed) throw new InterruptedIOException("存档操作已取消"); };
        new Thread(() -> {
            String output;
            try (SaveAccess.Lease access = SaveAccess.acquire(getNoBackupFilesDir())) {
                if (request == EXPORT) {
                    File zip = SaveSnapshot.create(access,
                            AndroidSaveFiles.inventory(SaveLocation.requireDirectory(getFilesDir())),
                            getCacheDir(), getPackageName(), check);
                    // Mode wt truncates the target, so a shorter export leaves no old trailing bytes.
                    try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
                        if (stream == null) throw new IOException("无法打开导出位置");
                        check.check(); Files.copy(zip.toPath(), stream);
                    } finally { zip.delete(); }
                    output = "存档已导出。";
                } else {
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IOException("无法打开存档备份");
                        try (SaveImportArchive.Prepared prepared =
                                     SaveImportArchive.prepare(input, getCacheDir(), getPackageName(), check)) {
                            SaveImportTransaction.commit(access, prepared, SaveLocation.requireDirectory(getFilesDir()),
                                    getNoBackupFilesDir(), getPackageName(), new AndroidSaveImportDisk(), check);
                        }
                    }
                    output = "存档已导入，下次启动游戏时读取。";
                }
            } catch (Exception failure) { output = "操作未完成：" + failure.getMessage(); }
            final String finalOutput = output;
            runOnUiThread(() -> { if (!destroyed) { enabled(true); message("RealLive存档", finalOutput); } });
        }, "RalbeBex-RealLive-saves").start();
    }

    private void message(String title, String body) {
        if (!destroyed) new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                .setPositiveButton("确定", null).show();
    }

    @Override protected void onDestroy() { destroyed = true; super.onDestroy(); }
}

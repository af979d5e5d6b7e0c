/*
 * Keeps one small JSON record of the latest launch attempt in the app's files directory and turns
 * it into text for the user. record starts or updates the record for an attempt id. tuning,
 * graphics and guestExit later add fields, but only while the stored attempt id still matches, so
 * a caller from an older attempt cannot change a newer record. Every read-modify-write runs under
 * one static lock and goes through AtomicFile, and both read and write refuse content above 16
 * KiB. report and performanceReport only read and format the record, and report also adds the
 * latest Android main-process exit on API 30 and above.
 */
package org.ralbebex.compat;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LaunchDiagnostics {
    private static final String FILE_NAME = "launch-diagnostics.json";
    private static final String TAG = "RalbeBexCompat";
    /**
     * Byte cap for both reading and writing the record; read and write throw IOException above it,
     * and every caller catches that and either logs it or returns a fixed message.
     */
    private static final int MAX_BYTES = 16 * 1024;
    /**
     * Cap on the stored error text, so that one long exception message cannot push the whole
     * record past MAX_BYTES.
     */
    private static final int MAX_ERROR_CHARS = 2048;
    /**
     * Serializes all record access within this process; every public entry point holds it for its
     * whole read-modify-write, so two updates cannot interleave and lose fields.
     */
    private static final Object LOCK = new Object();

    private LaunchDiagnostics() {}

    /**
     * Creates or updates the record for attemptId at the given phase. With startsNewAttempt the
     * old record is discarded; otherwise the call does nothing when the stored attempt differs. A
     * non-null error stores its truncated text, and a null error removes any stored one. Failures
     * are logged, never thrown.
     */
    public static void record(Context context, String attemptId, String phase, Exception error,
                       boolean startsNewAttempt) {
        if (context == null || attemptId == null || phase == null) return;
        synchronized (LOCK) {
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), FILE_NAME));
            try {
                // Starting fresh skips the read, so a corrupt or oversized old file cannot block a
                // new attempt from being recorded.
                JSONObject json = startsNewAttempt ? new JSONObject() : read(file);
                // A later phase from an older attempt must not overwrite the current record; when
                // no record exists (null), the update goes ahead on an empty object.
                if (!startsNewAttempt && json != null && !attemptId.equals(json.optString("attempt"))) {
                    return;
                }
                if (json == null) json = new JSONObject();
                // This runs before phase is overwritten below, so failed_after gets the previous
                // phase; on a fresh attempt there is no stored phase, and the fixed fallback text
                // is stored instead.
                if (error != null) {
                    // Remember the phase that was reached before the failure.
                    json.put("failed_after", json.optString("phase", "未知"));
                }
                json.put("attempt", attemptId);
                json.put("phase", phase);
                json.put("time", timestamp());
                if (error != null) {
                    String value = error.toString();
                    // For example, a 3000-character message keeps only its first 2048 characters.
                    if (value.length() > MAX_ERROR_CHARS) value = value.substring(0, MAX_ERROR_CHARS);
                    json.put("error", value);
                } else {
                    // A successful later phase of the same attempt therefore removes an error
                    // recorded by an earlier phase.
                    json.remove("error");
                }
                write(file, json);
            } catch (Exception exception) {
                Log.w(TAG, "Could not record launch diagnostics", exception);
            }
        }
    }

    /**
     * Builds multi-line text from the last recorded phase and time, the latest main-process exit
     * (API 30+), any stored error and the whole record as indented JSON. A null context or a
     * missing record gives a fixed placeholder, and any read or parse failure gives a fixed
     * failure message instead of throwing.
     */
    public static String report(Context context) {
        if (context == null) return "暂无启动诊断记录。";
        synchronized (LOCK) {
            try {
                JSONObject json = read(new AtomicFile(new File(context.getFilesDir(), FILE_NAME)));
                if (json == null) return "暂无启动诊断记录。";
                String phase = json.optString("phase", "未知");
                StringBuilder builder = new StringBuilder()
                        .append("最近一次启动尝试：").append(phase)
                        .append("（记录时间 ").append(json.optString("time", "未知")).append("）。\n");
                // ApplicationExitInfo exists only from API 30, so ExitHistory is reached only
                // behind this check; a RuntimeException from the system service becomes a single
                // "unavailable" line and does not fail the report.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        ExitHistory.append(context, builder);
                    } catch (RuntimeException ignored) {
                        builder.append("系统退出记录不可用。\n");
                    }
                }
                if (json.has("error")) {
                    builder.append("错误：").append(json.optString("error")).append('\n');
                }
                builder.append("EXE 执行结果请结合兼容环境日志确认。\n")
                        .append("诊断记录 JSON：\n").append(json.toString(2));
                return builder.toString();
            } catch (Exception exception) {
                Log.w(TAG, "Could not read launch diagnostics", exception);
                return "读取启动诊断记录失败。";
            }
        }
    }

    /**
     * Adds the runtime settings taken from profile to the record, but only while the record still
     * belongs to attemptId. ue_avx_off is true exactly when the workload is "unreal", and entry
     * records whether the Unreal shipping entry was used. Read and write failures are logged.
     */
    public static void tuning(Context context, String attemptId, RuntimeProfile profile,
                       boolean unrealEntry) {
        synchronized (LOCK) {
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), FILE_NAME));
            try {
                JSONObject json = read(file);
                if (json == null || !attemptId.equals(json.optString("attempt"))) return;
                json.put("runtime_mode", profile.mode);
                json.put("render_resolution", profile.screen);
                json.put("box64_preset", profile.box64Preset());
                json.put("box64_bigblock", profile.bigblock());
                json.put("game_workload", profile.workload);
                json.put("entry", unrealEntry ? "ue-shipping" : "selected");
                json.put("engine_args", profile.gameArguments());
                json.put("ue_avx_off", GameWorkload.UNREAL.equals(profile.workload));
                json.put("dxvk_hud_requested", profile.hud);
                write(file, json);
            } catch (Exception exception) {
                Log.w(TAG, "Could not record runtime settings", exception);
            }
        }
    }

    /**
     * Formats the stored launch settings in Chinese when the default locale language is zh and in
     * English otherwise. Missing fields show "?", except the DXVK version ("—") and BIGBLOCK (0).
     * The UE line appears only when ue_avx_off is true, and the Turnip line only when the stored
     * driver is turnip. Any exception returns a fixed unavailable message.
     */
    public static String performanceReport(Context context) {
        boolean zh = Locale.getDefault().getLanguage().equals("zh");
        synchronized (LOCK) {
            try {
                JSONObject json = read(new AtomicFile(
                    new File(context.getFilesDir(), FILE_NAME)));
                if (json == null) return zh ? "暂无启动信息。" : "No launch information yet.";
                return (zh ? "检测到的 GPU：" : "Detected GPU: ") + json.optString("gpu_renderer", "?") + "\n" +
                       (zh ? "配置的后端：" : "Configured backend: ")
                           + json.optString("graphics_driver", "?") + " / "
                           + json.optString("directx_wrapper", "?") + "\n" +
                       (zh ? "分辨率：" : "Resolution: ") + json.optString("render_resolution", "?") + "\n" +
                       (zh ? "档位：" : "Mode: ") + json.optString("runtime_mode", "?") + "\n" +
                       "Box64: " + json.optString("box64_preset", "?") +
                           " / BIGBLOCK=" + json.optInt("box64_bigblock", 0) + "\n" +
                       (zh ? "入口：" : "Entry: ") + json.optString("entry", "?") + "\n" +
                       (json.optBoolean("ue_avx_off")
                            ? "UE: AVX=0  " + json.optString("engine_args") + "\n" : "") +
                       "DXVK: " + json.optString("dxvk_version", "—") + "\n\n" +
                       ("turnip".equals(json.optString("graphics_driver"))
                            ? "Turnip: " + json.optString("turnip_version", "?") + "\n\n"
                            : "") +
                       (zh ? "以上是启动配置，不是实测帧率。在运行设置开启 DXVK 叠层，"
                               + "可查看 Vulkan 设备与帧率。"
                           : "These are launch settings, not measured FPS. Enable "
                               + "the DXVK overlay in Runtime settings to see the "
                               + "Vulkan device and frame rate.");
            } catch (Exception exception) {
                return zh ? "暂时无法读取运行信息。" : "Runtime information unavailable.";
            }
        }
    }

    /**
     * Same as the five-argument overload, with a fixed default DXVK version string.
     */
    public static void graphics(Context context, String attemptId, String renderer,
                         GraphicsProfile profile) {
        graphics(context, attemptId, renderer, profile, "1.10.3");
    }

    /**
     * Stores the GPU renderer string, cut to 256 characters, plus the selected driver and wrapper
     * for the current attempt. The Turnip version is stored only for the turnip driver and the
     * DXVK version only for the dxvk wrapper, which is why performanceReport falls back to
     * placeholders in the other cases.
     */
    public static void graphics(Context context, String attemptId, String renderer,
                         GraphicsProfile profile, String dxvkVersion) {
        synchronized (LOCK) {
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), FILE_NAME));
            try {
                JSONObject json = read(file);
                if (json == null || !attemptId.equals(json.optString("attempt"))) return;
                if (renderer.length() > 256) renderer = renderer.substring(0, 256);
                json.put("gpu_renderer", renderer);
                json.put("graphics_driver", profile.driver);
                json.put("directx_wrapper", profile.wrapper);
                if ("turnip".equals(profile.driver))
                    json.put("turnip_version", profile.turnipVersion);
                if ("dxvk".equals(profile.wrapper)) json.put("dxvk_version", dxvkVersion);
                write(file, json);
            } catch (Exception error) {
                Log.w(TAG, "Could not record graphics selection", error);
            }
        }
    }

    /** Records the guest exit status for the current launch attempt. */
    static void guestExit(Context context, String attemptId, Integer status) {
        synchronized (LOCK) {
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), FILE_NAME));
            try {
                JSONObject json = read(file);
                // A null attemptId returns without writing; the exit status is stored only in the
                // record of the attempt it belongs to.
                if (json == null || attemptId == null
                        || !attemptId.equals(json.optString("attempt"))) return;
                json.put("guest_exit", status);
                write(file, json);
            } catch (Exception exception) {
                Log.w(TAG, "Guest exit status unavailable", exception);
            }
        }
    }

    /**
     * Returns null when neither the file nor its AtomicFile backup exists, so callers can tell "no
     * record" apart from "broken record". Otherwise openRead supplies the content, which is
     * buffered in 2 KiB chunks and rejected before the buffer would exceed MAX_BYTES.
     */
    private static JSONObject read(AtomicFile file) throws IOException, JSONException {
        if (!file.getBaseFile().isFile()
                && !new File(file.getBaseFile() + ".bak").isFile()) return null;
        try (FileInputStream input = file.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // With eight full chunks buffered (16384 bytes), any further byte makes the sum
                // exceed the cap and throws; a file of exactly 16384 bytes is still accepted.
                if (output.size() + count > MAX_BYTES) {
                    throw new IOException("诊断记录超过读取上限");
                }
                output.write(buffer, 0, count);
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Serializes compactly and rejects an oversized result before touching the file, so the
     * previous record stays intact. The data is synced to disk before finishWrite commits it. On
     * IOException, failWrite discards the partial write and the exception is rethrown to the
     * caller's catch.
     */
    private static void write(AtomicFile file, JSONObject json)
            throws IOException, JSONException {
        byte[] value = json.toString().getBytes(StandardCharsets.UTF_8);
        if (value.length > MAX_BYTES) throw new IOException("诊断记录超过写入上限");
        FileOutputStream output = file.startWrite();
        try {
            output.write(value);
            output.getFD().sync();
            file.finishWrite(output);
        } catch (IOException exception) {
            file.failWrite(output);
            throw exception;
        }
    }

    /**
     * Local time with milliseconds and a numeric zone offset; Locale.ROOT keeps the digits ASCII
     * whatever the device language. A new formatter is built on every call.
     */
    private static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT)
                .format(new Date());
    }

    /**
     * Holds the API 30 exit-history calls; report only calls it behind the SDK check.
     */
    private static final class ExitHistory {
        static void append(Context context, StringBuilder builder) {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) return;
            // Asks for up to 8 exit records for this package, with pid 0 covering any process; the
            // loop reports the first main-process entry it meets and stops.
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(
                context.getPackageName(), 0, 8);
            for (ApplicationExitInfo exit : exits) {
                // Only the main process is reported.
                if (!context.getPackageName().equals(exit.getProcessName())) continue;
                String reason;
                // A few reasons get their own label and every other reason gets a generic one; the
                // numeric reason and status are printed next to the label either way.
                switch (exit.getReason()) {
                    case ApplicationExitInfo.REASON_ANR: reason = "应用无响应"; break;
                    case ApplicationExitInfo.REASON_CRASH_NATIVE: reason = "原生代码崩溃"; break;
                    case ApplicationExitInfo.REASON_LOW_MEMORY: reason = "内存不足"; break;
                    case ApplicationExitInfo.REASON_SIGNALED: reason = "信号终止"; break;
                    case ApplicationExitInfo.REASON_CRASH: reason = "应用异常"; break;
                    default: reason = "系统记录"; break;
                }
                builder.append("上次安卓主进程退出（独立于本次启动）：")
                    .append(new Date(exit.getTimestamp())).append(" ")
                    .append(reason).append(" reason=").append(exit.getReason())
                    .append(" status=").append(exit.getStatus()).append('\n');
                // Only the first matching entry is appended.
                break;
            }
        }
    }
}

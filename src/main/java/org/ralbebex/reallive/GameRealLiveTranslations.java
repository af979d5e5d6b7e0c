/*
 * Manages optional in-game translation overlays for RealLive scripts. The constructor loads the
 * bundled catalog.json; without it available() is false, apply does nothing and install fails.
 * render combines the catalog's base with a translation through RealLiveOverlay and bundled source
 * files, producing bytes per script. The user's translation persists in an AtomicFile as one mode
 * byte, '0' or '1', followed by the translation bytes. install and disable rewrite that file, and
 * apply writes either overlay bytes or the untouched bundled script into the game directory for
 * every entry in the catalog's files map. Lease and monitor checks repeat between steps so that
 * long work can be interrupted.
 */
package org.ralbebex.reallive;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.ralbebex.translation.RealLiveOverlay;
import org.ralbebex.translation.RealLiveTranslations;

final class GameRealLiveTranslations {
    /**
     * 8 << 20 is 8 MiB (8388608 bytes), the cap for the catalog, stored state and installed
     * translations.
     */
    static final int MAX = 8 << 20;

    private final Context context;
    private final AtomicFile stored;
    /**
     * Raw catalog bytes, or null when the APK bundles no catalog.
     */
    private final byte[] original;
    private final Map<String, Object> base;
    /**
     * The last stored translation. It is kept while disabled so that disable can rewrite it with
     * mode '0'.
     */
    private byte[] active;
    /**
     * Maps each relative script path to its rendered bytes. An empty map means the bundled scripts
     * are used.
     */
    private Map<String, byte[]> overlay = Collections.emptyMap();
    private String warning;

    GameRealLiveTranslations(Context context, SaveAccess.Lease lease,
                             RealLiveTranslations.Monitor monitor)
            throws Exception {
        lease.check();
        this.context = context;
        stored = new AtomicFile(new File(context.getNoBackupFilesDir(),
                "ralbebex-rl-translation-state"));
        byte[] catalog;
        try (InputStream input = context.getAssets()
                .open("ralbebex-translation/catalog.json")) {
            catalog = SaveJson.read(input, MAX, monitor::check);
        } catch (FileNotFoundException e) {
            catalog = null;
        }
        original = catalog;
        base = original == null ? null : object(SaveJson.parseTranslation(original));
        if (base == null) {
            return;
        }
        // Rendering the catalog as a translation once makes a catalog that cannot render fail
        // construction.
        render(original, monitor);
        // AtomicFile may leave only a .bak copy after an interrupted write. openRead restores from
        // that backup, so either file counts as existing state.
        if (stored.getBaseFile().exists()
                || new File(stored.getBaseFile() + ".bak").exists()) {
            try (InputStream input = stored.openRead()) {
                // A stored "1..." enables the overlay, while "0..." keeps the bytes as active but
                // leaves the overlay empty.
                int mode = input.read();
                if (mode != '0' && mode != '1') {
                    throw new IOException("Invalid RealLive translation state");
                }
                byte[] bytes = SaveJson.read(input, MAX, monitor::check);
                Map<String, byte[]> rendered = render(bytes, monitor);
                active = bytes;
                if (mode == '1') {
                    overlay = rendered;
                }
            } catch (Exception ordinary) {
                monitor.check();
                warning = "原译文与当前APK不匹配或已损坏，使用APK内脚本，原译文文件保留。";
            }
        }
    }

    boolean available() {
        return base != null;
    }

    byte[] catalog() {
        return original == null ? null : original.clone();
    }

    String warning() {
        return warning;
    }

    void install(byte[] bytes, SaveAccess.Lease lease,
                 RealLiveTranslations.Monitor monitor) throws Exception {
        lease.check();
        if (!available()) {
            throw new IOException("此APK没有游戏内静态译文目录");
        }
        if (bytes.length > MAX) {
            throw new IOException("译文超过8MiB");
        }
        // Rendering before saving means a translation that cannot render is never stored. Memory
        // is updated only after the save succeeds.
        Map<String, byte[]> rendered = render(bytes, monitor);
        save('1', bytes, lease, monitor);
        active = bytes.clone();
        overlay = rendered;
    }

    void disable(SaveAccess.Lease lease, RealLiveTranslations.Monitor monitor)
            throws Exception {
        lease.check();
        // With nothing ever stored, disable only clears the overlay in memory.
        if (active != null) {
            save('0', active, lease, monitor);
        }
        overlay = Collections.emptyMap();
    }

    private void save(int mode, byte[] bytes, SaveAccess.Lease lease,
                      RealLiveTranslations.Monitor monitor) throws Exception {
        monitor.check();
        lease.check();
        // Requires 10 × MAX, which is 80 MiB (83886080 bytes), of free space before writing.
        if (context.getNoBackupFilesDir().getUsableSpace() < (MAX * 10L)) {
            throw new IOException("译文状态写入空间不足");
        }
        FileOutputStream output = stored.startWrite();
        try {
            output.write(mode);
            output.write(bytes);
            output.getFD().sync();
            monitor.check();
            lease.check();
            // finishWrite commits the new contents. failWrite discards the partial write and keeps
            // the previous state.
            stored.finishWrite(output);
        } catch (Exception e) {
            stored.failWrite(output);
            throw e;
        }
    }

    void apply(File root, SaveAccess.Lease lease,
               RealLiveTranslations.Monitor monitor,
               AssetReplacement.Rename rename) throws Exception {
        lease.check();
        if (!available()) {
            return;
        }
        File gameRoot = root.getAbsoluteFile();
        // The game root must already be in canonical form and be a directory.
        if (!gameRoot.equals(gameRoot.getCanonicalFile())
                || !gameRoot.isDirectory()) {
            throw new IOException("Invalid private RealLive game directory");
        }
        Map<String, Object> files = object(base.get("files"));
        for (String relative : files.keySet()) {
            monitor.check();
            lease.check();
            File destination = new File(gameRoot, relative);
            // Each path must be canonical and strictly inside the root, so an entry such as "../x"
            // or one written in a non-canonical form is refused.
            if (!destination.equals(destination.getCanonicalFile())
                    || !destination.getPath().startsWith(gameRoot.getPath()
                            + File.separator)) {
                throw new IOException("RealLive scenario override escaped private game");
            }
            byte[] bytes = overlay.get(relative);
            // A script with no overlay gets the bundled original, which restores the untranslated
            // version. It is read with a 32 MiB (32 << 20) cap.
            if (bytes == null) {
                try (InputStream input = context.getAssets()
                        .open("game/" + relative)) {
                    bytes = SaveJson.read(input,
                            32 << 20,
                            monitor::check);
                }
            }
            // Needs twice the script size plus 64 MiB free. A 10 MiB script needs 84 MiB.
            if (root.getUsableSpace() < bytes.length * 2L + (64L << 20)) {
                throw new IOException(
                        "Insufficient RealLive scenario transaction space");
            }
            // FilterInputStream.read(byte[]) delegates to this three-argument read, so every bulk
            // read during the copy first checks the monitor and the lease.
            try (InputStream source = new FilterInputStream(
                    new ByteArrayInputStream(bytes)) {
                @Override
                public int read(byte[] buffer, int offset,
                                int length) throws IOException {
                    monitor.check();
                    lease.check();
                    return super.read(buffer, offset, length);
                }
            }) {
                AssetReplacement.replace(source, destination,
                        (temp, target) -> {
                            // Checked once more immediately before the rename that makes the new
                            // script visible.
                            monitor.check();
                            lease.check();
                            rename.replace(temp, target);
                        });
            }
        }
    }

    private Map<String, byte[]> render(byte[] translation,
                                       RealLiveTranslations.Monitor monitor)
            throws Exception {
        // Source files named by the overlay are loaded from ralbebex-translation/source/ with a 32
        // MiB cap each.
        return RealLiveOverlay.render(base,
                object(SaveJson.parseTranslation(translation)), source -> {
                    try (InputStream input = context.getAssets()
                            .open("ralbebex-translation/source/" + source)) {
                        return SaveJson.read(input,
                                32 << 20, monitor::check);
                    }
                }, monitor);
    }

    /**
     * Only the top-level type is checked. Keys and values are assumed to follow the expected
     * shape.
     */
    private static Map<String, Object> object(Object value) throws IOException {
        if (!(value instanceof Map)) {
            throw new IOException("译文目录必须为对象");
        }
        return (Map<String, Object>) value;
    }
}

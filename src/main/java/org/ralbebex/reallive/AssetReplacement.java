/*
 * Replaces a file by copying a stream into a hidden temp file beside the target, syncing it,
 * closing the input and then handing the temp file to the caller's Rename to move it into place.
 * The target is untouched until that rename, and any temp file still present afterwards is
 * deleted, so a failed copy or rename leaves no partial file behind.
 */
package org.ralbebex.reallive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class AssetReplacement {
    private AssetReplacement() {
    }

    interface Rename {
        void replace(File source, File target) throws IOException;
    }

    static void replace(InputStream input, File target, Rename rename) throws IOException {
        File temp = null;
        try {
            try {
                File parent = target.getParentFile();
                if (parent == null
                        || !(parent.isDirectory() || parent.mkdirs())) {
                    throw new IOException("Cannot create asset parent directory");
                }
                // Creating the temp file in the target's own parent keeps the rename within one
                // filesystem.
                temp = File.createTempFile(".ralbebex-asset-", ".partial", parent);
                try (FileOutputStream output = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[64 * 1024];
                    // Reads of zero bytes are skipped, and the loop ends only at end of stream
                    // (-1).
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        if (read != 0) {
                            output.write(buffer, 0, read);
                        }
                    }
                    // Syncing before close puts the data on disk before the rename makes it
                    // visible under the target name.
                    output.getFD().sync();
                }
            } catch (Throwable error) {
                // The input is closed on every failure path, and any close error is added as
                // suppressed to the original error.
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable close) {
                        error.addSuppressed(close);
                    }
                }
                throw error;
            }
            if (input != null) {
                input.close();
            }
            rename.replace(temp, target);
        } finally {
            // After a successful rename the temp file no longer exists, so only a leftover from a
            // failure is removed.
            if (temp != null && temp.exists()) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
    }
}

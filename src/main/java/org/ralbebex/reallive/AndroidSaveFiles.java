/*
 * Wraps regular save files as SaveSnapshot.Source items that take an lstat snapshot when created
 * and refuse to be read once the file's identity or metadata differs from it. inventory resolves
 * the backup directory, lists it, and wraps only the names SaveSnapshot.supported accepts, while
 * source wraps a single file. A link, a hard-linked file or a non-regular file fails as soon as
 * its Item is built. open checks the path, opens it, compares the open descriptor with the
 * snapshot and checks the path again, so the stream it returns reads the file that was
 * snapshotted.
 */
package org.ralbebex.reallive;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class AndroidSaveFiles {
    private AndroidSaveFiles() {
    }

    static SaveSnapshot.Source source(File file) throws IOException {
        return new Item(file);
    }

    static List<SaveSnapshot.Source> inventory(File backupDir) throws IOException {
        // Canonicalizing first means the listed children are resolved under the real directory.
        // listFiles returns null when the directory cannot be read.
        File root = backupDir.getCanonicalFile();
        if (!root.isDirectory()) {
            throw new IOException("存档目录无效。");
        }
        File[] files = root.listFiles();
        if (files == null) {
            throw new IOException("无法读取存档目录。");
        }
        ArrayList<SaveSnapshot.Source> out = new ArrayList<>();
        for (File file : files) {
            if (SaveSnapshot.supported(file.getName())) {
                out.add(new Item(file));
            }
        }
        return out;
    }

    /**
     * lstat does not follow a symlink, so a link at the path shows as non-regular and is refused.
     * st_nlink must be exactly 1 to exclude hard links, and the absolute-versus-canonical
     * comparison rejects paths that pass through a linked parent.
     */
    private static StructStat stat(File file) throws IOException {
        try {
            StructStat stat = Os.lstat(file.getPath());
            if (!OsConstants.S_ISREG(stat.st_mode)
                    || stat.st_nlink != 1L
                    || !file.getAbsoluteFile().equals(file.getCanonicalFile())) {
                throw new IOException("存档包含链接或非普通文件。");
            }
            return stat;
        } catch (ErrnoException error) {
            throw new IOException("无法检查存档文件。", error);
        }
    }

    private static final class Item implements SaveSnapshot.Source {
        private final File file;
        /**
         * The snapshot is taken once, so bytes() reports the size at construction rather than the
         * current size.
         */
        private final StructStat original;

        Item(File file) throws IOException {
            this.file = file;
            original = stat(file);
        }

        @Override
        public String name() {
            return file.getName();
        }

        @Override
        public long bytes() {
            return original.st_size;
        }

        @Override
        public void checkUnchanged() throws IOException {
            same(stat(file));
        }

        @Override
        public InputStream open() throws IOException {
            checkUnchanged();
            // fstat on the open descriptor ties the stream to the snapshot's device and inode even
            // if the path was swapped between the first check and the open.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                same(Os.fstat(descriptor.getFileDescriptor()));
                checkUnchanged();
                return new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
            } catch (ErrnoException error) {
                descriptor.close();
                throw new IOException("无法检查存档文件。", error);
            } catch (IOException | RuntimeException error) {
                try {
                    descriptor.close();
                } catch (IOException close) {
                    error.addSuppressed(close);
                }
                throw error;
            }
        }

        /**
         * Device and inode fix the file's identity, and size, mtime and ctime catch edits made in
         * place. Any mismatch ends the operation with a retry message.
         */
        private void same(StructStat stat) throws IOException {
            if (!OsConstants.S_ISREG(stat.st_mode)
                    || stat.st_nlink != 1L
                    || stat.st_dev != original.st_dev
                    || stat.st_ino != original.st_ino
                    || stat.st_size != original.st_size
                    || stat.st_mtime != original.st_mtime
                    || stat.st_ctime != original.st_ctime) {
                throw new IOException("存档文件已改变，请重试备份。");
            }
        }
    }
}

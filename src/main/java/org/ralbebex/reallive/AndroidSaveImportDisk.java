/*
 * Provides the file operations SaveImportTransaction.Disk needs on Android. Reads go through the
 * AndroidSaveFiles snapshot checks, renames are allowed only between paths that contain no links,
 * and a directory can be fsynced so that its renames persist.
 */
package org.ralbebex.reallive;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

final class AndroidSaveImportDisk implements SaveImportTransaction.Disk {
    AndroidSaveImportDisk() {
    }

    @Override
    public InputStream read(File file) throws IOException {
        // Reading through a fresh source means a link, a hard-linked file or a non-regular file is
        // refused, and the file must not change while it is opened.
        return AndroidSaveFiles.source(file).open();
    }

    @Override
    public void rename(File source, File target) throws IOException {
        // If either path differs from its canonical form, a symlink lies somewhere along it.
        if (!source.getAbsoluteFile().equals(source.getCanonicalFile())
                || !target.getAbsoluteFile().equals(target.getCanonicalFile())) {
            throw new IOException("恢复重命名位置包含链接。");
        }
        try {
            // A POSIX rename replaces the target in one step when both paths are on the same
            // filesystem.
            Os.rename(source.getPath(), target.getPath());
        } catch (ErrnoException error) {
            throw new IOException("恢复重命名失败。", error);
        }
    }

    @Override
    public void syncDirectory(File directory) throws IOException {
        SaveImportArchive.directory(directory);
        FileDescriptor descriptor;
        try {
            // O_NOFOLLOW makes the open fail if the final component is a symlink. fstat then
            // confirms that the descriptor really refers to a directory.
            descriptor = Os.open(
                    directory.getPath(),
                    OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW | OsConstants.O_CLOEXEC,
                    0);
        } catch (ErrnoException error) {
            throw new IOException("无法打开恢复目录。", error);
        }
        try {
            try {
                if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)) {
                    throw new IOException("恢复目录类型已改变。");
                }
                // fsync on a directory descriptor flushes its entries, which makes an earlier
                // rename into it durable.
                Os.fsync(descriptor);
            } catch (ErrnoException error) {
                throw new IOException("恢复目录持久化失败。", error);
            }
        } finally {
            // The descriptor is closed on every path. A close failure is reported as its own
            // IOException.
            try {
                Os.close(descriptor);
            } catch (ErrnoException error) {
                throw new IOException("恢复目录描述符关闭失败。", error);
            }
        }
    }
}

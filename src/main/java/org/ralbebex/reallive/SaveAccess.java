/*
 * Serializes access to a save directory by holding an exclusive file lock on a lock file inside
 * it. acquire opens that file, tries a non-blocking lock and records the lease in a static map
 * keyed by canonical lock path, so this process never holds two leases on one path. The enter
 * methods keep one long-lived runtime lease, reusing it when it targets the same directory, and
 * two of them run import recovery under it before publishing it. All shared state changes under
 * the SaveAccess class monitor.
 */
package org.ralbebex.reallive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

final class SaveAccess {
    /**
     * Owns the open lock file and its lock; closing the file also releases the lock.
     */
    static final class Lease implements AutoCloseable {
        final File path;
        private final RandomAccessFile file;
        private final FileLock lock;

        private Lease(File path, RandomAccessFile file, FileLock lock) {
            this.path = path;
            this.file = file;
            this.lock = lock;
        }

        void check() throws IOException {
            if (!lock.isValid()) throw new IOException("存档访问许可已失效");
        }

        @Override public void close() throws IOException {
            synchronized (SaveAccess.class) {
                // Only the lease currently registered for its path may close it, so a repeated or
                // stale close returns without touching the file.
                if (active.get(path) != this) return;
                try {
                    file.close();
                } finally {
                    // The entry is dropped only once the lock reports invalid; if closing did not
                    // release it, the path stays blocked for acquire.
                    if (!lock.isValid()) active.remove(path);
                }
            }
        }
    }

    private static final Map<File, Lease> active = new HashMap<>();
    private static Lease runtime;
    private SaveAccess() {}

    static synchronized void enterGameRuntime(File dir, File filesDir, String packageName) throws IOException {
        File path = lockFile(dir);
        // A reused runtime lease must survive a failed recovery, so only a fresh one is closed on
        // failure.
        boolean reused = runtime != null;
        Lease next;
        if (reused) {
            if (!runtime.path.equals(path)) throw new IOException("Game save lease changed");
            next = runtime;
            next.check();
        } else {
            next = acquire(dir);
        }
        try {
            // An existing or redirected restore marker means an interrupted import must be recovered first.
            File marker = new File(dir.getCanonicalFile(), "ralbebex-rl-restore-active");
            if (marker.exists() || !marker.equals(marker.getCanonicalFile())) {
                SaveImportTransaction.recover(next, SaveLocation.requireDirectory(filesDir), dir, packageName,
                        new AndroidSaveImportDisk());
            }
            // The runtime lease is published only after any needed recovery has succeeded.
            runtime = next;
        } catch (IOException | RuntimeException failure) {
            if (!reused) try { next.close(); } catch (IOException close) { failure.addSuppressed(close); }
            throw failure;
        }
    }

    /**
     * Always runs recovery, even on a reused lease, and passes profileDirectory without
     * SaveLocation.requireDirectory.
     */
    static synchronized void enterRuntime(File dir, File profileDirectory, String packageName) throws IOException {
        File path = lockFile(dir);
        if (runtime != null) {
            if (!runtime.path.equals(path)) throw new IOException("Game save lease changed");
            runtime.check();
            SaveImportTransaction.recover(runtime, profileDirectory, dir, packageName, new AndroidSaveImportDisk());
            return;
        }
        Lease next = acquire(dir);
        try {
            SaveImportTransaction.recover(next, profileDirectory, dir, packageName, new AndroidSaveImportDisk());
            runtime = next;
        } catch (IOException | RuntimeException failure) {
            try { next.close(); } catch (IOException close) { failure.addSuppressed(close); }
            throw failure;
        }
    }

    /**
     * Takes or reuses the runtime lease without any recovery; an invalid lock gives the same error
     * as a different path.
     */
    static synchronized void enterRuntime(File dir) throws IOException {
        File path = lockFile(dir);
        if (runtime != null) {
            if (!runtime.path.equals(path) || !runtime.lock.isValid()) {
                throw new IOException("Game save lease changed");
            }
            return;
        }
        runtime = acquire(dir);
    }

    static synchronized Lease acquire(File dir) throws IOException {
        File path = lockFile(dir);
        // Catches a second in-process lease before the file is even opened.
        if (active.containsKey(path)) throw new IOException("另一项存档操作正在进行，请稍后重试。");
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        FileChannel channel = file.getChannel();
        FileLock lock = null;
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM does; both end in the IOException below.
            try { lock = channel.tryLock(); }
            catch (OverlappingFileLockException ignored) {}
            if (lock == null) throw new IOException("游戏仍在运行或另一项存档操作正在进行，请正常退出游戏后重试。");
            Lease lease = new Lease(path, file, lock);
            active.put(path, lease);
            return lease;
        } catch (IOException | RuntimeException failure) {
            // Closes the file on any failure so no descriptor leaks; a close error rides along as
            // suppressed.
            try { file.close(); } catch (IOException close) { failure.addSuppressed(close); }
            throw failure;
        }
    }

    /**
     * Hands out the shared runtime lease only while its lock is still valid.
     */
    static synchronized Lease runtimeLease() throws IOException {
        if (runtime == null) throw new IOException("Game runtime lease is unavailable");
        runtime.check();
        return runtime;
    }

    /**
     * Canonicalizing the directory makes two spellings of one path yield the same map key, and
     * requiring the lock path to be canonical rejects a link in its place.
     */
    private static File lockFile(File dir) throws IOException {
        File canonical = dir.getCanonicalFile();
        if (!canonical.isDirectory()) throw new IOException("存档锁目录无效");
        File lock = new File(canonical, "ralbebex-rl-save.lock");
        if (!lock.equals(lock.getCanonicalFile()) || lock.isDirectory()) throw new IOException("存档锁文件无效");
        return lock;
    }
}

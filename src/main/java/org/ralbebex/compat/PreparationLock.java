/*
 * Guards a game's preparation directory with an OS file lock on a fixed lock file inside it, so
 * two launches cannot prepare the same directory at once. acquire checks the directory, opens or
 * creates the lock file without following links and tries the lock once without waiting. The
 * returned object owns the channel and the lock until close. claimDeploymentDirectory hands out
 * the canonical directory a single time while the lock is still valid.
 */
package org.ralbebex.compat;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Exclusive per-directory lock held while a game is being prepared.
 */
public final class PreparationLock implements AutoCloseable {
    private final Path directory;
    private final FileChannel channel;
    private final FileLock lock;
    /**
     * Set once by claimDeploymentDirectory and never reset, so each lock yields the directory at
     * most once.
     */
    private boolean deploymentClaimed;

    private PreparationLock(Path directory, FileChannel channel, FileLock lock) {
        this.directory = directory;
        this.channel = channel;
        this.lock = lock;
    }

    /** Acquires the exclusive lock without blocking. */
    public static PreparationLock acquire(File root) throws IOException {
        // A non-directory or a symlinked root is rejected before canonicalizing.
        if (!root.isDirectory() || Files.isSymbolicLink(root.toPath()))
            throw new IOException("准备目录无效");
        Path directory = root.getCanonicalFile().toPath();
        Path path = directory.resolve("ralbebex-preparation.lock");
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("准备锁路径不是普通文件");
        // If locking fails or throws, the catch below closes this channel so no descriptor is left
        // open; the lock file itself stays in place.
        FileChannel opened = FileChannel.open(path, StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        try {
            FileLock held;
            try {
                // Throws when this process already holds a lock on the file.
                held = opened.tryLock();
            } catch (OverlappingFileLockException busy) {
                held = null;
            }
            // null means another process holds the lock; an overlap inside this process was mapped
            // to the same null above.
            if (held == null) throw new IOException("另一个启动窗口正在准备此游戏，请等待完成后重试。");
            return new PreparationLock(directory, opened, held);
        } catch (IOException | RuntimeException failed) {
            opened.close();
            throw failed;
        }
    }

    /** Returns the canonical directory once, and only while the lock is held. */
    synchronized Path claimDeploymentDirectory() throws IOException {
        // Both a released lock and a second claim throw.
        if (!lock.isValid() || deploymentClaimed)
            throw new IOException("此游戏的资源准备锁未持有或已使用");
        deploymentClaimed = true;
        return directory;
    }

    /** Releases the lock and always closes the channel. */
    @Override public void close() throws IOException {
        try {
            // The finally closes the channel even when release throws.
            lock.release();
        } finally {
            channel.close();
        }
    }
}

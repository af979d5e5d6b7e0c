/*
 * Extends Robolectric, the Android host of these machines, with the system calls the reallive
 * template makes through android.system.Os: Robolectric's own libcore.io.Linux leaves rename,
 * fsync, close, setenv and getenv as no-ops, cannot open a directory, and reports no link count,
 * device or inode. Here they act on the real file system through java.nio. Descriptors opened here
 * or by ParcelFileDescriptor.open are remembered with their path so fstat can answer for them.
 * Robolectric uses only the methods a shadow declares, so its own ones are passed on. Registered for
 * the tests and the start in org/ralbebex/robolectric.properties.
 */
package org.ralbebex;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
    /** Path of each open descriptor; FileDescriptor compares by identity. */
    static final Map<FileDescriptor, String> OPEN = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<String, String> ENVIRONMENT = Collections.synchronizedMap(new HashMap<>());

    @Resetter public static void reset() { ENVIRONMENT.clear(); }

    /** rename(2): replaces an existing target in one step. */
    @Implementation protected void rename(String from, String to) throws ErrnoException {
        try { Files.move(Path.of(from), Path.of(to), StandardCopyOption.ATOMIC_MOVE); }
        catch (IOException e) { throw errno("rename", e); }
    }

    @Override @Implementation public void mkdir(String path, int mode) throws ErrnoException { super.mkdir(path, mode); }

    @Override @Implementation protected FileDescriptor memfd_create(String name, int flags) throws ErrnoException {
        return super.memfd_create(name, flags);
    }

    @Override @Implementation protected int pread(FileDescriptor fd, byte[] bytes, int offset, int count, long position)
            throws ErrnoException, java.io.InterruptedIOException {
        return super.pread(fd, bytes, offset, count, position);
    }

    @Override @Implementation public StructStat stat(String path) throws ErrnoException { return stat(path, new LinkOption[0]); }

    @Override @Implementation protected StructStat lstat(String path) throws ErrnoException {
        return stat(path, LinkOption.NOFOLLOW_LINKS);
    }

    @Override @Implementation protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
        String path = OPEN.get(fd);
        return path == null ? super.fstat(fd) : stat(path);
    }

    /** A directory gets a descriptor of its own; O_NOFOLLOW refuses a link, as open(2) does. */
    @Override @Implementation protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if ((flags & OsConstants.O_NOFOLLOW) != 0 && Files.isSymbolicLink(Path.of(path))) {
            throw new ErrnoException("open", OsConstants.ELOOP);
        }
        FileDescriptor fd = Files.isDirectory(Path.of(path)) ? new FileDescriptor() : super.open(path, flags, mode);
        OPEN.put(fd, path);
        return fd;
    }

    @Implementation protected void fsync(FileDescriptor fd) throws ErrnoException {
        String path = OPEN.get(fd);
        try {
            if (path == null) fd.sync();
            else try (FileChannel channel = FileChannel.open(Path.of(path), StandardOpenOption.READ)) { channel.force(true); }
        } catch (IOException e) { throw errno("fsync", e); }
    }

    @Implementation protected void close(FileDescriptor fd) throws ErrnoException {
        OPEN.remove(fd);
        try { if (fd.valid()) new FileInputStream(fd).close(); } catch (IOException e) { throw errno("close", e); }
    }

    @Implementation protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite || getenv(name) == null) ENVIRONMENT.put(name, value);
    }

    @Implementation protected String getenv(String name) {
        String value = ENVIRONMENT.get(name);
        return value != null ? value : System.getenv(name);
    }

    private static StructStat stat(String path, LinkOption... options) throws ErrnoException {
        try {
            Map<String, Object> a = Files.readAttributes(Path.of(path),
                    "unix:dev,ino,mode,nlink,uid,gid,rdev,size,lastAccessTime,lastModifiedTime,ctime", options);
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"), (Long) a.get("rdev"),
                    (Long) a.get("size"), seconds(a.get("lastAccessTime")), seconds(a.get("lastModifiedTime")),
                    seconds(a.get("ctime")), 4096, ((Long) a.get("size") + 511) / 512);
        } catch (IOException e) { throw errno("stat", e); }
    }

    private static long seconds(Object time) { return ((FileTime) time).toMillis() / 1000; }

    private static ErrnoException errno(String call, IOException e) {
        return new ErrnoException(call, e instanceof NoSuchFileException ? OsConstants.ENOENT : OsConstants.EIO, e);
    }
}

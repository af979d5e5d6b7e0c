/*
 * Extends Robolectric's ParcelFileDescriptor so a descriptor opened on a file remembers that file's
 * path in HostLinux, whose fstat then reports the file itself (see HostLinux). Robolectric uses
 * only the methods a shadow declares, so the ones this host needs are passed on to its own.
 */
package org.ralbebex;

import android.os.Handler;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class HostParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Resetter public static void reset() { ShadowParcelFileDescriptor.reset(); }

    @Implementation protected static void __staticInitializer__() { ShadowParcelFileDescriptor.__staticInitializer__(); }

    @Override @Implementation protected void __constructor__(ParcelFileDescriptor wrapped) { super.__constructor__(wrapped); }

    @Implementation protected static ParcelFileDescriptor open(File file, int mode) throws FileNotFoundException {
        ParcelFileDescriptor descriptor = ShadowParcelFileDescriptor.open(file, mode);
        HostLinux.OPEN.put(descriptor.getFileDescriptor(), file.getPath());
        return descriptor;
    }

    @Implementation protected static ParcelFileDescriptor open(File file, int mode, Handler handler,
            ParcelFileDescriptor.OnCloseListener listener) throws IOException {
        ParcelFileDescriptor descriptor = ShadowParcelFileDescriptor.open(file, mode, handler, listener);
        HostLinux.OPEN.put(descriptor.getFileDescriptor(), file.getPath());
        return descriptor;
    }

    @Implementation protected static ParcelFileDescriptor[] createPipe() throws IOException {
        return ShadowParcelFileDescriptor.createPipe();
    }

    @Implementation protected static ParcelFileDescriptor[] createReliablePipe() throws IOException {
        return ShadowParcelFileDescriptor.createReliablePipe();
    }

    @Implementation protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
        return ShadowParcelFileDescriptor.dup(fd);
    }

    @Override @Implementation protected ParcelFileDescriptor dup() throws IOException { return super.dup(); }

    @Override @Implementation protected void writeToParcel(Parcel out, int flags) { super.writeToParcel(out, flags); }

    @Override @Implementation protected FileDescriptor getFileDescriptor() { return super.getFileDescriptor(); }

    @Override @Implementation protected long getStatSize() { return super.getStatSize(); }

    @Override @Implementation protected int getFd() { return super.getFd(); }

    /**
     * Robolectric closes the file, then runs the platform's close, which reads java.io.FileDescriptor's
     * private fd field: Java 17 refuses that to this host, and the file is closed by then.
     */
    @Override @Implementation protected void close() throws IOException {
        try { super.close(); } catch (java.lang.reflect.InaccessibleObjectException closedAlready) { }
    }
}

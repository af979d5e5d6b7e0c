/*
 * Extends Robolectric's ParcelFileDescriptor so a descriptor opened on a file remembers that file's
 * path in HostLinux, whose fstat then reports the file itself (see HostLinux).
 */
package org.ralbebex.reallive;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(value = ParcelFileDescriptor.class)
public class HostParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation protected static ParcelFileDescriptor open(File file, int mode) throws FileNotFoundException {
        ParcelFileDescriptor descriptor = ShadowParcelFileDescriptor.open(file, mode);
        HostLinux.OPEN.put(descriptor.getFileDescriptor(), file.getPath());
        return descriptor;
    }
}

/*
 * Stand-in for Winlator's main activity (com.winlator.MainActivity), the host screen that the
 * compat launcher extends. It keeps only what the launcher calls: onCreate lays out a plain host
 * view in android.R.id.content and, as the host's image installer does, makes the image ready by
 * writing files/imagefs/.winlator/.img_version with image version 11 when that marker is missing
 * (no archive is unpacked here); onNavigationItemSelected is the host's drawer callback.
 */
package com.winlator;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MainActivity extends Activity {
    /** Image version the host installs; the launcher needs at least this. */
    static final int IMAGE_VERSION = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView host = new TextView(this);
        host.setText("Winlator");
        setContentView(host);
        installImage();
    }

    /** Writes the version marker once; an existing marker is left as it is. */
    private void installImage() {
        File marker = new File(getFilesDir(), "imagefs/.winlator/.img_version");
        if (marker.isFile()) return;
        if (!marker.getParentFile().isDirectory() && !marker.getParentFile().mkdirs()) return;
        try (FileOutputStream output = new FileOutputStream(marker)) {
            output.write((IMAGE_VERSION + "\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException exception) {
            // The launcher keeps waiting for the image when the marker cannot be written.
            marker.delete();
        }
    }

    /** The host's navigation drawer callback: true when the item was handled. */
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }
}

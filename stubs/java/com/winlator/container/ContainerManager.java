/*
 * Stand-in for Winlator's container manager (com.winlator.container.ContainerManager). Containers
 * live under files/imagefs/home/xuser-N, each described by a non-empty .container JSON file.
 * getContainers lists the complete ones in id order; createContainer makes the next free
 * xuser-N with the given settings and saves its .container file, so later lookups see it.
 */
package com.winlator.container;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

public class ContainerManager {
    private final File home;

    public ContainerManager(Context context) {
        home = new File(context.getFilesDir(), "imagefs/home");
    }

    /** Directories without a readable, non-empty .container file are skipped. */
    public ArrayList<Container> getContainers() {
        ArrayList<Container> containers = new ArrayList<>();
        File[] children = home.listFiles();
        if (children == null) return containers;
        for (File child : children) {
            String name = child.getName();
            if (!child.isDirectory() || !name.matches("xuser-[1-9][0-9]{0,8}")) continue;
            try {
                containers.add(Container.load(Integer.parseInt(name.substring(6)), child));
            } catch (IOException | JSONException ignored) {
            }
        }
        containers.sort(Comparator.comparingInt(container -> container.id));
        return containers;
    }

    /**
     * Takes the id after the highest xuser-N present, complete or not. Returns null when the
     * directory or its settings cannot be written.
     */
    Container createContainer(JSONObject data) {
        int id = 1;
        File[] children = home.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            String name = children[i].getName();
            if (name.matches("xuser-[1-9][0-9]{0,8}")) id = Math.max(id, Integer.parseInt(name.substring(6)) + 1);
        }
        File root = new File(home, "xuser-" + id);
        if (!root.mkdirs()) return null;
        try {
            Container container = new Container(id, root, new JSONObject(data.toString()));
            container.write();
            return container;
        } catch (IOException | JSONException exception) {
            return null;
        }
    }
}

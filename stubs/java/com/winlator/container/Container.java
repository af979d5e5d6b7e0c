/*
 * Stand-in for Winlator's container (com.winlator.container.Container): one Wine prefix under
 * files/imagefs/home/xuser-N whose settings (name, drives, envVars, the other creation fields and
 * an extraData object) are kept in the .container JSON file there. Setters change memory only;
 * saveData writes the file.
 */
package com.winlator.container;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Container {
    public final int id;
    private final File rootDir;
    private final JSONObject data;

    Container(int id, File rootDir, JSONObject data) {
        this.id = id;
        this.rootDir = rootDir;
        this.data = data;
    }

    static Container load(int id, File rootDir) throws IOException, JSONException {
        File file = new File(rootDir, ".container");
        if (!file.isFile() || file.length() == 0L) throw new IOException("no container settings");
        return new Container(id, rootDir, new JSONObject(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    public String getName() { return data.optString("name"); }

    /** Drive letters with their paths, e.g. "D:/data/game". */
    public String getDrives() { return data.optString("drives"); }

    /** Space-separated KEY=VALUE environment of the container. */
    public String getEnvVars() { return data.optString("envVars"); }

    public void setEnvVars(String envVars) {
        try {
            data.put("envVars", envVars == null ? "" : envVars);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /** A value of the extraData object, or null when unset. */
    public String getExtra(String name) {
        JSONObject extra = data.optJSONObject("extraData");
        return extra == null || !extra.has(name) ? null : extra.optString(name);
    }

    /** A null value removes the key. */
    public void putExtra(String name, Object value) {
        try {
            JSONObject extra = data.optJSONObject("extraData");
            if (extra == null) data.put("extraData", extra = new JSONObject());
            if (value == null) extra.remove(name);
            else extra.put(name, value.toString());
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /** Writes the settings to a temporary file and renames it over .container. */
    public void saveData() {
        try {
            write();
        } catch (IOException exception) {
            throw new IllegalStateException("container settings not saved", exception);
        }
    }

    void write() throws IOException {
        try {
            data.put("id", id);
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
        File temporary = new File(rootDir, ".container.tmp");
        Files.write(temporary.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        if (!temporary.renameTo(new File(rootDir, ".container"))) throw new IOException("rename failed");
    }
}

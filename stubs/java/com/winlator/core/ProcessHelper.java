/*
 * Stand-in for Winlator's ProcessHelper, reduced to its debug output: the host reads the output of
 * the guest programs it runs line by line and hands every line to the registered debug callbacks.
 */
package com.winlator.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProcessHelper {
    /** Copy-on-write, so a callback may remove itself while a line is being handed out. */
    private static final List<Callback<String>> debugCallbacks = new CopyOnWriteArrayList<>();

    private ProcessHelper() {}

    public static void addDebugCallback(Callback<String> callback) {
        if (callback != null && !debugCallbacks.contains(callback)) debugCallbacks.add(callback);
    }

    public static void removeDebugCallback(Callback<String> callback) {
        debugCallbacks.remove(callback);
    }

    /** Reads a guest's output to its end and gives each line, without its line break, to every callback. */
    public static void pipeDebugOutput(InputStream output) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(output, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                for (Callback<String> callback : debugCallbacks) callback.call(line);
            }
        }
    }
}

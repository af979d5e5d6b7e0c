/*
 * Turns Wine debug trace lines, fed one at a time and in log order, into event labels about
 * launching one named executable, or null for lines that are not of interest. Two thread ids carry
 * state between calls: a shell_execute line naming the target arms the shell thread, and a
 * createprocessinternalw line naming it arms the create thread. Later lines from the armed thread
 * report a start, an error or a result, and then disarm it. The method is synchronized because
 * this state is shared across calls.
 */
package org.ralbebex.compat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WineTargetTrace {
    private static final String CREATE_PROCESS = "trace:process:createprocessinternalw ";
    /**
     * Captures the 4 to 8 hex digit thread id that comes just before a debug class; find() uses
     * the first such id in the line.
     */
    private static final Pattern THREAD = Pattern.compile("(?:^|:)([0-9a-f]{4,8}):(?:trace|warn|err|fixme):");
    private static final Pattern PROCESS_STARTED = Pattern.compile("started process pid [0-9a-f]+ tid [0-9a-f]+");
    private static final Pattern CREATE_ERROR = Pattern.compile("\\bcreateprocess returned error ([0-9]{1,10})\\b");
    private static final Pattern SHELL_RESULT = Pattern.compile("\\breturning ([0-9]{1,10})\\b");
    private final Pattern target;
    private String createThread;
    private String shellThread;

    WineTargetTrace(String targetName) {
        // The name is quoted so it matches literally, and it needs a path separator, quote or line
        // start before it and an end, whitespace, separator, quote or comma after it, so
        // "game.exe" matches "C:\x\game.exe" but not "mygame.exe".
        target = Pattern.compile("(?:^|[\\\\/\"])" + Pattern.quote(targetName) + "(?=$|[\\s\\\\\",])");
    }

    synchronized String classify(String line) {
        Matcher threadMatcher = THREAD.matcher(line);
        // Lines without a thread prefix are ignored and leave the state unchanged.
        if (!threadMatcher.find()) return null;
        String thread = threadMatcher.group(1);
        if (line.contains("trace:exec:shell_execute ") && line.contains("execute:") &&
                target.matcher(line).find()) {
            shellThread = thread;
            return "wine-shell-selected-executable";
        }
        // Every createprocess line returns from this branch, so it never reaches the shell result
        // checks below.
        int marker = line.indexOf(CREATE_PROCESS);
        if (marker >= 0) {
            String detail = line.substring(marker + CREATE_PROCESS.length());
            if (detail.startsWith("app ") && detail.contains(" cmdline ")) {
                if (target.matcher(detail).find()) {
                    createThread = thread;
                    return "wine-createprocess-selected-executable";
                }
                // Another process was created on this thread, so stop tracking it.
                if (thread.equals(createThread)) createThread = null;
            }
            // matches() requires the whole detail to be the started message, and only the armed
            // thread counts.
            if (thread.equals(createThread) && PROCESS_STARTED.matcher(detail).matches()) {
                createThread = null;
                return "wine-target-process-started";
            }
            return null;
        }
        if (!thread.equals(shellThread) || !line.contains(":exec:shell_executew ")) return null;
        if (line.contains("cannot set directory")) return "wine-shell-working-directory-failed";
        Matcher error = CREATE_ERROR.matcher(line);
        // An error does not disarm the shell thread, so a later returning line is still reported.
        if (error.find()) return "wine-createprocess-error-" + error.group(1);
        Matcher result = SHELL_RESULT.matcher(line);
        if (!result.find()) return null;
        // Disarm so that later returning lines on this thread are not reported again.
        shellThread = null;
        return "wine-shell-result-" + result.group(1);
    }
}

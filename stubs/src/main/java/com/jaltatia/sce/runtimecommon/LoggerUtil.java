// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon;

/** Writes to the host's log, whether or not the session traces. */
public final class LoggerUtil {

    private LoggerUtil() {
    }

    public static void writeTrace(SCESession session, int level, String text) {
        session.getTraceOutput().writeln(level, text);
    }
}

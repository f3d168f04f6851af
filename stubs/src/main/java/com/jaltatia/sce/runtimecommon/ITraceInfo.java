// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon;

/** The session's trace output. */
public interface ITraceInfo {

    void writeln(int level, String text);
}

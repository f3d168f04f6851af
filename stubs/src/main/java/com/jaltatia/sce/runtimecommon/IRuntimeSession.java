// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon;

/** The session that the host hands to an operation's execute. */
public interface IRuntimeSession {
}

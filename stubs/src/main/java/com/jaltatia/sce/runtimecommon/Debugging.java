// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon;

/** The base class of the host's operations. */
public abstract class Debugging {
}

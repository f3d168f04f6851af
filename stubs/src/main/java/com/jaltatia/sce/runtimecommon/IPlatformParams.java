// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon;

/** The platform parameters of the host. */
public interface IPlatformParams {

    /** The parameter's value, or null when it is not set. */
    String getValue(String name);
}

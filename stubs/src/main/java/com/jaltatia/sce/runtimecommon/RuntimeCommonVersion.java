// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon;

/** The version of the host runtime, in the "NN.NN..." form. */
public final class RuntimeCommonVersion {

    private RuntimeCommonVersion() {
    }

    public static String getVersion() {
        return "07.15.00";
    }
}

// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon;

/** A session variable. */
public interface IVariable {

    boolean isCollection();

    /** The items of a collection variable, or null for any other. */
    ICollection getCollection();
}

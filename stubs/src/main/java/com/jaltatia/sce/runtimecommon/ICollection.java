// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon;

/** The items of a collection variable and the position of its current item. */
public interface ICollection {

    int size();

    /** Moves to the next item; false when there is none. */
    boolean next();

    /** Moves before the first item. */
    void reset();

    void mark();

    void resetToMark();
}

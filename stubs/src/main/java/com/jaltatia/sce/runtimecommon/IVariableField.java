// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon;

/** A field of a session variable; in a collection it reads and writes the current item. */
public interface IVariableField {

    String getStringValue();

    void setValue(String value);
}

// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon;

/** Names a variable, or one field of it; a null field means the variable itself. */
public class VariableName {

    private final String name;
    private final String field;

    public VariableName(String name) {
        this(name, null);
    }

    public VariableName(String name, String field) {
        this.name = name;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
    }
}

// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The host's session: named variables, session properties and the trace output. A variable is
 * a simple value, a set of named fields, or a collection whose fields read its current item.
 */
public class SCESession implements IRuntimeSession {

    private final Map<String, Variable> variables = new HashMap<>();
    private final Map<String, Object> properties = new HashMap<>();
    private final boolean traceEnabled;
    private final ITraceInfo traceOutput = (level, text) -> System.out.println("[" + level + "] " + text);

    public SCESession(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    /**
     * Defines a variable. Fields null gives one unnamed field, the variable itself; each item
     * holds one value a field. A collection starts before its first item.
     */
    public void defineVariable(String name, boolean collection, String[] fields, String[]... items) {
        variables.put(name, new Variable(collection, fields == null ? new String[] {null} : fields, items));
    }

    public IVariable getVariable(String name) {
        return variables.get(name);
    }

    public IVariableField getVariableField(String name) {
        return getVariableField(new VariableName(name));
    }

    /** Null for an unknown variable or field. */
    public IVariableField getVariableField(VariableName name) {
        Variable variable = variables.get(name.getName());
        int index = variable == null ? -1 : variable.fields.indexOf(name.getField());
        return index < 0 ? null : variable.new Field(index);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    public ITraceInfo getTraceOutput() {
        return traceOutput;
    }

    public void throwRTException(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }

    /** The host's platform settings: here, the JVM's system properties. */
    public Properties getPlatformSettings() {
        return System.getProperties();
    }

    public static void createDirectoryStructure(File directory) {
        directory.mkdirs();
    }

    private static final class Variable implements IVariable, ICollection {

        private final boolean collection;
        private final List<String> fields;
        private final String[][] items;
        private int position;
        private int mark;

        Variable(boolean collection, String[] fields, String[][] items) {
            this.collection = collection;
            this.fields = Arrays.asList(fields);
            this.items = items;
            this.position = collection ? -1 : 0;
        }

        public boolean isCollection() {
            return collection;
        }

        public ICollection getCollection() {
            return collection ? this : null;
        }

        public int size() {
            return items.length;
        }

        public boolean next() {
            return ++position < items.length;
        }

        public void reset() {
            position = -1;
        }

        public void mark() {
            mark = position;
        }

        public void resetToMark() {
            position = mark;
        }

        private final class Field implements IVariableField {

            private final int index;

            Field(int index) {
                this.index = index;
            }

            public String getStringValue() {
                return position < 0 || position >= items.length ? null : items[position][index];
            }

            public void setValue(String value) {
                items[position][index] = value;
            }
        }
    }
}

// Stand-in for the third-party expression-parser library (no registry serves it): a named value in the variable table.
package com.singularsys.jep;

public class Variable {
    private final String name;
    private Object value;
    /** False until a value (null included) has been set. */
    private boolean validValue;

    protected Variable(String name) {
        this.name = name;
    }

    protected Variable(String name, Object value) {
        this.name = name;
        setValue(value);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
        this.validValue = true;
    }

    public boolean hasValidValue() {
        return validValue;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}

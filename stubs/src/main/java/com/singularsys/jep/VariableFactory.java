// Stand-in for the third-party expression-parser library (no registry serves it): creates variables.
package com.singularsys.jep;

public class VariableFactory {
    /** A variable that has no value yet. */
    public Variable createVariable(String name) {
        return new Variable(name);
    }

    public Variable createVariable(String name, Object value) {
        return new Variable(name, value);
    }
}

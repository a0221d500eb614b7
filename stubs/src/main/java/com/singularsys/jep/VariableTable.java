// Stand-in for the third-party expression-parser library (no registry serves it): the variables an expression can refer to.
package com.singularsys.jep;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class VariableTable {
    private final Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
    private VariableFactory variableFactory = new VariableFactory();

    public void setVariableFactory(VariableFactory variableFactory) {
        this.variableFactory = variableFactory;
    }

    /** The key a name is stored under; subclasses may fold case. */
    protected String key(String name) {
        return name;
    }

    public Variable getVariable(String name) {
        return variables.get(key(name));
    }

    /** Returns the variable of that name, creating it without a value if needed. */
    public Variable addVariable(String name) throws JepException {
        if (name == null || name.length() == 0) {
            throw new JepException("A variable needs a name");
        }
        Variable variable = variables.get(key(name));
        if (variable == null) {
            variable = variableFactory.createVariable(name);
            variables.put(key(name), variable);
        }
        return variable;
    }

    /** Sets the value of the named variable, creating it if needed. */
    public Variable addVariable(String name, Object value) throws JepException {
        Variable variable = addVariable(name);
        variable.setValue(value);
        return variable;
    }

    public Collection<Variable> getVariables() {
        return variables.values();
    }
}

// Stand-in for the third-party expression-parser library (no registry serves it): function names and their commands.
package com.singularsys.jep;

import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FunctionTable {
    private final Map<String, PostfixMathCommandI> functions = new LinkedHashMap<String, PostfixMathCommandI>();

    /** The key a name is stored under; subclasses may fold case. */
    protected String key(String name) {
        return name;
    }

    /** Registers the command; a later entry of the same name replaces the earlier one. */
    public PostfixMathCommandI addFunction(String name, PostfixMathCommandI pfmc) {
        if (pfmc instanceof PostfixMathCommand && pfmc.getName() == null) {
            ((PostfixMathCommand) pfmc).setName(name);
        }
        return functions.put(key(name), pfmc);
    }

    public PostfixMathCommandI getFunction(String name) {
        return functions.get(key(name));
    }

    public Set<Map.Entry<String, PostfixMathCommandI>> entrySet() {
        return functions.entrySet();
    }
}

// Stand-in for the third-party expression-parser library (no registry serves it): variable table that ignores the case of names.
package com.singularsys.jep.misc;

import com.singularsys.jep.VariableTable;

import java.util.Locale;

/** A variable keeps the spelling it was first created with. */
public class CaseInsensitiveVariableTable extends VariableTable {
    @Override
    protected String key(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }
}

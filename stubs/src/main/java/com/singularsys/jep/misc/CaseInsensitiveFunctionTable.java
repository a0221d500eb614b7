// Stand-in for the third-party expression-parser library (no registry serves it): function table that ignores the case of names.
package com.singularsys.jep.misc;

import com.singularsys.jep.FunctionTable;

import java.util.Locale;

public class CaseInsensitiveFunctionTable extends FunctionTable {
    @Override
    protected String key(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }
}

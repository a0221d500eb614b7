// Stand-in for the third-party expression-parser library (no registry serves it): a pass over the scanned tokens before parsing.
package com.singularsys.jep.configurableparser;

import com.singularsys.jep.configurableparser.tokens.Token;

import java.util.List;

public interface TokenFilter {
    List<Token> filter(List<Token> tokens);
}

package com.pridaria.interact.patternetl.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This gives the information about the method on the fact that a sql query string will be build. Note that all this
 * does is improving the readability of the code. No other practical use of this
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface SqlQueryBuilder {

}

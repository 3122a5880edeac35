/*
 * Plain stand-in for Jenkins' org.jenkinsci.Symbol: the name Pipeline calls a step by.
 */
package org.jenkinsci;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Symbol {
    String[] value();
}
